package nari.mip.util.rpc;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import nari.mip.core.HttpStatusCodeInterpreter;
import nari.mip.core.exception.MobileRuntimeException;
import nari.mip.core.util.StringUtil;
import nari.mip.util.orm.model.BusinessEntity;
import nari.mip.util.sync.CriteriaAttribute;

/**
 * Fluent builder for a query on one entity class, plus static helpers that send save, delete and
 * query requests. Condition methods append SQL text to whereClause and add values to params in the
 * same order as their ? placeholders, so the two must stay in step.
 */
public class RpcRequestBuilder<T> {
	public static final String		OPT_IS_NULL			= " IS NULL ";
	public static final String		OPT_IS_NOT_NULL		= " IS NOT NULL ";

	private SyncRequest				request;
	private Class<T>				entityClass;
	private StringBuilder			whereClause			= null;
	private List<DataParameter>		params				= null;
	private CriteriaAttribute		orderClause;
	private List<String>			groupByClause;
	private String					havingClause;
	/** 用于分页。 */
	private int						limit				= 0;

	/**
	 * 为指定的实体类创建查询构建器。
	 * 
	 * @param p_entityClass
	 *            指定的实体类的类。
	 * @return 新的 RpcRequestBuilder 对象。
	 */
	public static <T> RpcRequestBuilder<T> newInstance(Class<T> p_entityClass) {
		if (p_entityClass == null)
			throw new IllegalArgumentException("entityClass 参数不能为空。");

		return new RpcRequestBuilder<T>(p_entityClass);
	}

	/**
	 * Binds the request to the entity's service and plugin once. The same request object is reused
	 * by every query() call until clear().
	 */
	public RpcRequestBuilder(Class<T> p_entityClass) {
		entityClass = p_entityClass;
		this.request = new SyncRequest((Class) entityClass);
	}

	/**
	 * 保存指定的实体，需要设置实体的属性才能保存数据。
	 * 
	 * @param p_entity
	 *            要保存的实体对。
	 * @return 保存请求的响应。
	 **/
	public static SyncResponse save(BusinessEntity p_entity)
			throws  URISyntaxException {
		if (p_entity == null)
			throw new IllegalArgumentException("entity 参数不能为空。");

		SyncRequest request = p_entity.newSaveRequest();
		return MobileService.invoke(request);
	}

	/**
	 * Null elements are skipped, so responses line up with the non-null entities, not with
	 * argument positions. Returns null when every element is null and nothing is sent.
	 */
	public static SyncResponse[] bulkSave(BusinessEntity... p_entity)
			throws  URISyntaxException {
		if (p_entity == null || p_entity.length == 0)
			throw new IllegalArgumentException("entity 参数不能为空。");
		List<SyncRequest> requests = new ArrayList<SyncRequest>();
		for (int i = 0; i < p_entity.length; i++) {
			if (p_entity[i] != null)
				requests.add(p_entity[i].newSaveRequest());
		}
		return requests.size() > 0 ? MobileService
				.bulkinvoke(requests.toArray(new SyncRequest[0]))
				: null;
	}

	/**
	 * Null elements are skipped as in bulkSave, and null is returned when nothing is sent.
	 */
	public static SyncResponse[] bulkDelete(BusinessEntity... p_entity)
			throws  URISyntaxException {

		if (p_entity == null || p_entity.length == 0)
			throw new IllegalArgumentException("entity 参数不能为空。");
		List<SyncRequest> requests = new ArrayList<SyncRequest>();
		for (int i = 0; i < p_entity.length; i++) {
			if (p_entity[i] != null) {
				SyncRequest request = p_entity[i].newDeleteRequest();
				requests.add(request);
			}
		}
		return requests.size() > 0 ? MobileService
				.bulkinvoke(requests.toArray(new SyncRequest[0]))
				: null;
	}

