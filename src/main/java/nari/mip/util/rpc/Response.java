package nari.mip.util.rpc;

import java.io.Serializable;
import java.util.List;

import nari.mip.core.util.JsonUtil;

/**
 * @ClassName: Response
 * @Description:本类为通用服务的回馈信息。<br/>
 */
public final class Response implements Serializable {

	private static final long serialVersionUID = 6644445418952316018L;

	/**
	 * Created by the constructor, so it is non-null unless setAttribute(Attribute) replaces it
	 * with null.
	 */
	private Attribute attribute;

	/**
	 * @Description:本类为通信服务调用后回传的实体参数对象。
	 */
	public Response() {
		attribute = new Attribute();
	}

	/**
	 * @Description:获取返回值对象。
	 * @return Attribute 返回值对象。
	 */
	public Attribute getAttribute() {
		return this.attribute;
	}

	/**
	 * @Description:设置返回值对象。
	 * @param p_attribute 属性配置对象
	 */
	public void setAttribute(Attribute p_attribute) {
		this.attribute = p_attribute;
	}

	/**
	 * @Description:获取返回值对象key值。
	 * @param p_key 待获取值的key值。
	 * @return String p_key对应的值。
	 */
	public String getAttribute(String p_key) {
		return this.attribute.getAttribute(p_key);
	}

	/**
	 * @Description:获取返回值对象key列表。
	 * @return String[] 返回参数对象的key列表。
	 */
	public String[] names() {
		return this.attribute.names();
	}

	/**
	 * @Description:获取返回值对象value列表。
	 * @return Object[] 返回参数对象的value列表。
	 */
	public Object[] values() {
		return this.attribute.values();
	}

	/**
	 * @Description:设置单对象值。
	 * @param key: 待设置的返回值的key。
	 * @param value: 待设置的返回值的value。
	 */
	public void setAttribute(String key, String value) {
		this.attribute.setAttribute(key, value);
	}

	/**
	 * @Description:移除单值属性。
	 * @param key 待移除的附加属性关键字。
	 */
	public void removeAttribute(String key) {
		this.attribute.removeAttribute(key);
	}

	/**
	 * @Description:设置列表属性
	 * @param key 待设置的列表属性的关键字。
	 * @param value 待设置的列表属性。
	 */
	public void setListAttribute(String key, List<Object> value) {
		this.attribute.setListAttribute(key, value);
	}

	/**
	 * @Description:取列表属性
	 * @param key 待获取的列表属性的关键字。
	 * @return List<Object> 指定关键字对应的列表属性。
	 */
	public List<Object> getListAttribute(String key) {
		return this.attribute.getListAttribute(key);
	}

	/**
	 * @Description:设置返回值对象key:status的值。
	 * @param statusCode: 待设置的返回值。
	 */
	public void setStatusCode(String statusCode) {
		// The status code is an ordinary attribute under the key "status", so
		// setAttribute("status", ...) overwrites it.
		this.attribute.setAttribute("status", statusCode);
	}

	/**
	 * @Description:获取返回值对象key:status的值。
	 * @return String 返回值对象key:status的值。
	 */
	public String getStatusCode() {
		return attribute.getAttribute("status");
	}

	/**
	 * @Description:设置返回值对象key:statusMsg的值。
	 * @param statusMsg: 待设置的返回值。
	 */
	public void setStatusMsg(String statusMsg) {
		// Stored under "statusMsg", which shares the attribute namespace with ordinary keys.
		this.attribute.setAttribute("statusMsg", statusMsg);
	}

	/**
	 * @Description:获取返回值对象key:statusMsg的值。
	 * @return String 返回值对象key:statusMsg的值。
	 */
	public String getStatusMsg() {
		return attribute.getAttribute("statusMsg");
	}

	/**
	 * @Description:转化为json串。
	 * @return String 当前对象的json串。
	 */
	public String toJSONString() {
		// Serializes the whole object, so status and status message appear inside the attribute
		// data.
		return JsonUtil.toJSONString(this);
	}

}
