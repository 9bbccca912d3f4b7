/*
 * Treats one database table as a store of rows, each identified by the table's first primary key
 * column. Each instance builds SQL text and runs it through a DataAccessManager obtained in the
 * constructor. Inserts, updates and deletes each then write an entry through a
 * BusinessDataLogManager on that same manager, while the attachment methods only write or remove
 * log entries. Loads wrap the resulting DataTable rows in BusinessData or BusinessDataCollection.
 * Transaction calls are passed straight through, so callers must order begin, mark-successful and
 * end themselves. A static method posts a named method call to a remote REST endpoint.
 */
package nari.mip.util.biz;

import android.database.sqlite.SQLiteTransactionListener;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import nari.mip.core.IDisposable;
import nari.mip.core.Platform;
import nari.mip.core.rpc.IRestClient;
import nari.mip.core.rpc.RestResult;
import nari.mip.core.util.GuidUtil;
import nari.mip.core.util.StringUtil;
import nari.mip.util.orm.DataAccessManager;
import nari.mip.util.orm.model.DataAccessException;
import nari.mip.util.orm.model.DataColumn;
import nari.mip.util.orm.model.DataColumnCollection;
import nari.mip.util.orm.model.DataRow;
import nari.mip.util.orm.model.DataTable;
import nari.mip.util.rpc.MobileService;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

/**
 * 提供对业务数据的数据操作管理。
 * <p>一个“业务数据”代表一行数据，该行数据在包含它的数据表中由惟一主键来表示。</p>
 */
public final class BusinessDataManager implements IDisposable {
    
    /**
     * Every call constructs a new manager, so the primary key lookup and the log manager setup run
     * again each time.
     */
    public static BusinessDataManager getInstance(final String p_dataSource, final String p_tableName) {
        return new BusinessDataManager(p_dataSource, p_tableName);
    }
    
    /**
     * 构造函数（创建一个新的 BusinessDataManager 类的实例）。
     * @param p_dataSource 指定一个 String，表示数据访问管理器的数据源名称（或连接字符串）。
     * @param p_tableName 指定一个 String，表示管理器将操作的数据表的名称。
     */
    private BusinessDataManager(final String p_dataSource, final String p_tableName) {
        // A missing data source or table name fails with NullPointerException before any database
        // access.
        if (StringUtil.isNullOrEmpty(p_dataSource)) {
            throw new NullPointerException("指定的数据源不能为 null 或空字符串。");
        }
        if (StringUtil.isNullOrEmpty(p_tableName)) {
            throw new NullPointerException("指定的数据表名称不能为 null 或空字符串。");
        }
        
        this._dataSource = p_dataSource;
        // The name is stored in upper case, so every generated SQL statement, every log entry and
        // getTableName all use the upper-case form.
        this._tableName = p_tableName.toUpperCase();
        
        try {
            // DataAccessException from opening the data source is rethrown as
            // BusinessDataException.
            this._dataAccessManager = DataAccessManager.getInstance(p_dataSource);
        } catch (DataAccessException exedb) {
            throw new BusinessDataException(exedb);
        }
        
        // The log manager is built on the same data access manager, so log entries go to the same
        // data source as the business rows.
        this._businessDataLogManager = BusinessDataLogManager.getInstance(this._dataAccessManager);
        
        // Only the first reported key column is used as the identity, and a table with no primary
        // key is rejected here, so every later method can rely on _primaryKey being set.
        String[] arrPrimaryKey = this._dataAccessManager.getPrimaryKeys(this._tableName);
        if (arrPrimaryKey.length == 0)
            throw new BusinessDataException("数据表“" + this._tableName + "”没有包含有效的主键。");
        this._primaryKey = arrPrimaryKey[0];
    }
    
    /** 数据访问管理器的数据源名称（连接字符串或签名）。 */
    private String _dataSource = null;
    /** 获取管理器的数据源名称（连接字符串或签名）。 */
    public String getDataSource() {
        return this._dataSource;
    }
    
