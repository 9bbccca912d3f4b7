/*
 * Wraps a private clone of a BusinessEntity together with an IDataAccessor and keeps two flags:
 * isNew for an entity not yet stored and isDirty for a stored entity whose data was replaced.
 * newInstance marks a wrapper as new, so save inserts it, reloads the row by its id and clears the
 * flags. The static read and query methods wrap each loaded row with both flags false, so save on
 * them updates only after resetData. After a write that changed at least one row, and only while
 * the accessor's logging flag is off, a SyncInvocation is posted on the Bus; the save and delete
 * variants differ only in the integer code they pass (6, 9 or 11). delete and deleteWithoutSync
 * null the wrapped data, after which the getters throw IllegalStateException.
 */
package nari.mip.util.sync;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

import com.j256.ormlite.field.DatabaseField;

import nari.mip.core.exception.MobileRuntimeException;
import nari.mip.core.util.GuidUtil;
import nari.mip.core.util.StringUtil;
import nari.mip.util.bus.Bus;
import nari.mip.util.bus.SyncInvocation;
import nari.mip.util.exception.BaseException;
import nari.mip.util.exception.ErrorHandler;
import nari.mip.util.orm.db.IDataAccessor;
import nari.mip.util.orm.model.BusinessEntity;
import nari.mip.util.orm.model.DataOperationType;

/**
 * This class used to encapsulate the business data object for the synchronization. <br>
 *
 * <blockquote>
 * <p>
 * <pre>
 * <code>
 * {@code
 *
 * BusinessEntity biz = new BusinessEntity();
 *
 * MobileEntity bean = MobileEntity.newInstance(biz, dataAccessor);
 * bean.save();
 *
 * }
 * </code>
 * </pre>
 *
 * </blockquote>
 *
 * @see BusinessEntity
 *
 */
public final class MobileEntity
{

    /**
     * 业务数据 <br>
     */
    private BusinessEntity data;

    /**
     * 数据访问器 <br>
     */
    private IDataAccessor dataAccessor;

    /**
     * 实体状态.<br>
     * 该变量表示业务实体是否发生变化。<br>
     */
    private boolean isDirty = false;

    /**
     * 实例状态.<br>
     * 该变量表示该业务实体是否在存储中存在。<br>
     */
    private boolean isNew = false;

    /**
     * 构造函数
     * 
     * @param p_data 业务实体
     * @param p_dataAccessor 数据库句柄
     */
    private MobileEntity(final BusinessEntity p_data, final IDataAccessor p_dataAccessor)
    {
        // The wrapper keeps its own clone, so it and the caller's object are separate instances;
        // both flags stay false here, which is why rows wrapped by the read methods count as
        // stored and unchanged.
        this.data = p_data.clone();
        this.dataAccessor = p_dataAccessor;
    }

    /**
     * 无参数的构造函数 <br>
     */
    private MobileEntity()
    {
    }

    /**
     * 获取数据.<br>
     * 
     * @param p_entityClass
     * @param <T>
     * @return
     */
    public <T> T getData(final Class<T> p_entityClass)
    {
        // The class argument is not consulted; the cast to T is unchecked, so a wrong T shows up
        // as a ClassCastException where the caller uses the result.
        return (T) this.data.clone();
    }

    /**
     * 获取数据. <br>
     * 
     * @return
     */
    public BusinessEntity getData()
    {
        // A clone is handed out, so edits to it reach the wrapper only when they are passed back
        // through resetData.
        return this.data.clone();
    }

    /**
     * 重置并获取数据.<br>
     * 
     * @param p_data
     * @param <T>
     * @return
     */
    public synchronized <T> T resetData(final T p_data)
    {
        // A non-BusinessEntity argument fails the cast with ClassCastException; setting isDirty
        // makes the next save on a stored entity run an update, and the argument itself is
        // returned rather than the stored copy.
        this.data = ((BusinessEntity) p_data).clone(); // 重置数据副本
        this.isDirty = true; // 设置标志位
        return p_data;
    }

    /**
     * 获取业务类服务名称.<br>
     * 
     * @return
     */
    public String getService()
    {
        // Each public getter applies the same guard, so any of them throws after delete has nulled
        // the data.
        if (!this.isInitialized())
        {
            throw new IllegalStateException("MobileBean 未初始化!");
        }

        // The value is trimmed of surrounding whitespace before it is returned.
        return this.data.getService().trim();
    }

