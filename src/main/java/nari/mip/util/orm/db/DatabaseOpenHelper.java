/*
 * Opens an ORMLite SQLite database and creates the table for one entity class on request, and
 * lists the user tables in it. Constructors set no class; onCreate(Class) stores one and creates
 * its table through the helper's connection source. The Android onCreate and onUpgrade callbacks
 * use that stored class and do nothing while it is null. getTableNames caches its result until
 * clear is called.
 */
package nari.mip.util.orm.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * 达尔数据库打开帮助类。
 */
public class DatabaseOpenHelper extends OrmLiteSqliteOpenHelper {
    /**
     * 默认文件数据库名称。
     */
    public static String DEFAULT_DATABASE_NAME = "bd_package.db3";

    /**
     * 数据库版本。
     */
    private final static int DATABASE_VERSION = 1;

    /**
     * Cached table names; null means they are read again on the next call.
     */
    private String[] _tableNames = null;
    /**
     * Last class passed to onCreate(Class); null until then.
     */
    private Class<?> _dataClass = null;

    /**
     * 创建 DatabaseOpenHelper 类型的实例。
     */
    public DatabaseOpenHelper(Context p_context, String p_databaseName) {
        // Uses version 1 and the default cursor factory.
        this(p_context, p_databaseName, null, DatabaseOpenHelper.DATABASE_VERSION);
    }

    /**
     * 创建 DatabaseOpenHelper 类型的实例。
     */
    public DatabaseOpenHelper(Context p_context, String p_databaseName, SQLiteDatabase.CursorFactory p_factory, int p_databaseVersion) {
        super(p_context, p_databaseName, p_factory, p_databaseVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase p_db, ConnectionSource p_connectionSource) {
        if (_dataClass != null) {
            try {
                // Creating only if absent makes repeated calls harmless; failures are logged, not
                // thrown.
                TableUtils.createTableIfNotExists(p_connectionSource, _dataClass);
            } catch (SQLException exception) {
                Log.e(DatabaseOpenHelper.class.getName(), "创建数据库失败。", exception);
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase p_db, ConnectionSource p_connectionSource, int p_oldVersion, int p_newVersion) {
        if (_dataClass != null) {
            try {
                // Drops the stored class's table, ignoring errors, and creates it again, so its
                // rows are lost on upgrade.
                TableUtils.dropTable(connectionSource, _dataClass, true);
                onCreate(p_db, connectionSource);
            } catch (SQLException exception) {
                Log.e(DatabaseOpenHelper.class.getName(), "更新数据库失败。", exception);
            }
        }
    }

    /**
     * 创建指定定义的数据表。
     */
    public void onCreate(Class<?> p_dataClass) {
        this._dataClass = p_dataClass;
        // The database argument is null; the onCreate above uses only the connection source.
        this.onCreate(null, this.getConnectionSource());
    }

    /**
     * 获取数据库中的所有数据表名称。
     */
    public String[] getTableNames() {
        if (_tableNames == null) {
            // The android_metadata table is left out, compared in lower case.
            Cursor cursor = this.getReadableDatabase().rawQuery(
                    "SELECT TBL_NAME FROM SQLITE_MASTER WHERE TYPE=? AND LOWER(TBL_NAME)<>?",
                    new String[] { "table", "android_metadata" });

            ArrayList<String> list = new ArrayList<String>(cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    list.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();

            // Cached, so tables created later appear only after clear.
            this._tableNames = list.toArray(new String[] {});
        }

        return this._tableNames;
    }

    /**
     * 清空当前帮助器管理的数据库缓存。
     */
    public void clear() {
        this._tableNames = null;
    }
}