    /** 数据访问管理器实例，用于操作数据源。 */
    private DataAccessManager _dataAccessManager = null;
    
    /** 业务数据操作日志管理类实例，用以对业务数据的变化进行持久化记录。 */
    private BusinessDataLogManager _businessDataLogManager = null;
    
    /** 管理器所操作的数据表。 */
    private String _tableName = null;
    /** 获取管理器操作的数据表。 */
    public String getTableName() {
        return this._tableName;
    }
    
    /** 管理器所操作的数据表的主键，同时也是业务数据的惟一标识列。 */
    private String _primaryKey = null;
    /** 获取管理器所操作的数据表的主键，同时也是业务数据的惟一标识列。 */
    public String getPrimaryKey() {
        return this._primaryKey;
    }
    
    /**
     * 从当前管理器所管理的数据表中加载一个业务数据，返回其实例。
     * <p>返回的业务数据包含了指定的属性列（属性值同主键值默认存在）。</p>
     * @param p_objID 待加载的业务数据的惟一标识。
     * @param p_columnNames 要加载的属性列，该列会包含于加载出来的业务数据之中，即其各个属性值都可访问。如果不传递该参数，则加载出来的业务数据中包含表中的所有列。
     * @return BusinessData 类的实例，表示加载到的业务数据。
     */
    public BusinessData loadBusinessData(final String p_objID, final String... p_columnNames) {
        if (StringUtil.isNullOrEmpty(p_objID)) {
            throw new NullPointerException("指定的业务数据的唯一标志不能为 null 或空字符串。");
        }
        
        // With no column names every column is loaded; otherwise the key is prepended when it is
        // not already listed, e.g. key ID and columns NAME, CODE give SELECT ID,NAME,CODE FROM T
        // WHERE ID=?, so the loaded row always carries its identity.
        String loadColumns = "*";
        if (p_columnNames.length != 0) {
            loadColumns = StringUtil.join(",", p_columnNames);
            if (StringUtil.getIndex(this._primaryKey, p_columnNames, true) == -1) {
                loadColumns = this._primaryKey + "," + loadColumns;
            }
        }
        
        // Table and column names are concatenated into the SQL text, and only the identifier is
        // bound as a parameter.
        String sql = "SELECT " + loadColumns + " FROM " + this._tableName + " WHERE " + this._primaryKey + "=?";
        DataTable dataBizData = null;
        
        try {
            // Any failure, including one from setTableName, is wrapped with the table name and
            // identifier in the message.
            dataBizData = this._dataAccessManager.executeQuery(sql, p_objID);
            dataBizData.setTableName(this._tableName);
        } catch (Exception exedb) {
            throw new BusinessDataException("从表“" + this._tableName + "”中加载标识为“" + p_objID + "”的业务数据时，引发错误异常: " + exedb.getMessage(), exedb);
        }
        
        // A missing row raises BusinessDataException instead of returning null, and only the first
        // returned row is used.
        if (dataBizData == null || dataBizData.getRows().size() == 0)
            throw new BusinessDataException("表“" + this._tableName + "”中不包含标识为“" + p_objID + "”的业务数据。");
        
        return new BusinessData(this._primaryKey, dataBizData.getRows().get(0));
    }
    
    /**
     * 以批量形式从当前管理器所管理的数据表加载业务数据记录。
     * @return BusinessDataCollection 类的实例，表示加载到的业务数据集合。
     */
    public BusinessDataCollection batchLoadBusinessData() {
        // All four arguments null yield SELECT * FROM the table, with no WHERE or ORDER BY clause.
        return this.batchLoadBusinessData(null, null, null, null);
    }
    