    /**
     * 获取业务类表名称.<br>
     * 
     * @return
     */
    public String getTableName()
    {
        if (!this.isInitialized())
        {
            throw new IllegalStateException("MobileBean 未初始化!");
        }

        // The same trimmed table name is what the isBooted(MobileEntity) overload checks for.
        return this.data.getTableName().trim();
    }

    /**
     * 获取数据访问器对象.<br>
     * 
     * @return
     */
    public IDataAccessor getDataAccessor()
    {
        if (!this.isInitialized())
        {
            throw new IllegalStateException("MobileBean 未初始化!");
        }

        // isBooted(MobileEntity) reaches the accessor through this guarded getter, so it throws on
        // an uninitialized wrapper.
        return this.dataAccessor;
    }

    /**
     * 获取插件名称.<br>
     * 
     * @return
     */
    public String getPlugin()
    {
        if (!this.isInitialized())
        {
            throw new IllegalStateException("MobileBean 未初始化!");
        }

        // Trimmed like the service and table names.
        return this.data.getPlugin().trim();
    }

    /**
     * 获取实例主键.<br>
     * 
     * @return
     */
    public Serializable getId()
    {
        if (!this.isInitialized())
        {
            throw new IllegalStateException("MobileBean 未初始化!");
        }

        // Delegates to the private overload, which asks the wrapped entity itself for its id.
        return this.getId(this.data);
    }

    /**
     * 获取指定实体的主键.<br>
     * 
     * @param p_entity
     * @return
     * @throws IllegalStateException
     */
    private final Serializable getId(final BusinessEntity p_entity)
    {
        // The guard checks this wrapper's state, not whether p_entity is null.
        if (!this.isInitialized())
        {
            throw new IllegalStateException("MobileBean 未初始化!");
        }
        else
        {
            // The key comes from the entity's own entityId, which the save paths pass to every
            // SyncInvocation.
            return p_entity.entityId();
        }
    }

    /**
     * 判断实例是否初始化.<br>
     * 
     * @return
     */
    public boolean isInitialized()
    {
        // Both references must be present; a wrapper made by the no-argument constructor, or one
        // left by delete, reports false.
        if (this.data == null || this.dataAccessor == null)
        {
            return false;
        }

        return true;
    }

    /**
     * 写入数据到数据库中.<br>
     */
    public synchronized void save()
    {
        // Passing false means an entity with an empty id is inserted without a generated GUID.
        this.save(false);
    }

    /**
     * 写入数据到数据库中.<br>
     */
    public synchronized void save(boolean isNewID) throws SyncException
    {
        // 判断实体状态
        if (this.isNew)
        {
            // The logging flag is read before the insert; when it is on, no SyncInvocation is
            // posted for this insert.
            boolean isLog = this.dataAccessor.isLoggingEnable();

            // Exceptions from insert and from the reload below lie outside the try block, so they
            // reach the caller unwrapped rather than as SyncException.
            Object newId = this.insert(isNewID);

            // The in-memory copy is replaced by what the store returns for the new id; isNew must
            // be cleared before refresh runs, because refresh throws IllegalStateException while
            // isNew is true.
            this.data = this.dataAccessor.queryForId(this.data.getClass(), newId);

            // 重置标志位
            this.isNew = false;

            // 刷新数据.
            this.refresh();

            // With logging off, the insert is announced on the Bus.
            if (!isLog)
            {
                try
                {
                    // A null here means the reload under the new id found no row, and nothing is
                    // posted.
                    if (this.data != null)
                    {
                        // The invocation names its handler class and carries code 6, the reloaded
                        // entity, its id, INSERT and the accessor's data source.
                        SyncInvocation syncInvocation = new SyncInvocation(
                                "nari.mip.util.bus.invocation.SyncInvocationHandler",
                                6, this.data,
                                this.getId(), DataOperationType.INSERT, this.dataAccessor
                                        .getDataSource());
                        // By the time a Bus failure is wrapped below, the insert has already run;
                        // the failure is reported to ErrorHandler and rethrown.
                        Bus.getInstance().invokeService(syncInvocation);

                    }

                } catch (Exception e)
                {
                    BaseException sys = new BaseException(getClass().getName(),
                            "save://Create", new Object[] { "Exception=" + e.toString(),
                                    "Message=" + e.getMessage() });
                    ErrorHandler.getInstance().handle(sys);
                    throw new SyncException(sys);
                }
            }
        }
        else
        {
            // 判断实体是否发生变化.
            if (this.isDirty)
            {
                // Reached only for a stored entity changed through resetData; a stored, unchanged
                // entity makes save a no-op.
                try
                {
                    boolean isLog = this.dataAccessor.isLoggingEnable();
                    // The flags are cleared as soon as the update returns, before the Bus call, so
                    // a failed post still leaves the entity clean and a second save will not
                    // update again.
                    int result = this.dataAccessor.update(this.data);
                    // 重置标志位
                    this.clearMetaData();

                    // The update is announced only when at least one row changed; a result of 0
                    // posts nothing.
                    if (!isLog && result > 0)
                    {
                        SyncInvocation syncInvocation = new SyncInvocation(
                                "nari.mip.util.bus.invocation.SyncInvocationHandler",
                                6, this.data,
                                this.getId(), DataOperationType.UPDATE, this.dataAccessor
                                        .getDataSource());
                        Bus.getInstance().invokeService(syncInvocation);
                    }

                } catch (Exception e)
                {
                    // Unlike the insert path, failures of the update call itself are inside this
                    // try and are also wrapped as SyncException.
                    BaseException sys = new BaseException(getClass().getName(), "save://Update",
                            new Object[] { "Exception=" + e.toString(), "Message=" + e.getMessage() });
                    ErrorHandler.getInstance().handle(sys);
                    throw new SyncException(sys);
                }
            }
            else
            {
                // 无操作.
            }
        }
    }

