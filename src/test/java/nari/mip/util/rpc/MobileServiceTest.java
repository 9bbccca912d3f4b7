/*
 * Runs the MobileService RPC entry points against an in-process server whose handlers are
 * registered before each test. It covers attribute requests routed by service name, positional
 * web-service methods called through every invokeWebService overload, and
 * BusinessDataManager.extend. Each handler computes its answer from its input, so a matching
 * result shows the arguments arrived intact and the response came back. Calls to an unknown
 * service or method must fail with an exception whose message names the target.
 */
package nari.mip.util.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import com.alibaba.fastjson.JSONObject;

import nari.mip.core.rpc.RestResult;
import nari.mip.util.PlatformTestCase;
import nari.mip.util.biz.BusinessDataManager;
import nari.mip.util.orm.model.DataAccessException;

import org.junit.Before;
import org.junit.Test;

public class MobileServiceTest extends PlatformTestCase {
	@Before
	public void registerServices() {
		// The handler reads a and b as ints and counts the items array. The count is put as a
		// number, yet the response returns it as the string "3", so response attributes are
		// compared as text.
		server.service("calcService", attributes -> new JSONObject()
				.fluentPut("sum", String.valueOf(attributes.getIntValue("a") + attributes.getIntValue("b")))
				.fluentPut("items", attributes.getJSONArray("items").size()));
		// The second parameter is doubled, so ("主变", 4) gives "主变:8". Each overload's parameter
		// passing shows up in the number.
		server.method("gridService", "describe", params -> params.getString(0) + ":" + params.getIntValue(1) * 2);
		// Positional twin of the calc handler, used by extend: 19 + 23 gives "42".
		server.method("calcService", "sum", params -> String.valueOf(params.getIntValue(0) + params.getIntValue(1)));
	}

	@Test
	public void aRequestReachesTheServiceByNameAndItsResponseComesBack() {
		Request request = new Request("calcService", "calc");
		// Attributes are sent as strings and read back with getIntValue, so "2" + "40" gives "42".
		request.setAttribute("a", "2");
		request.setAttribute("b", "40");
		request.setListAttribute("items", Arrays.<Object> asList("x", "y", "z"));
		Response response = MobileService.invokeService(request);
		assertEquals("42", response.getAttribute("sum"));
		assertEquals("3", response.getAttribute("items"));
		// This request is built with no second constructor argument, only setService, and still
		// reaches calcService: 5 + 6 gives "11".
		request = Request.newInstance();
		request.setService("calcService");
		request.setAttribute("a", "5");
		request.setAttribute("b", "6");
		request.setListAttribute("items", Arrays.<Object> asList("x"));
		assertEquals("11", MobileService.invokeService(request).getAttribute("sum"));

		try {
			// A service name with no handler must raise RpcException naming it.
			MobileService.invokeService(new Request("noService", "calc"));
			fail();
		} catch (RpcException e) {
			assertTrue(e.getMessage().contains("noService"));
		}
	}

	@Test
	public void webServiceMethodsAreCalledWithTheirParamsEncryptedOrNot() {
		assertEquals(2, MobileService.getServerVersion());
		assertEquals("主变:8", MobileService.invokeWebService("gridService", "describe", new Object[] { "主变", 4 }));
		// The extra int, long and boolean arguments of the overloads leave the result alone: each
		// still yields name:double, for example ("母线", 3) gives "母线:6".
		assertEquals("母线:6", MobileService.invokeWebService("gridService", "describe", 5000, new Object[] { "母线", 3 }));
		assertEquals("开关:2", MobileService.invokeWebService("gridService", "describe", 60000L, new Object[] { "开关", 1 }));
		assertEquals("刀闸:4", MobileService.invokeWebService("gridService", "describe", 5000, 2000L, new Object[] { "刀闸", 2 }));
		assertEquals("线路:0", MobileService.invokeWebService("gridService", "describe", 5000, false, false, -1, new Object[] { "线路", 0 }));
		// Unlike the call above with false, false, both flags are true here. The params are
		// varargs and the answer is wrapped in a RestResult: 5 doubled gives "站:10".
		RestResult result = MobileService.invokeWebServiceForResult("gridService", "describe", 0, true, true, 0, "站", 5);
		assertTrue(result.isSuccessful());
		assertEquals("站:10", result.getText());

		try {
			// A known service with an unknown method fails with a message holding the
			// service/method path.
			MobileService.invokeWebService("gridService", "missing", new Object[] { "x" });
			fail();
		} catch (RpcException e) {
			assertTrue(e.getMessage().contains("gridService/missing"));
		}
	}

	@Test
	public void anExtensionMethodComputesFromItsParams() {
		// The argument order is method name, params, service name.
		assertEquals("42", BusinessDataManager.extend("sum", new org.json.JSONArray(Arrays.asList(19, 23)), "calcService"));
		try {
			// An unregistered method surfaces through extend as DataAccessException rather than
			// RpcException.
			BusinessDataManager.extend("product", new org.json.JSONArray(), "calcService");
			fail();
		} catch (DataAccessException e) {
			assertFalse(e.getMessage().isEmpty());
		}
	}
}