	/**
	 * Builds one delete request per non-null ID from a fresh instance, which needs an accessible
	 * no-argument constructor. A reflection failure is rethrown as MobileRuntimeException before
	 * anything is sent.
	 */
	public static SyncResponse[] bulkDelete(
			Class<? extends BusinessEntity> p_entityClass,
			Serializable... p_entityID) throws URISyntaxException {

		if (p_entityClass == null)
			throw new IllegalArgumentException("entityClass 参数不能为空。");
		if (p_entityID == null || p_entityID.length == 0)
			throw new IllegalArgumentException("entityID 参数不能为空。");
		List<SyncRequest> requests = new ArrayList<SyncRequest>();
		try {
			for (int i = 0; i < p_entityID.length; i++) {
				if (p_entityID[i] != null) {
					BusinessEntity entity = p_entityClass.newInstance();
					SyncRequest request = entity.newDeleteRequest();
					request.setEntityID(p_entityID[i]);
					requests.add(request);
				}
			}

		} catch (Exception e) {

			throw new MobileRuntimeException(e);
		}

		return requests.size() > 0 ? MobileService
				.bulkinvoke(requests.toArray(new SyncRequest[0]))
				: null;
	}

	/**
	 * 按实体标识删除指定实体类的实体。
	 * 
	 * @param p_entityClass
	 *            指定的实体类。
	 * @param p_entityID
	 *            要删除的实体标识。
	 * @return 删除请求的响应，如果没有发出请求则返回 null。
	 */
	public static SyncResponse delete(
			Class<? extends BusinessEntity> p_entityClass,
			Serializable p_entityID) throws URISyntaxException {

		// A single null ID becomes a one-element array holding null. bulkDelete skips it, so this
		// returns null without sending anything.
		SyncResponse[] responses = bulkDelete(p_entityClass, p_entityID);
		if (responses != null)
			return responses[0];
		return null;
	}

	/**
	 * 删除指定的实体，需要设置任意一个要用于删除的实体才能删除数据。
	 * 
	 * @param p_entity
	 *            要删除的实体对。
	 * @return 删除请求的响应。
	 */
	public static SyncResponse delete(BusinessEntity p_entity)
			throws  URISyntaxException {

		if (p_entity == null)
			throw new IllegalArgumentException("entity 参数不能为空。");

		SyncRequest request = p_entity.newDeleteRequest();
		return MobileService.invoke(request);
	}

	/**
	 * 启动指定的实体。
	 * 
	 * @param p_entityClass
	 *            指定的实体类。
	 */
	public static SyncResponse bootup(Class<? extends BusinessEntity> p_entityClass)
			throws  URISyntaxException {

		if (p_entityClass == null)
			throw new IllegalArgumentException("entityClass 参数不能为空。");
		// setAction turns ACTION_BOOTUP into getAll with the bootup flag set.
		SyncRequest request = new SyncRequest(p_entityClass,
				SyncRequest.ACTION_BOOTUP);
		return MobileService.invoke(request);
	}

	/**
	 * 查询指定的实体。
	 * 
	 * @param p_entityClass
	 *            指定的实体类。
	 * @param p_entityIDs
	 *            指定的一个或多个实体的标识。
	 * @return 查询到实体集合。
	 */
	public static <T extends BusinessEntity> List<T> query(
			Class<T> p_entityClass, Object... p_entityIDs) throws URISyntaxException {
		if (p_entityClass == null)
			throw new IllegalArgumentException("entityClass 参数不能为空。");

		return MobileService.queryEntity(p_entityClass, p_entityIDs);
	}

	/**
	 * 查询指定的实体。
	 * 
	 * @param p_entityClass
	 *            指定的实体类。
	 * @param p_entityID
	 *            指定的实体的标识。
	 * @return 查询到的第一个实体，没有则返回 null。
	 */
	public static <T extends BusinessEntity> T queryForFirst(
			Class<T> p_entityClass, Object p_entityID) throws URISyntaxException {
		if (p_entityClass == null)
			throw new IllegalArgumentException("entityClass 参数不能为空。");
		if (p_entityID == null)
			throw new IllegalArgumentException("entityID 参数不能为空。");

		List<T> entities = MobileService.queryEntity(p_entityClass, p_entityID);
		if (entities != null && !entities.isEmpty())
			return entities.get(0);

		return null;
	}