    /**
     * Returns the key the accessor reads back from the entity after the insert, which the save
     * methods use to reload the row.
     */
    private final Object insert(boolean isNewID)
    {
        // Throws IllegalStateException if the wrapper is uninitialized.
        Serializable id = this.getId();

        // A GUID is generated only when the id is empty and the caller asked for one; with isNewID
        // false, the entity is inserted with whatever id it has.
        if (StringUtil.isNullOrEmpty(id) && isNewID)
        {
            id = GuidUtil.newGuid();
            // 新主键写入实体的主键字段.
            for (Field field : this.data.getClass().getDeclaredFields())
            {
                // getDeclaredFields lists only fields declared on the runtime class itself, so an
                // id field inherited from a superclass is not written; any field marked id=true
                // receives the same GUID.
                if (field.isAnnotationPresent(DatabaseField.class) && field.getAnnotation(DatabaseField.class).id())
                {
                    try
                    {
                        // setAccessible lets reflection write fields that are not public.
                        field.setAccessible(true);
                        field.set(this.data, id);
                    }
                    catch (IllegalAccessException e)
                    {
                        // Reflection failures are rethrown unchecked, so save reports them without
                        // a declared exception.
                        throw new MobileRuntimeException(e);
                    }
                }
            }
        }

        // The insert result is not inspected; the id is read back from the entity afterwards.
        this.dataAccessor.insert(this.data);

        // Insert返回的ID
        Object newId = this.dataAccessor.extractId(this.data);

        return newId;
    }

    /**
     * 写入数据到数据库中.<br>
     */
    public synchronized void saveWithoutSync() throws SyncException
    {
        // Same steps as save(), with code 9 on the posted invocation; bulkSave saves each of its
        // entities through this method.
        this.saveWithoutSync(false);
    }

