/*
 * JSON-backed record for a data package. It holds the package ID, name, owning regulation ID,
 * handler app URL, state, creation time, reusability and package type under fixed keys. Instances
 * come only from the static factories, which read a JSON string or tokener, a database row, or a
 * key=value META file. The JSON and row factories return null when parsing fails or when the ID,
 * regulation ID or creation time is missing. Derived paths place the package in a folder named by
 * its ID under the user's data directory, with its database file inside that folder.
 */
package nari.mip.util.biz;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Timestamp;

import nari.mip.core.IPlatformEnvironment;
import nari.mip.core.Platform;
import nari.mip.core.SimpleObject;
import nari.mip.core.util.PathUtil;
import nari.mip.core.util.StringUtil;
import nari.mip.util.orm.model.DataRow;
import nari.mip.util.orm.model.DbNull;

import org.json.JSONException;
import org.json.JSONTokener;

/**
 * 表示定义检数据包。
 */
public class BDPackage extends SimpleObject
{
    private static final long serialVersionUID = -1031268936363746809L;

    private BDPackage() { }
    private BDPackage(String p_jsonString) throws JSONException { super(p_jsonString); }
    private BDPackage(JSONTokener p_from) throws JSONException { super(p_from); }

    /**
     * 获取数据包编号。
     * @see #setPackageID(String)
     */
    public String getPackageID() {
    	// A missing key yields null rather than an empty string.
    	String id = this.optString("packageID", null);
    	if (id != null)
    		return id.toString();
    	return id;
    }
    /**
     * 设置数据包编号。
     * @see #getPackageID()
     */
    private void setPackageID(String p_id) { this.set("packageID", p_id); }

    /**
     * 获取数据包名称。
     * @see #setPackageName(String)
     */
    public String getPackageName() { return this.optString("packageName", null); }
    /**
     * 设置数据包名称。
     * @see #getPackageName()
     */
    public void setPackageName(String p_name) { this.set("packageName", p_name); }

    /**
     * 获取该数据包归属的业务定义 ID。
     * @see #setRegulationID(String)
     */
    public String getRegulationID() { return this.optString("regulationID", null); }
    /**
     * 设置该数据包归属的业务定义 ID。
     * @see #getRegulationID()
     */
    private void setRegulationID(String p_id) { this.set("regulationID", p_id); }

    /**
     * 获取该数据包任务处理程序所在的应用 URL。
     * @see #setAppUrl(String)
     */
    public String getAppUrl() {
    	return this.optString("appUrl", null);
    }
    /**
     * 设置该数据包任务处理程序所在的应用 URL。
     * @see #getAppUrl()
     */
    public void setAppUrl(String p_appUrl) { this.set("appUrl", p_appUrl); }

    private String _directory = null;
    /**
     * 获取该数据包对应的文件夹。
     */
    public String getDirectory() {
    	// The folder is computed lazily and cached once an ID exists; for ID "p1" it is the user
    	// data directory combined with "p1". Later ID changes do not refresh the cached path.
    	if (_directory == null && getPackageID() != null) {
	    	_directory = PathUtil.combine(
	    			Platform.getCurrent().getEnvironment().getCurrentUserSpecialDirectory(IPlatformEnvironment.UserDirectoryType.DATA), 
	    			getPackageID());
    	}
    	return _directory;
    }
    
    private String _databaseFilePath = null;
    /**
     * 获取该数据包对应的数据库文件路径。
     */
    public String getDatabaseFilePath() {
    	// This path depends on getDirectory, so it stays null until a package ID is set; after
    	// that it is the directory combined with "bd_package.db3", and it is cached too.
    	if (_databaseFilePath == null && getDirectory() != null) {
	    	_databaseFilePath = PathUtil.combine(getDirectory(), "bd_package.db3");
    	}
    	return _databaseFilePath;
    }
    