	/**
	 * 获取指定实体类的全部实体。
	 * 
	 * @param p_entityClass
	 *            指定的实体类。
	 * @return 请求的响应。
	 */
	public static SyncResponse getAll(Class<? extends BusinessEntity> p_entityClass) throws URISyntaxException {
		if (p_entityClass == null)
			throw new IllegalArgumentException("entityClass 参数不能为空。");

		SyncRequest request = new SyncRequest(p_entityClass,
				SyncRequest.ACTION_GET_ALL);
		return MobileService.invoke(request);

	}

	/**
	 * 获取指定实体类的全部实体列表。
	 * 
	 * @param p_entityClass
	 *            指定的实体类。
	 */
	public static List<BusinessEntity> getAllForEntity(
			Class<? extends BusinessEntity> p_entityClass) throws MobileRuntimeException, URISyntaxException {

		if (p_entityClass == null)
			throw new IllegalArgumentException("entityClass 参数不能为空。");
		SyncRequest request = new SyncRequest(p_entityClass,
				SyncRequest.ACTION_GET_ALL);
		SyncResponse response = MobileService.invoke(request);
		// On failure the status must be numeric text. A null or non-numeric status raises
		// NumberFormatException instead of MobileRuntimeException.
		if (response.isSuccessful()) {
			List<BusinessEntity> entities = response
					.getValueForList((Class<BusinessEntity>) p_entityClass);
			return entities;
		} else {
			throw new MobileRuntimeException(
					HttpStatusCodeInterpreter.getMessage(Integer.parseInt(response.getStatus())));
		}
	}

	/**
	 * 查询条件确定的实体集合。
	 * 
	 * @return 查询到的实体集合。
	 */
	public List<T> query() throws URISyntaxException {
		String value = toQueryString();


		// An empty query string selects getAll. Otherwise the JSON from toQueryString is sent as
		// the value of a query action.
		if (StringUtil.isNullOrEmpty(value))
			request.setAction(SyncRequest.ACTION_GET_ALL);
		else {
			// Action and value are written into the shared request, so a later call overwrites
			// them.
			request.setAction(SyncRequest.ACTION_QUERY);
			request.setValue(value);
		}
		SyncResponse response = MobileService.invoke(request);
		if (response.isSuccessful())
			return response.getValueForList(entityClass);
		else
			throw new MobileRuntimeException(response.getResultHint());
	}

	/**
	 * 查询条件确定的单一实体。
	 * 
	 * @return 查询第一个到的实体。
	 */
	public T queryForFirst() throws URISyntaxException {
		List<T> entities = query();
		if (entities != null && !entities.isEmpty())
			return entities.get(0);

		return null;
	}

	/**
	 * Joins WHERE, GROUP BY, HAVING and ORDER BY in that order into one JSON object. For example,
	 * eq("age", 18).and().like("name", "%a%").orderBy("age", true) gives fullWhere " WHERE age=?
	 * AND  name like ? ORDER BY age ASC" and params 18 as DECIMAL and "%a%" as VARCHAR.
	 */
	public String toQueryString() {

		// Created here so a builder with no conditions still has a list for the check below.
		if (params == null)
			params = new ArrayList<DataParameter>();

		JSONObject fullWhere = new JSONObject();
		StringBuilder builderClause = new StringBuilder();

		// whereClause already starts with WHERE, so it needs no prefix.
		if (whereClause != null && whereClause.length() > 0)
			appendClause(builderClause, "", whereClause.toString());

		StringBuilder groupBys = buildGroupByClause();
		if (groupBys != null && groupBys.length() > 0)
			appendClause(builderClause, " GROUP BY ", groupBys.toString());

		if (!StringUtil.isNullOrEmpty(havingClause)) {
			appendClause(builderClause, " HAVING ", havingClause);
		} // end of if

		StringBuilder orders = buildOrderByClause();
		if (orders != null && orders.length() > 0)
			appendClause(builderClause, " ORDER BY ", orders.toString());

		// Keys are added only when they have content. With no conditions, order or limit the
		// result is an empty JSON object.
		if (builderClause.length() > 0)
			fullWhere.put("fullWhere", builderClause);

		if (limit > 0)
			fullWhere.put("limit", limit);

		if (params != null && params.size() > 0)
			fullWhere.put("params", params);
		return fullWhere.toString();
	}