    /**
     * 写入数据到数据库中.<br>
     * 
     * @param isNewID
     * @throws SyncException
     */
    public synchronized void saveWithoutSync(boolean isNewID) throws SyncException
    {
        // 判断实体状态
        if (this.isNew)
        {
            boolean isLog = this.dataAccessor.isLoggingEnable();

            // The insert, reload and flag reset follow the same order as in save(boolean), for the
            // same reasons.
            Object newId = this.insert(isNewID);

            this.data = this.dataAccessor.queryForId(this.data.getClass(), newId);

            // 重置标志位
            this.isNew = false;

            // 刷新数据.
            this.refresh();

            if (!isLog)
            {
                try
                {
                    if (this.data != null)
                    {
                        // Code 9 is the only difference from the insert post in save(boolean).
                        SyncInvocation syncInvocation = new SyncInvocation(
                                "nari.mip.util.bus.invocation.SyncInvocationHandler",
                                9, this.data,
                                this.getId(), DataOperationType.INSERT, this.dataAccessor
                                        .getDataSource());
                        Bus.getInstance().invokeService(syncInvocation);
                    }

                } catch (Exception e)
                {
                    BaseException sys = new BaseException(getClass().getName(),
                            "save://Create", new Object[] { "Exception=" + e.toString(),
                                    "Message=" + e.getMessage() });
                    ErrorHandler.getInstance().handle(sys);
                    throw new SyncException(sys);
                }
            }
        }
        else
        {
            // 判断实体是否发生变化.
            if (this.isDirty)
            {
                try
                {
                    boolean isLog = this.dataAccessor.isLoggingEnable();
                    // As in save(boolean), the flags are cleared before the Bus call, and only an
                    // update that changed rows is posted.
                    int result = this.dataAccessor.update(this.data);
                    // 重置标志位
                    this.clearMetaData();

                    if (!isLog && result > 0)
                    {
                        // Code 9 again distinguishes this update post from the one in
                        // save(boolean).
                        SyncInvocation syncInvocation = new SyncInvocation(
                                "nari.mip.util.bus.invocation.SyncInvocationHandler",
                                9, this.data,
                                this.getId(), DataOperationType.UPDATE, this.dataAccessor
                                        .getDataSource());
                        Bus.getInstance().invokeService(syncInvocation);
                    }

                } catch (Exception e)
                {
                    BaseException sys = new BaseException(getClass().getName(), "save://Update",
                            new Object[] { "Exception=" + e.toString(), "Message=" + e.getMessage() });
                    ErrorHandler.getInstance().handle(sys);
                    throw new SyncException(sys);
                }
            }
            else
            {
                // 无操作.
            }
        }
    }

    /**
     * 同步保存.<br>
     * 
     * @throws SyncException
     */
    public synchronized void synchronousSave() throws SyncException
    {
        // Delegates with isNewID false, so no GUID is generated.
        this.synchronousSave(false);
    }

    /**
     * 同步保存.<br>
     * 
     * @param isNewID
     * @throws SyncException
     */
    public synchronized void synchronousSave(boolean isNewID) throws SyncException
    {
        // 判断实体状态
        if (this.isNew)
        {
            boolean isLog = this.dataAccessor.isLoggingEnable();

            // Same insert, reload and refresh order as the other save variants.
            Object newId = this.insert(isNewID);

            this.data = this.dataAccessor.queryForId(this.data.getClass(), newId);

            // 重置标志位
            this.isNew = false;

            // 刷新数据.
            this.refresh();

            if (!isLog)
            {
                try
                {
                    if (this.data != null)
                    {
                        // This variant posts code 11 for inserts.
                        SyncInvocation syncInvocation = new SyncInvocation(
                                "nari.mip.util.bus.invocation.SyncInvocationHandler",
                                11, this.data,
                                this.getId(), DataOperationType.INSERT, this.dataAccessor
                                        .getDataSource());
                        Bus.getInstance().invokeService(syncInvocation);
                    }

                } catch (Exception e)
                {
                    BaseException sys = new BaseException(getClass().getName(),
                            "save://Create", new Object[] { "Exception=" + e.toString(),
                                    "Message=" + e.getMessage() });
                    ErrorHandler.getInstance().handle(sys);
                    throw new SyncException(sys);
                }
            }
        }
        else
        {
            // 判断实体是否发生变化.
            if (this.isDirty)
            {
                try
                {
                    boolean isLog = this.dataAccessor.isLoggingEnable();
                    int result = this.dataAccessor.update(this.data);
                    // 重置标志位
                    this.clearMetaData();

                    if (!isLog && result > 0)
                    {
                        // And code 11 for updates; the rest matches save(boolean).
                        SyncInvocation syncInvocation = new SyncInvocation(
                                "nari.mip.util.bus.invocation.SyncInvocationHandler",
                                11, this.data,
                                this.getId(), DataOperationType.UPDATE, this.dataAccessor
                                        .getDataSource());
                        Bus.getInstance().invokeService(syncInvocation);
                    }

                } catch (Exception e)
                {
                    BaseException sys = new BaseException(getClass().getName(),
                            "save://Update",
                            new Object[] { "Exception=" + e.toString(), "Message=" + e.getMessage() });
                    ErrorHandler.getInstance().handle(sys);
                    throw new SyncException(sys);
                }
            }
            else
            {
                // 无操作.
            }
        }
    }

