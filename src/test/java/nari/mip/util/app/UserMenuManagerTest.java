/*
 * Checks that the signed-in user's menu is taken from the server's JSON for the user's system and
 * saved to the user's menu file. It also checks that the file is read when the server refuses, and
 * that malformed JSON is rejected.
 */
package nari.mip.util.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import nari.mip.core.Platform;
import nari.mip.core.util.FileUtil;
import nari.mip.util.PlatformTestCase;
import nari.mip.util.app.tasks.SyncUserMenuTask;
import nari.mip.util.orm.DataAccessManager;

import org.junit.Before;
import org.junit.Test;

public class UserMenuManagerTest extends PlatformTestCase {
	/**
	 * The menu has two systems. SYS2 is empty. SYS1 holds item m1 and group g2, and g2 holds a "-"
	 * entry and the item m3.
	 */
	private static final String MENU = "{\"apps\":[{\"id\":\"SYS2\",\"name\":\"检修\",\"isGroup\":true,\"menu\":[]},"
			+ "{\"id\":\"SYS1\",\"name\":\"巡视\",\"isGroup\":true,\"menu\":[{\"id\":\"m1\",\"name\":\"任务\",\"url\":\"app://com.nari.task\"},"
			+ "{\"id\":\"g2\",\"name\":\"工具\",\"isGroup\":true,\"menu\":[{\"id\":\"m2\",\"name\":\"-\"},{\"id\":\"m3\",\"name\":\"测距\"}]}]}]}";

	private final UserMenuManager menus = UserMenuManager.getCurrent();

	@Before
	public void initialize() {
		// The data access layer is initialized before each test.
		DataAccessManager.init();
	}

	@Test
	public void theMenuOfTheUsersSystemComesFromTheServerAndIsKept() throws Exception {
		server.menu("tester", MENU);
		runToCompletion(new SyncUserMenuTask("tester"));

		// The root is the system named at login, which is SYS1 in the base class, so its name is
		// 巡视.
		assertEquals("巡视", menus.getUserMenu("root").getName());
		// The root's children are m1 and the group g2.
		assertEquals(2, menus.getChildMenus("root").length);
		assertEquals("app://com.nari.task", menus.getUserMenu("m1").getUrl());
		UserMenuItem tools = menus.getUserMenu("g2");
		assertTrue(tools.isGroup());
		// The group's parent is the system's root menu.
		assertEquals("巡视", tools.getParent().getName());
		// An entry named "-" is read as a separator.
		assertTrue(menus.getChildMenus("g2")[0].isSeperator());
		assertEquals("测距", menus.getChildMenus("g2")[1].toString());
		// An unknown id gives an empty array, not null.
		assertEquals(0, menus.getChildMenus("none").length);
		// The JSON from the server is stored unchanged in the user's menu file.
		assertEquals(MENU, FileUtil.readAllText(menus.getCurrentUserMenuFilePath()));
	}

	@Test
	public void whenTheServerRefusesTheMenuComesFromTheFile() throws Exception {
		// The user is switched to a system for which the server returns no menu, so the task falls
		// back to the file written next.
		Platform.getCurrent().getMembership().login("menu-user", "token-1", "SYS2");
		FileUtil.writeAllText(menus.getCurrentUserMenuFilePath(), MENU);
		runToCompletion(new SyncUserMenuTask("menu-user"));
		assertEquals("检修", menus.getUserMenu("root").getName());
		// SYS2 has no items, so its root has no children.
		assertEquals(0, menus.getChildMenus("root").length);

		// Both broken JSON and an object without "apps" are refused.
		for (String malformed : new String[] { "{apps:", "{}" })
			try {
				menus.loadFromJSONString(malformed);
				fail();
			} catch (ApplicationRuntimeException e) {
			}
		new File(menus.getCurrentUserMenuFilePath()).delete();
		// With the file gone, loading leaves no root menu and creates no file.
		menus.setRootUserMenu(null);
		menus.loadFromFile();
		assertNull(menus.getRootUserMenu());
		assertFalse(new File(menus.getCurrentUserMenuFilePath()).exists());
	}
}