    /**
     * 以批量形式从当前管理器所管理的数据表加载业务数据记录。
     * @param p_filter 一个数据筛选表达式，用于指示加载哪些数据，如 EQUIPMENT_CODE='123'。
     * @param p_params 一个 String 类型的参数数组，用于指示笔者在数据筛选表达式中指定了几个变量，以及这些变量的值。
     * @return BusinessDataCollection 类的实例，表示加载到的业务数据集合。
     */
    public BusinessDataCollection batchLoadBusinessData(final String p_filter, final String... p_params) {
        // Passing null for the columns means every column is loaded.
        return batchLoadBusinessData(null, p_filter, p_params, null);
    }
    
    /**
     * 以批量形式从当前管理器所管理的数据表加载业务数据记录。
     * @param p_filter 一个数据筛选表达式，用于指示加载哪些数据，如 EQUIPMENT_CODE='123'。
     * @param p_params 一个 String 类型的参数数组，用于指示笔者在数据筛选表达式中指定了几个变量，以及这些变量的值。
     * @param p_order 指定加载数据集时以哪些属性列进行正序或倒序排序。例如：ORG_CODE desc, NAME。
     * @return BusinessDataCollection 类的实例，表示加载到的业务数据集合。
     */
    public BusinessDataCollection batchLoadBusinessData(final String p_filter, final String[] p_params, final String p_order) {
        return batchLoadBusinessData(null, p_filter, p_params, p_order);
    }
    
    /**
     * 以批量形式从当前管理器所管理的数据表加载业务数据记录。
     * @param p_columnNames 要加载的属性列，该列会包含于加载出来的业务数据之中，即其各个属性值都可访问。
     * @param p_filter 一个数据筛选表达式，用于指示加载哪些数据，如 EQUIPMENT_CODE='123'。
     * @param p_params 一个 String 类型的参数数组，用于指示笔者在数据筛选表达式中指定了几个变量，以及这些变量的值。
     * @param p_order 指定加载数据集时以哪些属性列进行正序或倒序排序。例如：ORG_CODE desc, NAME。
     * @return BusinessDataCollection 类的实例，表示加载到的业务数据集合。
     */
    public BusinessDataCollection batchLoadBusinessData(final String[] p_columnNames, final String p_filter, final String[] p_params, final String p_order) {
        // Column handling matches loadBusinessData: the key is prepended when missing, and a join
        // that produces an empty string falls back to the key alone.
        String loadColumns = "*";
        if (p_columnNames != null && p_columnNames.length != 0) {
            loadColumns = StringUtil.join(",", p_columnNames);
            if (StringUtil.getIndex(this._primaryKey, p_columnNames, true) == -1) {
                loadColumns = StringUtil.isNullOrEmpty(loadColumns) ? this._primaryKey : this._primaryKey + "," + loadColumns;
            }
        }
        
        // Filter and order text are appended verbatim, and p_params are bound to the filter's ?
        // placeholders in order, e.g. filter ORG_CODE=?, params {"01"} and order NAME give SELECT
        // * FROM T WHERE ORG_CODE=? ORDER BY NAME.
        String sql = "SELECT " + loadColumns + " FROM " + this._tableName;
        if (StringUtil.notNullOrEmpty(p_filter))
            sql += " WHERE " + p_filter;
        if (StringUtil.notNullOrEmpty(p_order))
            sql += " ORDER BY " + p_order;
        
        DataTable dataTable = null;
        try {
            dataTable = this._dataAccessManager.executeQuery(sql, p_params);
            dataTable.setTableName(this._tableName);
        } catch (Exception exedb) {
            throw new BusinessDataException("从表“" + this._tableName + "”中批量加载业务数据时，引发错误异常: " + exedb.getMessage(), exedb);
        }
        
        // The key column name is handed to the collection along with the table so each item knows
        // its identity column.
        return new BusinessDataCollection(this._primaryKey, dataTable);
    }
    
