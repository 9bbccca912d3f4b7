/*
 * Keyed collection of BusinessData records backed by one DataTable, keyed by each record's primary
 * key value. Construction validates the table and wraps every existing row. After that, add,
 * remove and clear mirror each change into the table's rows, so the list and the table keep the
 * same contents.
 */
package nari.mip.util.biz;

import nari.mip.core.KeyedCollection;
import nari.mip.core.util.StringUtil;
import nari.mip.util.orm.model.DataRow;
import nari.mip.util.orm.model.DataTable;

public class BusinessDataCollection extends KeyedCollection<String, BusinessData>
{
    private static final long serialVersionUID = -6262366474048845952L;

    public BusinessDataCollection(String p_primaryKey, DataTable p_table)
    {
        _primaryKey = p_primaryKey;
        // _initialize runs while _table is still null, so the add and clear overrides leave the
        // table alone while existing rows are wrapped. Assigning _table first would copy every row
        // back into the same table while its rows are being iterated.
        _initialize(p_table);
        _table = p_table;
    }

    private String _primaryKey = null;
    /**
     * 获取数据集对应的数据表的主键列的列名。
     */
    public String getPrimaryKey() { return _primaryKey; }

    private String _tableName = null;
    /**
     * 获取该业务数据集对应的数据表名。
     */
    public String getTableName() { return _tableName; }

    private DataTable _table = null;
    /**
     * 获取该业务数据集所属的数据表。
     */
    public DataTable getDataTable() { return _table; }

    /**
     * 判断该业务数据集是否包含指定的数据列。
     * @param p_columnName 要判断的数据列名称。
     */
    public boolean hasColumn(String p_columnName)
    {
        if (p_columnName == null) return false;
        return _table.getColumns().containsKey(p_columnName);
    }
    /**
     * 是否有改变。
     */
    public boolean hasChanged() { return _table.hasChanged(); }
    /**
     * 接受对该业务数据集的更改。
     */
    public void acceptChanges() { _table.acceptChanges(); }

    @Override
    public void add(int p_index, BusinessData p_item)
    {
        super.add(p_index, p_item);
        if (_table != null)
        {
            // The item's values are copied into a new row of this table and the item is rebound to
            // that row, so afterwards it no longer refers to its original row.
            DataRow dataRow = _table.addRow(p_item.getDataRow().getItemArray());
            p_item.setDataRow(dataRow);
        }
    }
    @Override
    public boolean remove(BusinessData p_item)
    {
        boolean result = super.remove(p_item);
        // The row is removed from the table whether or not the item was found in the list.
        if (_table != null) _table.getRows().remove(p_item.getDataRow());
        return result;
    }
    @Override
    public void clear()
    {
        super.clear();
        if (_table != null) _table.getRows().clear();
    }
    /**
     * 获取指定项的键。
     * @param p_item 要获取键的业务数据项。
     */
    @Override
    public String getKeyForItem(BusinessData p_item) { return p_item.getID(); }

    private void _initialize(DataTable p_table)
    {
        if (p_table == null)
            throw new BusinessDataException("业务数据集合对应的数据表不能为空。");

        if (StringUtil.notNullOrEmpty(p_table.getTableName()))
        {
            _tableName = p_table.getTableName();
        }
        else
            throw new BusinessDataException("业务数据集合对应的 DataTable 必须具有有效的 TableName。");

        {
            // The primary key column must exist in the table before any row is wrapped.
            if (p_table.getColumns().containsKey(_primaryKey))
            {
            }
            else
                throw new BusinessDataException("业务数据集合对应的 DataTable 必须具由有效的主键。");
        }

        // Only the list is cleared here, because _table is not yet set.
        this.clear();
        for (DataRow row : p_table.getRows()) this.add(new BusinessData(_primaryKey, row));
    }
}