    /**
     * 从数据库中删除该实体.
     * 
     * @throws SyncException
     */
    public synchronized void delete() throws SyncException
    {
        // This check sits before the try, so an unsaved entity throws without reaching the finally
        // block and keeps its data.
        if (this.isNew)
        {
            throw new IllegalStateException("实体未保存，不能删除。");
        }
        try
        {
            // As in the save paths, logging being on suppresses the DELETE post.
            boolean isLog = this.dataAccessor.isLoggingEnable();

            // The id is read before the row is removed and passed to the invocation directly,
            // rather than looked up through getId afterwards.
            Serializable id = this.getId();

            // 删除指定的实例.
            int result = this.dataAccessor.delete(this.data);
            
            // Only a delete that removed at least one row is posted, with code 6.
            if (!isLog && result > 0)
            {
                SyncInvocation syncInvocation = new SyncInvocation(
                        "nari.mip.util.bus.invocation.SyncInvocationHandler",
                        6, this.data, id,
                        DataOperationType.DELETE, this.dataAccessor.getDataSource());
                Bus.getInstance().invokeService(syncInvocation);
            }
        } catch (Exception e)
        {
            BaseException sys = new BaseException(getClass().getName(), "delete",
                    new Object[] { "Exception=" + e.toString(), "Message=" + e.getMessage() });
            ErrorHandler.getInstance().handle(sys);
            throw new SyncException(sys);
        }
        finally
        {
            // Runs on success and on failure alike, so after any attempted delete the data is
            // null, isInitialized reports false and the getters throw.
            this.clearAll();
        }
    }

    /**
     * 从数据库中删除该实体.
     * 
     * @throws SyncException
     */
    public synchronized void deleteWithoutSync() throws SyncException
    {
        // Same guard as delete: an unsaved entity throws before the try block.
        if (this.isNew)
        {
            throw new IllegalStateException("实体未保存，不能删除。");
        }
        try
        {
            Serializable id = this.getId();

            boolean isLog = this.dataAccessor.isLoggingEnable();
            // 删除指定的实例.
            int result = this.dataAccessor.delete(this.data);
            if (!isLog && result > 0)
            {
                // Code 9 is the only difference from delete().
                SyncInvocation syncInvocation = new SyncInvocation(
                        "nari.mip.util.bus.invocation.SyncInvocationHandler",
                        9, this.data, id,
                        DataOperationType.DELETE, this.dataAccessor.getDataSource());
                Bus.getInstance().invokeService(syncInvocation);
            }
        } catch (Exception e)
        {
            BaseException sys = new BaseException(getClass().getName(), "delete",
                    new Object[] { "Exception=" + e.toString(), "Message=" + e.getMessage() });
            ErrorHandler.getInstance().handle(sys);
            throw new SyncException(sys);
        }
        finally
        {
            // As in delete(), the data is nulled whether or not the delete succeeded.
            this.clearAll();
        }
    }

    /**
     * 刷新数据
     */
    public synchronized void refresh()
    {
        // 判断实体是否有效
        if (this.isNew)
        {
            // An entity that was never stored cannot be reloaded; otherwise the data is replaced
            // by the row stored under the current id, which discards edits made through resetData,
            // and both flags are cleared.
            throw new IllegalStateException("实体未保存，不能刷新。");
        }

        // 获取数据
        this.data = this.dataAccessor.queryForId(this.data.getClass(), this.getId());

        // 重置标志位
        this.clearMetaData();
    }

    /**
     * 判断指定的表名在数据库中是否存在。<br>
     * 
     * @param p_tableName 表名称
     * @param p_dataAccessor 数据访问器
     * @return true表示表存在，false表示否。
     */
    public static boolean isBooted(final String p_tableName, final IDataAccessor p_dataAccessor)
    {
        // A plain table-existence check; every read and query method calls this first and returns
        // null when the table is missing.
        return p_dataAccessor.doesTableExist(p_tableName);
    }

    /**
     * 判断指定的表名在数据库中是否存在。<br>
     * 
     * @param p_mobileEntity MobileEntity子类.
     * @return true表示表存在，false表示否。
     */
    public static boolean isBooted(final MobileEntity p_mobileEntity)
    {
        // Both getters throw IllegalStateException for an uninitialized wrapper, for example one
        // left by delete.
        IDataAccessor dataAccessor = p_mobileEntity.getDataAccessor();
        String tableName = p_mobileEntity.getTableName();
        return dataAccessor.doesTableExist(tableName);
    }