	public void clear() {

		// The request is recreated so the action and value of an earlier query do not carry over
		// to the next one.
		if (request != null) {
			request = null;
			this.request = new SyncRequest((Class) entityClass);
			request.setAction(SyncRequest.ACTION_QUERY);
		}

		if (whereClause != null) {
			whereClause.setLength(0);
			whereClause = null;
		}

		if (orderClause != null) {
			orderClause.clear();
			orderClause = null;
		} // end of if

		if (groupByClause != null) {
			groupByClause.clear();
			groupByClause = null;
		} // end of if

		if (havingClause != null) {
			havingClause = null;
		} // end of if

		if (params != null) {
			params = null;
		} // end of if

		limit = 0;
	}

	private StringBuilder buildOrderByClause() {
		if (orderClause == null)
			return null;

		StringBuilder orders = new StringBuilder();
		String[] names = orderClause.getNames();
		int length = orderClause.getNames().length;
		String name = null;
		for (int i = 0; i < length; i++) {
			name = names[i];
			// Each entry is the column followed by its stored direction, giving for example "age
			// ASC,name DESC".
			orders.append(name + " " + orderClause.getAttribute(name));

			if (i < length - 1)
				orders.append(",");

		} // end of for
		return orders;
	}

	private StringBuilder buildGroupByClause() {
		if (groupByClause == null || groupByClause.size() == 0)
			return null;

		StringBuilder groupBys = new StringBuilder();
		int length = groupByClause.size();
		for (int i = 0; i < length; i++) {
			groupBys.append(groupByClause.get(i));
			if (i < length - 1)
				groupBys.append(",");

		} // end of for

		return groupBys;
	}

	private void appendClause(StringBuilder p_s, String p_name,
			Object p_clause) {
		// A null or empty clause is dropped together with its keyword.
		if (!StringUtil.isNullOrEmpty(p_clause)) {
			p_s.append(p_name);
			p_s.append(p_clause);
		} // end of if
	}

	/**
	 * 构建排序条件。
	 * 
	 * @param p_columnName
	 *            按照指定列名排序。
	 * @param p_ascending
	 *            是否升序排序， 如果升序为 true，否则为降序。
	 * @return 当前的 RpcRequestBuilder 对象。
	 */
	public RpcRequestBuilder<T> orderBy(String p_columnName, boolean p_ascending) {
		if (StringUtil.isNullOrEmpty(p_columnName))
			throw new IllegalArgumentException("ColumnName 参数不能为空。");

		if (orderClause == null)
			orderClause = new CriteriaAttribute();

		orderClause.setAttribute(p_columnName, p_ascending ? "ASC" : "DESC");
		return this;
	}

	/**
	 * 使用 groupBy 进行分组查询的对结果进行条件限制。
	 * 
	 * @param p_having
	 *            HAVING 子句的值。
	 * @return 当前的 RpcRequestBuilder 对象。
	 */
	public RpcRequestBuilder<T> having(String p_having) {
		if (StringUtil.isNullOrEmpty(p_having))
			throw new IllegalArgumentException("having 参数不能为空。");

		// Replaces any earlier HAVING text. toQueryString emits it after GROUP BY.
		havingClause = p_having;
		return this;
	}