    /**
     * 在当前管理器所管理的数据表中创建一个新的业务数据。
     * @return 一个 String 表示新建的业务数据的惟一标识。
     */
    public String newBusinessData() {
        String sdatID = null;
        
        // Only the key column is written, so every other column starts with whatever value the
        // table assigns by default.
        String sql = "INSERT INTO " + this._tableName + "(" + this._primaryKey + ") values (?)";
        // The identifier is generated locally before the insert rather than read back from the
        // database.
        sdatID = GuidUtil.nextSequence();
        try {
            this._dataAccessManager.executeNonQuery(sql, sdatID);
        } catch (Exception exedb) {
            throw new BusinessDataException("在表“" + this._tableName + "”中新建业务数据时，引发错误异常: " + exedb.getMessage(), exedb);
        }
        
        // The log write runs only after the insert succeeds; if it fails, the inserted row is not
        // removed here and the caller still gets an exception.
        try {
            this._businessDataLogManager.writeEntry(sdatID, this._tableName, BusinessDataOperationType.INSERT);
        } catch (Exception exedb) {
            throw new BusinessDataException("在表“" + this._tableName + "”中成功创建业务数据后，写入数据日志时引发错误异常: " + exedb.getMessage(), exedb);
        }
        
        return sdatID;
    }
    
    /**
     * 在当前管理器所管理的数据表中创建一个新的业务数据记录。
     * @return 一个 BusinessData 类的实例，它包含所创建的业务数据。
     */
    public BusinessData createBusinessData() {
        // This takes two round trips, an insert and then a full-column select of the new row.
        String sdatID = this.newBusinessData();
        return this.loadBusinessData(sdatID);
    }
    
    /**
     * 在当前管理器所管理的数据表中批量创建新的业务数据。
     * @param p_count 待创建的业务数据的个数。
     * @return 一个 String 数组，表示新建的业务数据的惟一标识集合。
     */
    public String[] batchNewBusinessData(final int p_count) {
        // A count of zero or less returns an empty array without touching the database.
        if (p_count <= 0) {
            return new String[0];
        }
        
        String[] arrSdatID = new String[p_count];
        // Each row is inserted and logged on its own; if one fails the exception stops the loop
        // and rows already created remain, because no transaction is opened here.
        for (int i = 0; i < p_count; i++) {
            arrSdatID[i] = this.newBusinessData();
        }
        return arrSdatID;
    }
    
    /**
     * 在当前管理器所管理的数据表中批量创建新的业务数据记录。
     * @param p_count 待创建的业务数据记录的个数。
     * @return 一个 BusinessData 类型的数组，表示新创建的业务数据。
     */
    public BusinessData[] batchCreateBusinessData(final int p_count) {
        if (p_count <= 0) {
            return new BusinessData[0];
        }
        
        BusinessData[] arrDatBizData = new BusinessData[p_count];
        for (int i = 0; i < p_count; i++) {
            arrDatBizData[i] = this.createBusinessData();
        }
        return arrDatBizData;
    }
    
    /**
     * 从当前管理器所管理的数据表中删除指定的业务数据。
     * @param p_objID 待删除的业务数据的惟一标识。
     */
    public void deleteBusinessData(final String p_objID) {
        // An empty identifier here raises BusinessDataException, whereas loadBusinessData raises
        // NullPointerException for the same input.
        if (StringUtil.isNullOrEmpty(p_objID)) {
            throw new BusinessDataException("请正确指定业务数据的唯一标识后再执行删除操作。");
        }
        
        // The DELETE entry is logged after the statement runs, without checking how many rows it
        // removed.
        String sql = "DELETE FROM " + this._tableName + " WHERE " + this._primaryKey + "=?";
        
        try {
            this._dataAccessManager.executeNonQuery(sql, p_objID);
        } catch (Exception exedb) {
            throw new BusinessDataException("在表“" + this._tableName + "”中删除标识为“" + p_objID + "”的业务数据时，引发错误异常: " + exedb.getMessage(), exedb);
        }
        
        try {
            this._businessDataLogManager.writeEntry(p_objID, this._tableName, BusinessDataOperationType.DELETE);
        } catch (Exception ex) {
            throw new BusinessDataException("在表“" + this._tableName + "”中删除标识为“" + p_objID + "”的业务数据后，在记录数据日志时引发错误异常: " + ex.getMessage(), ex);
        }
    }
    