    /**
     * 读取所有.<br>
     * 
     * @param p_class
     * @param p_dataAccessor
     * @return
     */
    public static MobileEntity[] readAll(final Class<BusinessEntity> p_class, //
            final IDataAccessor p_dataAccessor)
    {
        // Returns null, not an empty array, when the table is missing or holds no rows.
        List<BusinessEntity> data = null;
        MobileEntity[] all = null;

        // 判断在客户端数据库中是否存在相应的表.
        if (!MobileEntity.isBooted(BusinessEntity.getTableName(p_class), p_dataAccessor))
        {
            // 表不存在，客户端没有相应的数据.
            return all;
        }

        data = p_dataAccessor.queryForAll(p_class);

        if (data == null || data.isEmpty())
        {
            return all;
        }

        int size = data.size();
        // The array matches the list's size, and each element wraps a clone of one row with both
        // flags false.
        all = new MobileEntity[size];

        int i = 0;

        for (BusinessEntity curr : data)
        {
            all[i] = new MobileEntity(curr, p_dataAccessor);

            i++;
        }

        return all;
    }

    /**
     * 根据ID读取实例.<br>
     * 
     * @param p_class
     * @param id
     * @param p_dataAccessor
     * @return
     */
    public static MobileEntity readById(final Class<BusinessEntity> p_class, final String id, //
            final IDataAccessor p_dataAccessor)
    {
        // Returns null when the table is missing or no row has this id.
        BusinessEntity data = null;
        MobileEntity bean = null;

        // 判断在客户端数据库中是否存在相应的表.
        if (!MobileEntity.isBooted(BusinessEntity.getTableName(p_class), p_dataAccessor))
        {
            // 表不存在，客户端没有相应的数据.
            return bean;
        }

        data = p_dataAccessor.queryForId(p_class, id);

        if (data != null)
        {
            // A wrapper is built only when a row was found.
            bean = new MobileEntity(data, p_dataAccessor);
        }

        return bean;
    }

    /**
     * 构造一个新的实例，该实例在存储中是不存在的。<br>
     * 
     * 
     * @return
     */
    public static MobileEntity newInstance(final BusinessEntity p_entity, final IDataAccessor p_dataAccessor)
    {
        // newInstance is the only place that sets isNew, so only wrappers made here are inserted
        // by save; the others are updated.
        MobileEntity newInstance = new MobileEntity(p_entity, p_dataAccessor);
        newInstance.isNew = true;

        return newInstance;
    }

    /**
     * 批量保存集合中的MobileEntity对象.
     * 
     * @param p_entities
     * @throws SyncException
     */
    public static void bulkSave(final List<MobileEntity> p_entities) throws SyncException
    {
        // A null list does nothing, but an empty list still posts the code 10 invocation.
        if (p_entities == null)
        {
            return;
        }

        // Each entity posts its own code 9 invocation; the first one that throws stops the loop,
        // leaves the rest unsaved and skips the code 10 post.
        for (MobileEntity bean : p_entities)
        {
            bean.saveWithoutSync();
        }

        try
        {
            // One invocation with code 10 and no entity, data source or id is posted after all
            // saves succeed.
            SyncInvocation syncInvocation = new SyncInvocation(
                    "nari.mip.util.bus.invocation.SyncInvocationHandler",
                    10);
            Bus.getInstance().invokeService(syncInvocation);
        } catch (Exception e)
        {
            BaseException sys = new BaseException(MobileEntity.class.getName(), "bulkSave",
                    new Object[] { "Exception=" + e.toString(), "Message=" + e.getMessage() });
            ErrorHandler.getInstance().handle(sys);
            throw new SyncException(sys);
        }
    }

    /**
     * 根据给定的属性字段查询相关的实例.<br>
     * 
     * @param p_class
     * @param p_criteria
     * @param p_dataAccessor
     * @return
     */
    public static MobileEntity[] queryByEqualsAll(final Class<? extends BusinessEntity> p_class, //
            final CriteriaAttribute p_criteria, final IDataAccessor p_dataAccessor)
    {
        // A null class and null or empty criteria are rejected before the database is touched.
        if (p_class == null)
        {
            throw new IllegalArgumentException("Class 参数不能为空。");
        }

        if (p_criteria == null || p_criteria.isEmpty())
        {
            throw new IllegalArgumentException("查询条件不能为空。");
        }

        MobileEntity[] beans = null;

        // 判断在客户端数据库中是否存在相应的表.
        if (!MobileEntity.isBooted(BusinessEntity.getTableName(p_class), p_dataAccessor))
        {
            // 表不存在，客户端没有相应的数据.
            return beans;
        }

        // The criteria's attributes are handed to the accessor as field/value conditions, so a row
        // must match every one of them.
        List<? extends BusinessEntity> result = p_dataAccessor
                .queryForFieldValues(p_class, p_criteria.getAttribute());

        // No matches yields null, not an empty array.
        if (result != null && result.size() > 0)
        {
            int resultSize = result.size();
            beans = new MobileEntity[resultSize];

            int i = 0;
            for (BusinessEntity curr : result)
            {
                // Each match is wrapped as a stored, unchanged entity.
                beans[i] = new MobileEntity(curr, p_dataAccessor);

                i++;
            }

            return beans;
        }

        return beans;
    }