	/**
	 * 将指定的列记录进行分组。
	 * 
	 * @param p_columnName
	 *            指定的列名，用于分组汇总。
	 * @return 当前的 RpcRequestBuilder 对象。
	 * @deprecated
	 */
	@Deprecated
	public RpcRequestBuilder<T> groupBy(String p_columnName) {
		if (StringUtil.isNullOrEmpty(p_columnName))
			throw new IllegalArgumentException("columnName 参数不能为空。");

		if (groupByClause == null)
			groupByClause = new ArrayList<String>();
		// Columns are joined with commas in call order, and duplicates are kept.
		groupByClause.add(p_columnName);
		return this;
	}

	/**
	 * 构建 EXISTS 条件。
	 * 
	 * @param p_sql
	 *            以 SELECT 为开头的子查询 SQL。 添加 exists 子查询。
	 * @return 返回当前的 RpcRequestBuilder 对象。
	 */
	public RpcRequestBuilder<T> exists(String p_sql) {
		if (StringUtil.isNullOrEmpty(p_sql))
			throw new IllegalArgumentException("SQL 参数不能为空。");

		// The upper-case copy is only for the check. The SQL is appended as given and binds no
		// parameters. Leading spaces make the check fail.
		String tmpSql = p_sql.toUpperCase();
		if (!tmpSql.startsWith("SELECT"))
			throw new IllegalArgumentException("SQL 必须使用 SELECT 命令。");

		initWhereClause();
		whereClause.append(" exists (").append(p_sql).append(")");

		return this;
	}

	/**
	 * 构建 OR 逻辑条件。
	 * 
	 * @return 返回当前的 RpcRequestBuilder 对象。
	 */
	public RpcRequestBuilder<T> or() {
		// Conditions are not joined automatically. Callers place and(), or() or not() between
		// them.
		initWhereClause();
		whereClause.append(" OR ");
		return this;
	}

	/**
	 * 构建 AND 逻辑条件。
	 * 
	 * @return 返回当前的 RpcRequestBuilder 对象。
	 */
	public RpcRequestBuilder<T> and() {
		initWhereClause();
		whereClause.append(" AND ");
		return this;
	}

	/**
	 * 构建 NOT 逻辑条件。
	 * 
	 * @return 返回当前的 RpcRequestBuilder 对象。
	 */
	public RpcRequestBuilder<T> not() {
		initWhereClause();
		whereClause.append(" NOT ");
		return this;
	}

	/**
	 * 构建 NOT IN逻辑条件。
	 * 
	 * @param p_columnName
	 *            列名。
	 * @param p_value
	 *            列的值数组。
	 * @return 当前的 RpcRequestBuilder 对象。
	 */
	public RpcRequestBuilder<T> notIn(String p_columnName, Object... p_value) {
		return whereIn(p_columnName, " NOT IN ", p_value);
	}

	/**
	 * 构建 IN逻辑条件，当前部分一般是指\"columnName IN('column1','column2') \"逻辑。
	 * 
	 * @param p_columnName
	 *            列名。
	 * @param p_value
	 *            列的值数组。
	 * @return 当前的 RpcRequestBuilder 对象。
	 */
	public RpcRequestBuilder<T> in(String p_columnName, Object... p_value) {

		return whereIn(p_columnName, " IN ", p_value);
	}

	/***
	 * 创建包含 IN 或 NOT IN 表达式的 WHERE 语句字符串并创建相应的 DataParameter 实例。
	 */
	private RpcRequestBuilder<T> whereIn(String p_columnName, String p_opt,
			Object... p_value) {

		if (StringUtil.isNullOrEmpty(p_columnName))
			throw new IllegalArgumentException("columnName 参数不能为空。");

		// A null or empty value list adds no condition and no parameters.
		if (p_value == null || p_value.length == 0)
			return this;

		initWhereClause();
		whereClause.append(" ").append(p_columnName).append(" ").append(p_opt)
				.append(" (");

		// The SQL type of every value follows the first value: all DECIMAL if it is a Number,
		// otherwise all VARCHAR. For in("id", 1, 2, 3) this gives " id  IN  (?,?,?)" and three
		// DECIMAL parameters.
		final boolean isNumber = p_value[0] instanceof Number;

		for (int i = 0; i < p_value.length; i++) {
			whereClause.append("?");
			// A comma follows every placeholder except the last.
			if (i <= p_value.length - 2)
				whereClause.append(",");

			if (isNumber)
				params.add(new DataParameter(p_value[i], java.sql.Types.DECIMAL));
			else
				params.add(new DataParameter(p_value[i], java.sql.Types.VARCHAR));

		} // end of for

		whereClause.append(")");
		return this;
	}

