/*
 * Contract for a data accessor over one data source. It covers a logging switch; ORMLite query,
 * update and delete builders for an entity type; database metadata such as the product name, table
 * names and table existence; typed reads (all rows, ordered, limited, paged, by field equality, by
 * several field values, by id); raw SQL, where queries return a DataTable; and writes and deletes
 * on BusinessEntity objects, singly, in lists or by id. updateID takes the previous id separately
 * from the entity.
 */
package nari.mip.util.orm.db;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.util.List;
import java.util.Map;

import nari.mip.util.orm.model.BusinessEntity;
import nari.mip.util.orm.model.DataTable;

public interface IDataAccessor 
{
	void loggingEnable(boolean p_enable);
	
	boolean isLoggingEnable();
	
	<T> QueryBuilder<T, ?> queryBuilder(Class<T> p_type);
	
	<T> UpdateBuilder<T, ?> updateBuilder(Class<T> p_type);
	
	<T> DeleteBuilder<T, ?> deleteBuilder(Class<T> p_type);
	
	String getDatabaseProductName();
	
	int getMaxRows(Class<?> p_type);
	
	String[] getTableNames();
	
	void creatDataTable(Class<?> p_class);
	
	public <T> List<T> queryForAll(Class<T> clazz); 
	
	public <T> List<T> queryForAll(Class<T> clazz, String orderFieldName, boolean asc);
	
	public <T> List<T> queryForAll(Class<T> clazz, long limit);
	
	public <T> List<T> queryForPaging(Class<T> clazz, long beginRow, long pageSize);
	
	public <T> List<T> queryForEq(Class<T> clazz, String fieldName, Object value);
	
	public <T> List<T> queryForFieldValues(Class<T> clazz, Map<String, Object> fieldValues);
	
	public <T, ID> T queryForId(Class<T> clazz, ID id);
	
	void executeNonQuery(String p_sql, Object... parameters);
	
	DataTable executeQuery(String p_sql, String... p_columns);
	
	<V> int insert(BusinessEntity p_object);
	
	<V> void insertWithOnConflict(BusinessEntity p_object, int p_conflictAlgorithm);
	
	<V> int update(BusinessEntity p_object);
	
	<V> int updateID(BusinessEntity p_object, V oldID);
	
	<V> int delete(BusinessEntity p_object);
	
	<V> int delete(List<BusinessEntity> p_objects);
	
	<ID> int deleteById(Class<? extends BusinessEntity> p_class, ID p_id);
	
	<ID> int deleteIds(Class<? extends BusinessEntity> p_class, List<ID> p_ids);
	
	boolean doesTableExist(String p_tableName);
	
	String getDataSource();
	
	<V> Object extractId(BusinessEntity p_object);
}