    /**
     * 获取该数据包当前处理状态值。
     * @see #setState(BDPackageState)
     */
    public BDPackageState getState() {
    	// The stored int goes through BDPackageState.valueOf, so any number outside 1 to 7 reads
    	// as NONE.
    	return BDPackageState.valueOf(this.optInt("state"));
    }
    /**
     * 设置该数据包当前处理状态值。
     * @see #getState()
     */
    public void setState(BDPackageState p_state) { this.set("state", p_state.value()); }

    /**
     * 获取该数据包创建时间。
     * @see #setCreateTime(Timestamp)
     */
    public Timestamp getCreateTime() {
    	// The value is stored as Timestamp.toString text and parsed back with Timestamp.valueOf,
    	// which expects the yyyy-mm-dd hh:mm:ss[.f] form and throws on anything else.
    	String createTime = this.optString("createTime", null);
    	if (createTime != null)
    		return Timestamp.valueOf(createTime);
    	return null;
    }
    /**
     * 设置该数据包创建时间。
     * @see #getCreateTime()
     */
    private void setCreateTime(Timestamp p_timestamp) {
    	// A null timestamp stores null, so getCreateTime then returns null.
    	this.set("createTime", p_timestamp == null ? null : p_timestamp.toString());
    }
    
    /**
     * @return 是否可重复使用。
     */
    public boolean isReusable() { return this.optBoolean("isReusable");}
    
    public String getPackageType()
    {
    	// Returns "S" when no type is stored.
    	return this.optString("packageType", "S");
    }
    public void setPackageType(String p_type)
    {
    	this.set("packageType", p_type);
    }
    /**
     * @return 是否为全局数据包。
     */
    public boolean isGlobal()
    {
    	// Only a stored "G" counts as global, ignoring case; the "S" default of getPackageType
    	// plays no part here.
    	return "G".equalsIgnoreCase(this.optString("packageType"));
    }
    /**
     * 设置当前数据包是否可重复使用。
     * @param p_isReusable true 表示数据包可重复使用；否则 false。
     */
    private void setIsReusable(boolean p_isReusable) { set("isReusable", p_isReusable); }

