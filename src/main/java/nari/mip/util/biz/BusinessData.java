/*
 * Wraps one DataRow as a business record identified by its table name and primary key value. The
 * constructor and setDataRow both validate the row and derive the ID and table name from it, so
 * those two values follow the current row. Reads and writes go through the row and translate
 * between Java null and DbNull.VALUE. Failures are wrapped in BusinessDataException, and the
 * message names the record in table(id) form.
 */
package nari.mip.util.biz;

import nari.mip.core.util.StringUtil;
import nari.mip.util.orm.model.DataRow;
import nari.mip.util.orm.model.DbNull;

public class BusinessData
{
    public BusinessData(String p_primaryKey, DataRow p_row)
    {
        // _primaryKey must be set before _initialize runs, because _initialize reads the key
        // column by this name.
        _primaryKey = p_primaryKey;
        _row = p_row;
        _initialize(p_row);
    }
    private String _primaryKey = null;
    /**
     * 获取对应的数据表的主键列的列名。
     */
    public String getPrimaryKey() { return _primaryKey; }

    private String _id = null;
    /**
     * 获取该业务数据的标识。
     */
    public String getID() { return _id; }

    private String _tableName = null;
    /**
     * 获取该业务数据所属的数据表名称。
     */
    public String getTableName() { return _tableName; }

    private DataRow _row = null;
    /**
     * 获取该业务数据对应的数据行。
     */
    public DataRow getDataRow() { return _row; }
    /**
     * 设置该业务数据对应的数据行。
     */
    protected void setDataRow(DataRow p_row)
    {
        _row = p_row;
        _initialize(_row);
    }
    /**
     * 获取该业务数据当前指定数据列的数据。
     * @param p_columnName 要获取数据的数据列名称。
     */
    public Object getValue(String p_columnName)
    {
        try
        {
            Object value = _row.getValue(p_columnName);
            // Database nulls come back as Java null, so callers never see DbNull.
            return value == DbNull.VALUE ? null : value;
        }
        catch (Exception e)
        {
            throw new BusinessDataException("无法获取业务数据 " + this + " 的“" + p_columnName
                    + "”列的值，请参考: " + e.getMessage(), e);
        }
    }
    /**
     * 设置该业务数据指定数据列的数据。
     * @param p_columnName 要设置数据的数据列名称。
     * @param p_value 数据列值。
     */
    public void setValue(String p_columnName, Object p_value)
    {
        // Writes to the key column are refused, which keeps getID matching the row's key value.
        if (StringUtil.isEqual(p_columnName, _primaryKey))
            throw new BusinessDataException("无法为业务数据的主键赋值。");

        try
        {
            // A null value is stored as DbNull.VALUE, the same marker that getValue turns back
            // into null.
            if (p_value != null)
            {
                _row.setValue(p_columnName, p_value);
            }
            else
            {
                _row.setValue(p_columnName, DbNull.VALUE);
            }
        }
        catch (Exception e)
        {
            throw new BusinessDataException("无法将业务数据 " + this + " 的“" + p_columnName
                    + "”列值设为“" + p_value + "”，请参考: " + e.getMessage(), e);
        }
    }
    /**
     * 判断该业务数据是否包含指定的数据列。
     * @param p_columnName 要判断的数据列名称。
     */
    public boolean hasColumn(String p_columnName)
    {
        if (p_columnName == null) return false;
        // Looks in the columns of the table that owns the row, not in the row itself.
        return _row.getTable().getColumns().containsKey(p_columnName);
    }
    /**
     * 是否有改变。
     */
    public boolean hasChanged() { return _row.hasChanged(); }
    /**
     * 接受对该业务数据的更改。
     */
    public void acceptChanges() { _row.acceptChanges(); }
    @Override
    public String toString()
    {
        // E.g. a table named ORDERS with key value 42 prints as ORDERS(42); the error messages
        // above use this form.
        return _tableName + "(" + _id + ")";
    }
    private void _initialize(DataRow p_row)
    {
        if (p_row == null)
            throw new BusinessDataException("业务数据对应的数据行不能为空。");

        // The owning table must have a non-empty name; otherwise construction fails.
        if (StringUtil.notNullOrEmpty(p_row.getTable().getTableName()))
        {
            _tableName = p_row.getTable().getTableName();
        }
        else
            throw new BusinessDataException("业务数据对应的数据行所属的 DataTable 必须具有有效的 TableName。");

        {
            Object id = p_row.getValue(_primaryKey);
            // The key value must be non-empty, and its string form becomes the ID.
            if (StringUtil.notNullOrEmpty(id))
            {
                _id = id.toString();
            }
            else
                throw new BusinessDataException("业务数据所属的数据表必须包含有效的主键。");
        }
    }
}
