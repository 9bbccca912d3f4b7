/*
 * Generic data-access helper over ORMLite DAOs, with T as the entity class and V as its id type.
 * Each operation gets the DAO for an entity class from the shared open helper and runs one ORMLite
 * call. A SQLException is not passed to the caller: it is logged, and the method returns a
 * fallback value instead, which is 0, -1, an empty list or null depending on the method. The
 * finally blocks call close(), which does nothing, so the helper stays usable for later calls.
 */
package nari.mip.util.orm.db;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class DbHelper<T, V> 
{
	/**
	 * Source of all DAOs; set once by the constructor that is used.
	 */
	protected DatabaseOpenHelper dbHelper = null; 
	
	/**
	 * Binds to the manager's default database helper.
	 */
	public DbHelper()
	{
		dbHelper = DatabaseOpenHelperManager.getDefaultHelper();
	}
	
	/**
	 * Binds to the helper for the named database in the given context.
	 */
	public DbHelper(Context p_context, String p_databaseName)
	{
		dbHelper = DatabaseOpenHelperManager.getHelper(p_context, p_databaseName);
	}
	
	/**
	 * ORMLite's countOf returns a long, and this narrows it to int. On failure it returns 0, which
	 * is the same value an empty table gives.
	 */
	public int count(Class<T> p_class) 
	{
		try 
		{
			Dao<T, V> dao = dbHelper.getDao(p_class);
			return (int) dao.countOf();			
		} 
		catch (SQLException e)
		{
			Log.e(DbHelper.class.getName(), "count", e);
		}
		finally
		{
			close();
		}

		return 0;
	}

	private final void close()
	{
		// dbHelper 由 DatabaseOpenHelperManager 为同一数据库的所有使用者共享，此处不关闭。
	}
	
	/**
	 * The DAO is chosen by the object's runtime class, so a subclass instance goes through the
	 * subclass's DAO. Returns the row count from ORMLite's create, or -1 after a logged
	 * SQLException.
	 */
	public int create(T p_object) 
	{
		try 
		{
			Dao<T, V> dao = dbHelper.getDao((Class<T>) p_object.getClass());
			
			
			return dao.create(p_object);		
		} 
		catch (SQLException e)
		{
			Log.e(DbHelper.class.getName(), "create", e);
		}
		finally
		{
			close();
		}

		return -1;
	}
	
	/**
	 * Inserts or updates depending on whether the id already exists, and returns the number of
	 * lines changed. Returns -1 on failure.
	 */
	public int createOrUpdate(T p_object) 
	{
		try 
		{
			Dao<T, V> dao = dbHelper.getDao((Class<T>) p_object.getClass());
			
			
			return dao.createOrUpdate(p_object).getNumLinesChanged();		
		} 
		catch (SQLException e)
		{
			Log.e(DbHelper.class.getName(), "createOrUpdate", e);
		}
		finally
		{
			close();
		}

		return -1;
	}
	
	/**
	 * Deletes by the object's id and returns the number of rows removed, or -1 on failure.
	 */
	public int remove(T p_object) 
	{
		try 
		{
			Dao<T, V> dao = dbHelper.getDao((Class<T>) p_object.getClass());
			
			return dao.delete(p_object);
		} 
		catch (SQLException e)
		{
			Log.e(DbHelper.class.getName(), "remove", e);
		}
		finally
		{
			close();
		}

		return -1;
	}

	public int remove(Collection<T> p_object) 
	{
		try 
		{
			// An empty collection returns 0 before any DAO lookup, because there is no element to
			// take the entity class from.
			if (p_object.isEmpty())
			{
				return 0;
			}
			
			// the DAO is looked up by the entity class, taken from the first element
			@SuppressWarnings("unchecked")
			Dao<T, V> dao = dbHelper.getDao((Class<T>) p_object.iterator().next().getClass());
			
			// All elements are deleted through that single DAO.
			return dao.delete(p_object);
		} 
		catch (SQLException e)
		{
			Log.e(DbHelper.class.getName(), "remove", e);
		}
		finally
		{
			close();
		}

		return -1;
	}
	
	/**
	 * Sets the given columns on every row matching one equality condition. For example, values
	 * {"NAME":"x"} with column "ID" and value 5 gives UPDATE ... SET NAME='x' WHERE ID=5. Returns
	 * the affected row count, or -1 on failure.
	 */
	public int update(Class<T> p_class, HashMap<String, Object> p_values, String p_columnName, Object p_value)
	{

		try 
		{
			Dao<T, V> dao = dbHelper.getDao(p_class);
			
			UpdateBuilder<T, V> updateBuilder = dao.updateBuilder();
			
			updateBuilder.where().eq(p_columnName, p_value);
			
			// Each map entry becomes one SET clause; the keys must be column names.
			for (String key : p_values.keySet())
			{
				updateBuilder.updateColumnValue(key, p_values.get(key));
			}
			
			return updateBuilder.update();
		} 
		catch (SQLException e)
		{
			Log.e(DbHelper.class.getName(), "update", e);
		}
		finally
		{
			close();
		}

		return -1;
	}
	

	/**
	 * Writes all mapped fields of the row whose id matches the object's id. Returns the rows
	 * updated, or -1.
	 */
	public int update(T p_object) {
		try 
		{
			@SuppressWarnings("unchecked")
			Dao<T, V> dao = dbHelper.getDao((Class<T>) p_object.getClass());
			
			return dao.update(p_object);
		} 
		catch (SQLException e)
		{
			Log.e(DbHelper.class.getName(), "update", e);
		}
		finally
		{
			close();
		}

		return -1;
	}
	

	/**
	 * Returns an empty list rather than null when the query fails.
	 */
	public List<T> queryForAll(Class<T> p_class)
	{
		try 
		{
			Dao<T, V> dao = dbHelper.getDao(p_class);
			
			return dao.queryForAll();
		}
		catch (SQLException e)
		{
			Log.e(DbHelper.class.getName(), "queryForAll", e);
		}
		finally
		{
			close();
		}
		
		return new ArrayList<T>();
	}
	
	/**
	 * Defaults to descending order, because p_asc is false.
	 */
	public List<T> queryForAllOrderby(Class<T> p_class, String p_orderFieldName)
	{
		return queryForAllOrderby(p_class, p_orderFieldName, false);
	}
	
	public List<T> queryForAllOrderby(Class<T> p_class, String p_orderFieldName, boolean p_asc)
	{
		try 
		{
			Dao<T, V> dao = dbHelper.getDao(p_class);
			
			QueryBuilder<T, V> query = dao.queryBuilder();
			
			query.orderBy(p_orderFieldName, p_asc);
			
			return dao.query(query.prepare());
		}
		catch (SQLException e)
		{
			Log.e(DbHelper.class.getName(), "queryForAllOrderby", e);
		}
		finally
		{
			close();
		}
		
		return new ArrayList<T>();
	}
	
	/**
	 * Produces WHERE fieldName = value ORDER BY orderFieldName, ascending or descending as given.
	 * Returns an empty list on failure.
	 */
	public List<T> queryForAllOrderby(Class<T> p_class, String p_fieldName, Object p_value, String p_orderFieldName, boolean p_asc)
	{
		try 
		{
			Dao<T, V> dao = dbHelper.getDao(p_class);
			
			QueryBuilder<T, V> query = dao.queryBuilder();
			
			query.orderBy(p_orderFieldName, p_asc);
			query.where().eq(p_fieldName, p_value);
			
			return dao.query(query.prepare());
		}
		catch (SQLException e)
		{
			Log.e(DbHelper.class.getName(), "queryForAllOrderby", e);
		}
		finally
		{
			close();
		}
		
		return new ArrayList<T>();
	}
	
	/**
	 * All rows whose field equals the value; an empty list on failure.
	 */
	public List<T> queryForAll(Class<T> p_class, String p_fieldName, Object p_value) 
	{
		try 
		{
			Dao<T, V> dao = dbHelper.getDao(p_class);
			
			return dao.queryForEq(p_fieldName, p_value);
		}
		catch (SQLException e)
		{
			Log.e(DbHelper.class.getName(), "queryForAll", e);
		}
		finally
		{
			close();
		}
		
		return new ArrayList<T>();
	}
	
	
	
	/**
	 * Returns only the first row matching the equality, or null when there is none or the query
	 * fails.
	 */
	public T query(Class<T> p_class, String p_fieldName, Object p_value) 
	{
		try 
		{
			Dao<T, V> dao = dbHelper.getDao(p_class);
			
			List<T> result = dao.queryForEq(p_fieldName, p_value);
			
			if (result != null && result.size() > 0)
			{
				return result.get(0);
			}
		} 
		catch (SQLException e) 
		{
			Log.e(DbHelper.class.getName(), "count", e);
		}
		finally
		{
			close();
		}

		return null;
	}
	
	
	/**
	 * Looks the row up by primary key. Returns null when no row has that id or on failure.
	 */
	public T query(Class<T> p_class, V p_key) 
	{
		try 
		{
			Dao<T, V> dao = dbHelper.getDao(p_class);
			
			return dao.queryForId(p_key);
		} 
		catch (SQLException e) 
		{
			Log.e(DbHelper.class.getName(), "query", e);
		}
		finally
		{
			close();
		}

		return null;
	}
	
	
	
}