    /**
     * 从指定的包含有 JSON 数据的字符串解析数据包。
     * @param p_jsonString 包含有 JSON 数据的字符串。
     */
    public static BDPackage fromJSONString(String p_jsonString)
    {
    	try
    	{
    		// A JSON error, or a badly formatted createTime thrown from getCreateTime, is caught
    		// below and becomes null.
    		BDPackage result = new BDPackage(p_jsonString);
    		// All three fields a usable package needs must be present; otherwise the result is
    		// rejected with null.
    		if (result.getPackageID() == null ||
    				result.getRegulationID() == null ||
    				result.getCreateTime() == null)
    			return null;
    		return result;
    	}
    	catch (Exception e)
    	{
    		return null;
    	}
    }
    /**
     * 从指定的 JSONTokener 解析数据包。
     * @param p_jsonTokener 包含有 JSON 数据的 JSONTokener。
     */
    public static BDPackage fromJSONTokener(JSONTokener p_jsonTokener)
    {
    	try
    	{
	    	BDPackage result = new BDPackage(p_jsonTokener);
    		// Same required-field check as fromJSONString.
    		if (result.getPackageID() == null ||
    				result.getRegulationID() == null ||
    				result.getCreateTime() == null)
    			return null;
    		return result;
    	}
    	catch (Exception e)
    	{
    		return null;
    	}
    }
    /**
     * 从 DataRow 对象中解析数据包。
     * @param p_row 要解析的数据行。
     */
    public static BDPackage fromDataRow(DataRow p_row)
    {
    	try
    	{
    		BDPackage result = new BDPackage();
    		// Each column is read through toString, so a column that is missing or cannot be read
    		// throws and the method returns null.
    		result.setAppUrl(p_row.getValue("APP_URL").toString());
    		result.setCreateTime(Timestamp.valueOf(p_row.getValue("CREATE_TIME").toString()));
    		// Reusability is true when ISREUSABLE matches "T".
    		result.setIsReusable(StringUtil.isEqual(p_row.getValue("ISREUSABLE").toString(), "T", true));
    		result.setPackageName(p_row.getValue("PKG_NAME").toString());
    		result.setPackageID(p_row.getValue("PKG_ID").toString());
    		result.setRegulationID(p_row.getValue("REG_ID").toString());
    		// STATE holds the integer code; an unknown number becomes NONE.
    		result.setState(BDPackageState.valueOf(Integer.parseInt(p_row.getValue("STATE").toString())));
    		if (result.getPackageID() == null ||
    				result.getRegulationID() == null ||
    				result.getCreateTime() == null)
    			return null;
    		// A database null in PKG_TYPE falls back to "S", the same default that getPackageType
    		// uses.
    		Object type = p_row.getValue("PKG_TYPE");
			if (type instanceof DbNull)
			{
				result.setPackageType("S");
			}
			else
			{
				result.setPackageType(type.toString());
			}
    		return result;
    	}
    	catch (Exception e)
    	{
    		return null;
    	}
    }
    /**
     * 从指定的文件解析数据包的元信息。
     * @param p_filePath 要解析的文件路径。
     */
    public static BDPackage fromMETA(String p_filePath)
    {
    	BDPackage result = null;
    	BufferedReader br = null;
    	try
    	{
    		result = new BDPackage();
        	int index = -1;
        	String line = null;
        	String left = null;
        	String right = null;
        	br = new BufferedReader(new FileReader(p_filePath));
        	while ((line = br.readLine()) != null)
        	{
        		if (StringUtil.notNullOrEmpty(line))
        		{
        			// Blank lines and lines without "=" are skipped, both sides are trimmed, and
        			// unrecognised keys are ignored; e.g. "packageName = A" sets the name to "A".
        			index = line.indexOf("=");
        			if (index != -1)
        			{
        				left = line.substring(0, index).trim();
        				right = line.substring(index + 1).trim();
        				if (StringUtil.isEqual(left, "createTime", true)) 		//生成定义数据包的时间
        				{
        					result.setCreateTime(Timestamp.valueOf(right));
        				}
        				else if (StringUtil.isEqual(left, "packageName", true))	//数据包名称
        				{
        					result.setPackageName(right);
        				}
        				else if (StringUtil.isEqual(left, "packageType", true))	//数据包类型
        				{
        					result.setPackageType(right);
        				}
        				else if (StringUtil.isEqual(left, "isReusable", true))	//是否可重复使用，“true”或“false”
        				{
        					result.setIsReusable(Boolean.parseBoolean(right));
        				}
        				else if (StringUtil.isEqual(left, "templateID", true)) 		//检测单模板 ID（包）
        				{
        					// The templateID key in the META file fills the regulation ID.
        					result.setRegulationID(right);
        				}
        				else if (StringUtil.isEqual(left, "packageID", true) == true) //数据包 ID
        				{
        					result.setPackageID(right);
        				}
        				else if (StringUtil.isEqual(left, "handler", true) == true) 	//URL
        				{
        					// The handler key fills the app URL.
        					result.setAppUrl(right);
        				}
        			}
        		}
        	}
    	}
    	catch (Exception e)
    	{
    		// A read error or a bad value, such as an unparsable createTime, discards the partly
    		// filled object, and null is returned.
    		result = null;
    	}
    	finally
    	{
			// The reader is closed on every path; a failure to close is rethrown as
			// BusinessRuntimeException, which replaces any result.
			if (br != null)
			{
				try
				{
					br.close();
				}
				catch (IOException e)
				{
					throw new BusinessRuntimeException("关闭 META.MF 文件“" + p_filePath
							+ "”时发生错误，请参考: " + e.getMessage(), e);
				}
			}
    	}
    	
    	return result;
    }
}