	/**
	 * 构建 = 比较逻辑条件，当前部分一般是指\" columnName = ? \"逻辑，\"= ?\"由参数值决定。
	 * 
	 * @param p_columnName
	 *            列名。
	 * @param p_value
	 *            列的值。
	 * @return 当前的 RpcRequestBuilder 对象。
	 */
	public RpcRequestBuilder<T> eq(String p_columnName, Object p_value) {

		return where(p_columnName, p_value, "=");
	}

	/**
	 * 构建 >= 比较逻辑条件，当前部分一般是指\" columnName >= ? \"逻辑，\">= ?\"由参数值决定。
	 * 
	 * @param p_columnName
	 *            列名。
	 * @param p_value
	 *            列的值。
	 * @return 当前的 RpcRequestBuilder 对象。
	 */
	public RpcRequestBuilder<T> ge(String p_columnName, Object p_value) {

		return where(p_columnName, p_value, ">=");
	}

	/**
	 * 构建 > 比较逻辑条件，当前部分一般是指\" columnName > ? \"逻辑，\"> ?\"由参数值决定。
	 * 
	 * @param p_columnName
	 *            列名。
	 * @param p_value
	 *            列的值。
	 * @return 当前的 RpcRequestBuilder 对象。
	 */
	public RpcRequestBuilder<T> gt(String p_columnName, Object p_value) {

		return where(p_columnName, p_value, ">");
	}

	/**
	 * 构建 <= 比较逻辑条件，当前部分一般是指\" columnName <= ? \"逻辑，\"<= ?\"由参数值决定。
	 * 
	 * @param p_columnName
	 *            列名。
	 * @param p_value
	 *            列的值。
	 * @return 当前的 RpcRequestBuilder 对象。
	 */
	public RpcRequestBuilder<T> le(String p_columnName, Object p_value) {

		return where(p_columnName, p_value, "<=");
	}

	/**
	 * 构建 < 比较逻辑条件，当前部分一般是指\" columnName < ? \"逻辑，\"< ?\"由参数值决定。
	 * 
	 * @param p_columnName
	 *            列名。
	 * @param p_value
	 *            列的值。
	 * @return 当前的 RpcRequestBuilder 对象。
	 */
	public RpcRequestBuilder<T> lt(String p_columnName, Object p_value) {

		return where(p_columnName, p_value, "<");
	}

	/**
	 * 构建 <> 比较逻辑条件，当前部分一般是指\" columnName <> ? \"逻辑，\"<> ?\"由参数值决定。
	 * 
	 * @param p_columnName
	 *            列名。
	 * @param p_value
	 *            列的值。
	 * @return 当前的 RpcRequestBuilder 对象。
	 */
	public RpcRequestBuilder<T> ne(String p_columnName, Object p_value) {

		return where(p_columnName, p_value, "<>");
	}

	/**
	 * 构建 IS NULL 逻辑条件。
	 * 
	 * @param p_columnName
	 *            要监测是否为 null 的指定列。
	 * @return 当前的 RpcRequestBuilder 对象。
	 */
	public RpcRequestBuilder<T> isNull(String p_columnName) {

		// Passing null makes where() append only the column and operator, with no placeholder or
		// parameter.
		return where(p_columnName, null, OPT_IS_NULL);
	}

	/**
	 * 构建 IS NOT NULL 逻辑条件。
	 * 
	 * @param p_columnName
	 *            要监测是否不为null 的指定列。
	 * @return 当前的 RpcRequestBuilder 对象。
	 */
	public RpcRequestBuilder<T> notNull(String p_columnName) {

		return where(p_columnName, null, OPT_IS_NOT_NULL);
	}

