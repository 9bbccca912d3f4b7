/*
 * Abstract serializable base for ORMLite-mapped entities. Its metadata is read at run time from
 * annotations on the concrete class: the table name from DatabaseTable, the key column and key
 * value from the DatabaseField marked id, and the service and plugin from ServiceInfo.
 * newSyncRequest combines that metadata with the key, the current user and, for saves, the JSON
 * form of the entity. clone makes a deep copy by round-tripping the object through Java
 * serialization.
 */
package nari.mip.util.orm.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;

import nari.mip.core.exception.MobileRuntimeException;
import nari.mip.core.util.JsonUtil;
import nari.mip.util.biz.BusinessRuntimeException;
import nari.mip.util.rpc.SyncRequest;
import nari.mip.util.sync.ServiceInfo;
import nari.mip.util.sync.SyncService;

public abstract class BusinessEntity implements java.io.Serializable
{
	private static final long serialVersionUID = 5410909181889056526L;

	/**
	 * Returns the trimmed tableName of the concrete class's DatabaseTable annotation, or null when
	 * the class has none. Subclasses may override this.
	 */
	public String getTableName()
	{
		String tableName = null;
		
		DatabaseTable databaseTable = getClass().getAnnotation(DatabaseTable.class);
		if (databaseTable != null)
		{
			tableName = databaseTable.tableName().trim();
		}
		return tableName;
	}
	
	/**
	 * Static form of the same lookup for a class, with null for a null class. Because it reads
	 * only the annotation, a subclass override of the instance method does not affect it.
	 */
	public static String getTableName(Class<? extends BusinessEntity> p_class)
	{
		if (p_class == null)
		{
			return null;
		}
		
		String tableName = null;
		
		DatabaseTable databaseTable = p_class.getAnnotation(DatabaseTable.class);
		if (databaseTable != null)
		{
			tableName = databaseTable.tableName().trim();
		}
		return tableName;
	}

	
	/**
	 * Scans only the fields declared on the concrete class, so an id field inherited from a
	 * superclass is not found and the result is null. Returns the columnName attribute of the
	 * first field marked id.
	 */
	public String getKeyName()
	{
		String keyName = null;
		
		Field[] fields = getClass().getDeclaredFields();
		for (Field field : fields)
		{
			DatabaseField databaseField = field.getAnnotation(DatabaseField.class);
            if (databaseField != null && databaseField.id())
            {
            	keyName = databaseField.columnName();
            	break;
            }
		}
		
		return keyName;
	}
	
	public String toJSONString()
	{
		return JsonUtil.toJSONString(this);
	}
	
	/**
	 * The copy shares no mutable state with the original, but every object reachable from it must
	 * be Serializable. Otherwise the failure is wrapped in BusinessRuntimeException.
	 */
	@Override
	public BusinessEntity clone()
	{
		ByteArrayOutputStream byteOut = null;
		ObjectOutputStream out = null;
		
		try
		{
			byteOut = new ByteArrayOutputStream();
			out = new ObjectOutputStream(byteOut);
			out.writeObject(this);
			
			ByteArrayInputStream byteIn = new ByteArrayInputStream(byteOut.toByteArray());
			ObjectInputStream in = new ObjectInputStream(byteIn);
			
			return (BusinessEntity) in.readObject();
		}
		catch(Exception e)
		{
			throw new BusinessRuntimeException("BusinessEntity.clone()失败。", e);
		}
		finally
		{
			// Errors while closing the streams are ignored so that they cannot hide the returned
			// copy or the thrown exception.
			try
			{
				if (out != null)
				{
					out.close();
				}
				
				if (byteOut != null)
				{
					byteOut.close();
				}
			}
			catch(Exception e2)
			{
				
			}
		}
	}
	
	public String getService()
	{
		ServiceInfo si = getClass().getAnnotation(ServiceInfo.class);
    	
    	return si != null ? si.service() : null;
	}
	
	public String getPlugin()
	{
		ServiceInfo si = getClass().getAnnotation(ServiceInfo.class);
    	
    	return si != null ? si.plugin() : null;
	}
	
	public SyncRequest newSaveRequest()
	{
		return this.newSyncRequest("save");
	}
	
	public SyncRequest newDeleteRequest()
	{
		return this.newSyncRequest("delete");
	}
	
	/**
	 * Only the action "save", compared case-insensitively, attaches the entity's JSON as the
	 * value. Other actions, such as "delete", carry only the id and the metadata.
	 */
	public SyncRequest newSyncRequest(String p_action)
	{
		SyncRequest request = SyncRequest.newInstance();  
		request.setEntityID(this.entityId());
		request.setAction(p_action);
		request.setService(getService());
		request.setTableName(this.getTableName());
		request.setPlugin(getPlugin());
		request.setModifyUserName(SyncService.getCurrentUserName());
		
		if ("save".equalsIgnoreCase(p_action))
		{
			request.setValue(this.toJSONString());
		}
		
		return request;
	}

	/**
	 * Reads the value of the first declared field marked id, making it accessible if it is
	 * private, and returns null when there is none. A reflection failure, or an id that is not
	 * Serializable, is wrapped in MobileRuntimeException.
	 */
	public Serializable entityId() 
	{
		Field[] fields = getClass().getDeclaredFields();
		try 
		{
			for(Field field : fields)
			{
				if(field.isAnnotationPresent(DatabaseField.class) && field.getAnnotation(DatabaseField.class).id())
				{
					field.setAccessible(true);
					return (Serializable) field.get(this);
				}
			}
		} 
		catch (Exception e) 
		{
			throw new MobileRuntimeException(e);
		}
		return null;
	}
}
