/*
 * Keeps one DatabaseOpenHelper per database file path in a static map, accessed from synchronized
 * methods. A data source containing a path separator is used as a path; a bare name is taken as a
 * folder under the current user's data directory holding bd_package.db3, which must already exist.
 * An open helper is reused; otherwise ORMLite's caches are cleared and a new helper replaces it.
 * The default helper uses the default user data directory, resolved once.
 */
package nari.mip.util.orm.db;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.DaoManager;

import java.io.File;
import java.util.HashMap;

import nari.mip.core.IPlatformEnvironment;
import nari.mip.core.Platform;
import nari.mip.core.util.FileUtil;
import nari.mip.core.util.PathUtil;
import nari.mip.core.util.StringUtil;

/**
 * 帮助类，达尔文件数据库打开帮助管理器。
 */
public class DatabaseOpenHelperManager {

    /**
     * Path to helper; an entry is replaced when its helper is no longer open.
     */
    private static HashMap<String, DatabaseOpenHelper> _databaseOpenHelpers = new HashMap<String, DatabaseOpenHelper>();

    /**
     * 获取默认业务数据包数据库的数据库打开帮助器。
     */
    public static synchronized DatabaseOpenHelper getDefaultHelper() {
        return DatabaseOpenHelperManager.getHelper(Platform.getCurrent().getPlatformContext(),
                PathUtil.combine(DatabaseOpenHelperManager._getDefaultDatabasePath(), DatabaseOpenHelper.DEFAULT_DATABASE_NAME));
    }

    /**
     * 通过达尔文件数据包路径获取数据库打开帮助器。
     */
    public synchronized static DatabaseOpenHelper getHelper(Context p_context, String p_dataSource) {
        if (StringUtil.isNullOrEmpty(p_context))
            throw new NullPointerException("指定的上下文环境不能为 null 或空字符串。");
        if (StringUtil.isNullOrEmpty(p_dataSource))
            throw new NullPointerException("指定的数据源不能为 null 或空字符串。");

        String path = p_dataSource;
        // Example: "pkg01" becomes the user data directory/pkg01/bd_package.db3, while a full path
        // is used unchanged.
        if (!p_dataSource.contains(File.separator)) {
            path = PathUtil.combine(Platform.getCurrent().getEnvironment().getCurrentUserSpecialDirectory(IPlatformEnvironment.UserDirectoryType.DATA),
                    p_dataSource,
                    "bd_package.db3");
            if (!FileUtil.exists(path))
                throw new DatabaseAccessException("未查找到标识为“" + p_dataSource + "”的业务数据包。");
        }

        if (!_databaseOpenHelpers.containsKey(path) || !_databaseOpenHelpers.get(path).isOpen()) {
            // An explicit path whose file is missing gets an empty file created.
            if (!FileUtil.exists(path))
                FileUtil.createFile(path);

            try {
                // Prefers the application context, falling back to the given one when it is null.
                Context appContext = p_context.getApplicationContext();
                if (appContext == null)
                    appContext = p_context;

                DatabaseOpenHelper helper = new DatabaseOpenHelper(appContext, path);

                // 清除 ORMLite 的内部对象缓存和 DAO 缓存。
                BaseDaoImpl.clearAllInternalObjectCaches();
                DaoManager.clearDaoCache();

                _databaseOpenHelpers.put(path, helper);
            } catch (SQLiteException exception) {
                throw new DatabaseAccessException(exception);
            }
        }

        // Returns the cached helper, new or reused.
        return _databaseOpenHelpers.get(path);
    }

    private static String _defaultDatabasePath = null;

    /**
     * 获取默认的业务数据包路径。
     */
    private static String _getDefaultDatabasePath() {
        // Resolved on first use and then kept for the life of the process.
        if (_defaultDatabasePath == null)
            _defaultDatabasePath = Platform.getCurrent().getEnvironment().getDefaultUserSpecialDirectory(IPlatformEnvironment.UserDirectoryType.DATA);
        return _defaultDatabasePath;
    }
}