	/**
	 * 构建的比较逻辑条件。
	 * 
	 * @param p_columnName
	 *            指定记录的列名。
	 * @param p_value
	 *            指定记录的比较的列值。
	 * @param p_opt
	 *            比较逻辑的字符串表达式，例如 >、>=等。
	 * @return 当前的 RpcRequestBuilder 对象。
	 */
	private final RpcRequestBuilder<T> where(String p_columnName,
			Object p_value, String p_opt) {
		if (StringUtil.isNullOrEmpty(p_columnName))
			throw new IllegalArgumentException("columnName 参数不能为空。");

		initWhereClause();
		if (p_value == null)
			whereClause.append(p_columnName).append(p_opt);
		else {
			// No spaces are added around the column, so "age" with ">=" and 18 becomes "age>=?"
			// with 18 as a DECIMAL parameter.
			whereClause.append(p_columnName).append(p_opt).append("?");
			if (p_value instanceof Number)
				params.add(new DataParameter(p_value, java.sql.Types.DECIMAL));
			else
				params.add(new DataParameter(p_value, java.sql.Types.VARCHAR));

		} // end of if

		return this;
	}

	/**
	 * The WHERE keyword is written once, when the first condition arrives. params is created here
	 * too, so condition methods can add to it.
	 */
	private final void initWhereClause() {
		if (whereClause == null) {
			whereClause = new StringBuilder();
			whereClause.append(" WHERE ");
		}
		if (params == null)
			params = new ArrayList<DataParameter>();
	}

	/***
	 * 创建“LIKE”逻辑条件，当前部分一般是指\" query Value like '%value%' \"逻辑，\'%value%\'由参数Value决定。
	 * 
	 * @param p_columnName
	 *            查询列的名称
	 * @param p_value
	 *            查询列的名称的值
	 * @return 当前的 RpcRequestBuilder 对象。
	 */
	public RpcRequestBuilder<T> like(String p_columnName, String p_value) {
		// The value is bound as a parameter, so any % wildcards must already be in p_value.
		return where(p_columnName, p_value, " like ");
	}

	/**
	 * 创建两个值的 BETWEEN 逻辑条件，当前部分一般是指\" column Name BETWEEN '?' and '?'\"逻辑，\'?'由参数Value1和Value2决定。
	 * 
	 * @param p_columnName
	 *            查询列的名称
	 * @param p_low
	 *            查询列的名称的值的下限
	 * @param p_high
	 *            查询列的名称的值的上限
	 * @return 当前的 RpcRequestBuilder 对象。
	 */
	public RpcRequestBuilder<T> between(String p_columnName, Object p_low,
			Object p_high) {
		if (StringUtil.isNullOrEmpty(p_columnName))
			throw new IllegalArgumentException("columnName 参数不能为空。");

		if (StringUtil.isNullOrEmpty(p_low))
			throw new IllegalArgumentException("low 参数不能为空。");

		if (StringUtil.isNullOrEmpty(p_high))
			throw new IllegalArgumentException("high 参数不能为空。");

		initWhereClause();
		whereClause.append(p_columnName).append(" between ? AND ? ");

		// The SQL type of both bounds follows p_low alone.
		if (p_low instanceof Number) {
			params.add(new DataParameter(p_low, java.sql.Types.DECIMAL));
			params.add(new DataParameter(p_high, java.sql.Types.DECIMAL));
		} else {
			params.add(new DataParameter(p_low, java.sql.Types.VARCHAR));
			params.add(new DataParameter(p_high, java.sql.Types.VARCHAR));
		} // end of if

		return this;
	}

	/**
	 * 设置返回记录条数，用于分页。
	 * 
	 * @param p_limit
	 *            要返回记录的最大限制。
	 */
	public void limit(int p_limit) {
		// Zero or less leaves the limit out of the query string.
		limit = p_limit;
	}
}