    /**
     * 从当前管理器所管理的数据表中以批量形式删除指定的业务数据。
     * @param p_objIDs 待删除的业务数据的惟一标识集合。
     */
    public void batchDeleteBusinessData(final String[] p_objIDs) {
        // A null or empty array throws, whereas the filter overload returns silently on an empty
        // filter; each identifier is deleted and logged in turn, and an empty one throws partway
        // through.
        if (p_objIDs == null || p_objIDs.length == 0) {
            throw new BusinessDataException("请正确指定业务数据的唯一标识后再执行删除操作。");
        } else {
            for (String objID : p_objIDs) {
                this.deleteBusinessData(objID);
            }
        }
    }
    
    /**
     * 从当前管理器所管理的数据表中删除指定筛选条件的业务数据。
     * @param p_filter 一个数据筛选表达式，用于指示删除哪些业务数据。
     */
    public void batchDeleteBusinessData(final String p_filter) {
        // An empty filter performs no deletion, so this method cannot be used to clear the whole
        // table.
        if (StringUtil.isNullOrEmpty(p_filter)) {
            // 无条件，则不执行删除。
            return;
        }
        
        // Matching keys are selected first and then removed one at a time through
        // deleteBusinessData, so each removed row gets its own DELETE log entry.
        String sql = "SELECT " + this._primaryKey + " FROM " + this._tableName + " WHERE " + p_filter;
        DataTable datBizData = null;
        
        try {
            // No parameters are bound, so the filter text must contain literal values rather than
            // ? placeholders.
            datBizData = this._dataAccessManager.executeQuery(sql);
        } catch (Exception exedb) {
            throw new BusinessDataException("在表“" + this._tableName + "”中删除过滤条件为“" + p_filter + "”的业务数据时，引发错误异常: " + exedb.getMessage(), exedb);
        }
        
        if (datBizData != null) {
            for (DataRow datRow : datBizData.getRows()) {
                this.deleteBusinessData(datRow.getValue(this._primaryKey).toString());
            }
        }
    }
    
    /**
     * 保存业务数据的改变。
     * @param p_businessData 指定一个 BusinessData 类的实例，其中包含被改变的数据。
     */
    public void saveBusinessData(final BusinessData p_businessData) {
        // Data without changes causes no SQL and no log entry.
        if (p_businessData.hasChanged()) {
            // The columns come from the table the row was loaded with, so only the columns that
            // were loaded are written back.
            DataColumnCollection columns = p_businessData.getDataRow().getTable().getColumns();
            int iColumnCount = columns.size();
            
            // A row holding only the key column has nothing to SET, so no UPDATE is issued, but
            // its changes are still accepted below.
            if (iColumnCount > 1) {
                Object[] parameters = new Object[columns.size()];
                // The array has one slot per column: the non-key values fill the front in column
                // order and the identifier takes the last slot. For columns ID, NAME, CODE this
                // gives UPDATE T SET NAME=?,CODE=? WHERE ID=? with {name, code, id}. It requires
                // exactly one column to match the key, which the load methods ensure by adding it.
                parameters[columns.size() - 1] = p_businessData.getID();
                
                int iSetColumnCount = 0;
                DataColumn tempColumn = null;
                String columnName = null;
                
                StringBuilder sql = new StringBuilder("UPDATE " + this._tableName + " SET ");
                
                for (int i = 0; i < iColumnCount; i++) {
                    tempColumn = columns.get(i);
                    columnName = tempColumn.getColumnName();
                    
                    if (!StringUtil.isEqual(columnName, this._primaryKey, true)) {
                        sql.append(iSetColumnCount == 0 ? "" : ",").append(columnName).append("=?");
                        parameters[iSetColumnCount++] = p_businessData.getValue(columnName);
                    }
                }
                
                sql.append(" WHERE ").append(this._primaryKey).append("=?");
                
                try {
                    // If the update or the log write throws, acceptChanges is not reached, so the
                    // data stays marked as changed.
                    this._dataAccessManager.executeNonQuery(sql.toString(), parameters);
                } catch (Exception exedb) {
                    throw new BusinessDataException("在表“" + this._tableName + "”中保存标识为“" + p_businessData.getID() + "”的业务数据时，引发错误异常: " + exedb.getMessage(), exedb);
                }
                
                try {
                    this._businessDataLogManager.writeEntry(p_businessData.getID(), this._tableName, BusinessDataOperationType.UPDATE);
                } catch (Exception exedb) {
                    throw new BusinessDataException("在表“" + this._tableName + "”中保存标识为“" + p_businessData.getID() + "”的业务数据后，在记录数据日志时引发错误异常: " + exedb.getMessage(), exedb);
                }
            }
            
            // Changes are accepted only after both the update and its log entry succeed.
            p_businessData.acceptChanges();
        }
    }
    