    /**
     * 根据实体类型查询所有的实例.<br>
     * 
     * @param p_class
     * @param p_dataAccessor
     * @return
     */
    public static MobileEntity[] queryForAll(final Class<? extends BusinessEntity> p_class, //
            final IDataAccessor p_dataAccessor)
    {
        // As in every query method, only the class is null-checked; the accessor and the other
        // arguments are passed on as given.
        if (p_class == null)
        {
            throw new IllegalArgumentException("Class 参数不能为空。");
        }

        MobileEntity[] beans = null;

        // 判断在客户端数据库中是否存在相应的表.
        if (!MobileEntity.isBooted(BusinessEntity.getTableName(p_class), p_dataAccessor))
        {
            // 表不存在，客户端没有相应的数据.
            return beans;
        }

        // The same query as readAll, but typed for subclasses of BusinessEntity.
        List<? extends BusinessEntity> result = p_dataAccessor.queryForAll(p_class);

        // A null or empty result yields null, not an empty array.
        if (result != null && result.size() > 0)
        {
            int resultSize = result.size();
            beans = new MobileEntity[resultSize];

            int i = 0;
            for (BusinessEntity curr : result)
            {
                beans[i] = new MobileEntity(curr, p_dataAccessor);

                i++;
            }

            return beans;
        }

        return beans;
    }

    /**
     * 根据实体类型查询某一页面的实例.<br>
     * 
     * @param p_class
     * @param p_pageStart
     * @param p_pageSize
     * @param p_dataAccessor
     * @return
     */
    public static MobileEntity[] queryForPaging(final Class<? extends BusinessEntity> p_class, //
            final long p_pageStart, final long p_pageSize, final IDataAccessor p_dataAccessor)
    {
        // Only the class is validated; the page start and size go straight to the accessor without
        // a range check.
        if (p_class == null)
        {
            throw new IllegalArgumentException("Class 参数不能为空。");
        }

        MobileEntity[] beans = null;

        // 判断在客户端数据库中是否存在相应的表.
        if (!MobileEntity.isBooted(BusinessEntity.getTableName(p_class), p_dataAccessor))
        {
            // 表不存在，客户端没有相应的数据.
            return beans;
        }

        // The accessor's queryForPaging interprets p_pageStart and p_pageSize.
        List<? extends BusinessEntity> result = p_dataAccessor.queryForPaging(p_class, p_pageStart,
                p_pageSize);

        // An empty page yields null.
        if (result != null && result.size() > 0)
        {
            int resultSize = result.size();
            beans = new MobileEntity[resultSize];

            int i = 0;
            for (BusinessEntity curr : result)
            {
                beans[i] = new MobileEntity(curr, p_dataAccessor);

                i++;
            }

            return beans;
        }

        return beans;
    }

    /**
     * 根据实体类型查询限定数量的实例.<br>
     * 
     * @param p_class
     * @param p_limitCount 限制数量
     * @param p_dataAccessor 数据访问器.
     * @return
     */
    public static MobileEntity[] queryForLimitCount(final Class<? extends BusinessEntity> p_class, final long p_limitCount, //
            final IDataAccessor p_dataAccessor)
    {
        // Same validation as the other query methods; the limit is not range-checked.
        if (p_class == null)
        {
            throw new IllegalArgumentException("Class 参数不能为空。");
        }

        MobileEntity[] beans = null;

        // 判断在客户端数据库中是否存在相应的表.
        if (!MobileEntity.isBooted(BusinessEntity.getTableName(p_class), p_dataAccessor))
        {
            // 表不存在，客户端没有相应的数据.
            return beans;
        }

        // The limit is passed to the two-argument queryForAll overload.
        List<? extends BusinessEntity> result = p_dataAccessor.queryForAll(p_class, p_limitCount);

        // No rows yields null.
        if (result != null && result.size() > 0)
        {
            int resultSize = result.size();
            beans = new MobileEntity[resultSize];

            int i = 0;
            for (BusinessEntity curr : result)
            {
                beans[i] = new MobileEntity(curr, p_dataAccessor);

                i++;
            }

            return beans;
        }

        return beans;
    }