    /**
     * 批量保存业务数据的改变。
     * @param p_businessDataCollection 指定一个 BusinessDataCollection 类的实例，其中包含被改变的数据。
     */
    public void batchSaveBusinessData(final BusinessDataCollection p_businessDataCollection) {
        // Items are saved one by one, so an exception leaves earlier items written and accepted
        // and later ones untouched.
        for (BusinessData bd : p_businessDataCollection) {
            this.saveBusinessData(bd);
        }
    }
    
    /**
     * 使用指定的附件属性列名称和属性值新建一个附件属性数据日志。
     * @param p_objID 要为其新建附件属性数据日志的业务对象的标识。
     * @param p_columnName 该附件属性列的名称。
     * @param p_fileName 该附件文件的文件名。
     */
    public void newAttachmentDataLog(final String p_objID, final String p_columnName, final String p_fileName) {
        // A missing column name or file name silently skips logging; the object identifier itself
        // is not checked.
        if (StringUtil.isNullOrEmpty(p_columnName) || StringUtil.isNullOrEmpty(p_fileName)) {
            return;
        }
        
        // The logged target combines table, column and file, e.g. ORDERS/PHOTO/a.jpg, in the slot
        // where the row methods pass only the table name.
        String loggedColumn = this.getTableName() + "/" + p_columnName + "/" + p_fileName;
        this._businessDataLogManager.writeEntry(p_objID, loggedColumn, BusinessDataOperationType.INSERT_FILE);
    }
    
    /**
     * 使用指定的附件属性列名称和属性值写入一个附件属性更新日志。该方法不会直接将附件写到文件系统中，仅增加一条附件更新日志。
     * @param p_objID 要为其写入附件属性数据日志的业务对象的标识。
     * @param p_columnName 该附件属性列的名称。
     * @param p_fileName 该附件文件的文件名。
     */
    public void saveAttachmentDataLog(final String p_objID, final String p_columnName, final String p_fileName) {
        if (StringUtil.isNullOrEmpty(p_columnName) || StringUtil.isNullOrEmpty(p_fileName)) {
            return;
        }
        
        String loggedColumn = this.getTableName() + "/" + p_columnName + "/" + p_fileName;
        // The composed target is the same as for a new attachment; only the operation type
        // differs.
        this._businessDataLogManager.writeEntry(p_objID, loggedColumn, BusinessDataOperationType.UPDATE_FILE);
    }
    