    /**
     * 根据实体类型按某一字段排序.<br>
     * 
     * @param p_class
     * @param p_columnName
     * @param p_isAsc
     * @param p_dataAccessor
     * @return
     */
    public static MobileEntity[] queryForAllByOrder(final Class<? extends BusinessEntity> p_class, //
            final String p_columnName, final boolean p_isAsc, final IDataAccessor p_dataAccessor)
    {
        // The column name is not validated here.
        if (p_class == null)
        {
            throw new IllegalArgumentException("Class 参数不能为空。");
        }

        MobileEntity[] beans = null;

        // 判断在客户端数据库中是否存在相应的表.
        if (!MobileEntity.isBooted(BusinessEntity.getTableName(p_class), p_dataAccessor))
        {
            // 表不存在，客户端没有相应的数据.
            return beans;
        }

        // The column and direction go to the three-argument queryForAll overload; p_isAsc selects
        // the sort direction.
        List<? extends BusinessEntity> result = p_dataAccessor.queryForAll(p_class, p_columnName, p_isAsc);

        // As elsewhere, an empty result yields null.
        if (result != null && result.size() > 0)
        {
            int resultSize = result.size();
            beans = new MobileEntity[resultSize];

            int i = 0;
            for (BusinessEntity curr : result)
            {
                beans[i] = new MobileEntity(curr, p_dataAccessor);

                i++;
            }

            return beans;
        }

        return beans;
    }

    /**
     * 根据相等条件查询满足条件的实例.<br>
     * 
     * @param p_class
     * @param p_fieldName
     * @param p_value
     * @param p_dataAccessor
     * @return
     */
    public static MobileEntity[] queryForEq(final Class<? extends BusinessEntity> p_class, //
            final String p_fieldName, final Object p_value, final IDataAccessor p_dataAccessor)
    {
        // The field name and value are not checked; a null value is passed on as given.
        if (p_class == null)
        {
            throw new IllegalArgumentException("Class 参数不能为空。");
        }

        MobileEntity[] beans = null;

        // 判断在客户端数据库中是否存在相应的表.
        if (!MobileEntity.isBooted(BusinessEntity.getTableName(p_class), p_dataAccessor))
        {
            // 表不存在，客户端没有相应的数据.
            return beans;
        }

        // Matching on the single field is left to the accessor's queryForEq.
        List<? extends BusinessEntity> result = p_dataAccessor.queryForEq(p_class, p_fieldName, p_value);

        // No matches yields null.
        if (result != null && result.size() > 0)
        {
            int resultSize = result.size();
            beans = new MobileEntity[resultSize];

            int i = 0;
            for (BusinessEntity curr : result)
            {
                beans[i] = new MobileEntity(curr, p_dataAccessor);

                i++;
            }

            return beans;
        }

        return beans;
    }

    /**
     * 清除数据及状态标志位.<br>
     */
    private synchronized void clearAll()
    {
        // Nulling the data makes isInitialized false while the accessor stays set, so delete
        // leaves an object whose getters throw.
        this.data = null;
        this.isDirty = false;
        this.isNew = false;
    }

    /**
     * 清除状态标志位.<br>
     */
    private synchronized void clearMetaData()
    {
        // Unlike clearAll, this keeps the data and only resets the flags, which is what save and
        // refresh need.
        this.isDirty = false;
        this.isNew = false;
    }

    /**
     * 写入数据到数据库中.<br>
     */
    @Deprecated
    public synchronized void perfSave()
    {
        // Unlike the save methods, this checks initialization first.
        if (!this.isInitialized())
        {
            throw new IllegalStateException("MobileBean 未初始化!");
        }
        // 判断在数据库中是否存在相应的表.
        if (!this.dataAccessor.doesTableExist(this.getTableName()))
        {
            // 如果表不存在，则获取相应的数据结构，并创建相应的数据表.
            this.dataAccessor.creatDataTable(this.data.getClass());
        }

        // A plain insert: no GUID generation, no reload, no refresh and no Bus post, and isNew is
        // not checked, so a stored entity is inserted again.
        int result = this.dataAccessor.insert(this.data);

        // isNew is cleared only when the insert reports more than 0 rows; isDirty is left
        // unchanged.
        if (result > 0)
        {
            this.isNew = false;
        }

    }
}