    /**
     * 删除指定的附件属性列名称和属性值所对应的附件属性数据日志。
     * @param p_objID 要为其删除附件属性数据日志的业务对象的标识。
     * @param p_columnName 该附件属性列的名称。
     * @param p_fileName 该附件文件的文件名。
     */
    public void deleteAttachmentDataLog(final String p_objID, final String p_columnName, final String p_fileName) {
        if (StringUtil.isNullOrEmpty(p_columnName) || StringUtil.isNullOrEmpty(p_fileName)) {
            return;
        }
        
        String loggedColumn = this.getTableName() + "/" + p_columnName + "/" + p_fileName;
        // The entry matching this identifier and composed target is removed from the log rather
        // than a new entry being written.
        this._businessDataLogManager.deleteEntry(p_objID, loggedColumn);
    }
    
    /**
     * 调用服务端的一个扩展方法（谨慎使用本方法）。
     * @param p_methodName 要执行的方法的名称。
     * @param p_params 方法参数。
     * @param p_serviceID 当前服务的标识。
     * @return 返回方法的执行结果文本。
     */
    @Deprecated
    public static String extend(final String p_methodName, final JSONArray p_params, final String p_serviceID) {
        // This is static and ignores any manager's data source: each call builds a new client and
        // sends the current membership token in a Token header.
        IRestClient restClient = null;
        try {
            restClient = MobileService.createBaseClient();
            restClient.addHeader("Token", Platform.getCurrent().getMembership().getToken());
        } catch (URISyntaxException ex) {
            // Only an invalid service address is mapped to an exception here.
            throw new DataAccessException("无法请求服务，请检查“移动应用服务”的地址是否正确。");
        }
        
        // The three form fields are posted to rest/0/extension, with the JSON parameter array sent
        // as its text form.
        List<NameValuePair> postData = new ArrayList<NameValuePair>();
        postData.add(new BasicNameValuePair("methodName", p_methodName));
        postData.add(new BasicNameValuePair("params", p_params.toString()));
        postData.add(new BasicNameValuePair("serviceID", p_serviceID));
        
        RestResult restResult = restClient.post("rest/0/extension", postData);
        
        // The response text is returned on success, and otherwise it is placed in the message of a
        // DataAccessException.
        if (restResult.isSuccessful()) {
            return restResult.getText();
        } else {
            throw new DataAccessException("未能成功执行扩展方法，请检查: " + restResult.getText());
        }
    }
    
    /**
     * 为当前管理器所使用的数据源开始一个事务。
     */
    public void beginTransaction() {
        // Transaction control is forwarded to the data access manager that every method of this
        // class uses; the expected order is begin, then setTransactionSuccessful once the work
        // succeeds, then endTransaction.
        this._dataAccessManager.beginTransaction();
    }
    
    /**
     * 为当前管理器所使用的数据源开始一个事务。
     * @param p_listener SQLiteTransactionListener 类的实例，当事务被执行开始、提交或回滚时将被执行或通知。
     */
    public void beginTransaction(final SQLiteTransactionListener p_listener) {
        this._dataAccessManager.beginTransaction(p_listener);
    }
    
    /**
     * 将当前管理器所使用的数据源的事务标记为成功。
     */
    public void setTransactionSuccessful() {
        this._dataAccessManager.setTransactionSuccessful();
    }
    
    /**
     * 对当前管理器所使用的数据源结束一个事务。
     */
    public void endTransaction() {
        this._dataAccessManager.endTransaction();
    }
    
    /**
     * 返回调用线程中指定的数据源是否在事务内。
     * @return true 表示事务已经开始并尚未结束，否则为 false。
     */
    public boolean inTransaction() {
        return this._dataAccessManager.inTransaction();
    }
    
    ///
    // IDisposable 成员
    ///
    
    /**
     * 关闭正在使用的业务数据管理器，释放其使用的所有资源。
     */
    @Override
    public void dispose() {
        // Only the data access manager is disposed; the log manager was built on that same manager
        // and has no separate dispose call here.
        if (this._dataAccessManager != null) {
            this._dataAccessManager.dispose();
        }
    }
    
}
