package nari.mip.util.rpc;

import java.io.Serializable;
import java.util.List;

import nari.mip.core.util.StringUtil;

/**
 * @ClassName: Request
 * @Description: 通用请求信息
 */
public final class Request implements Serializable {

	private static final long serialVersionUID = 5032139414575110014L;

	private Attribute attribute;

	private String service;

	private String plugin;

	/**
	 * 默认构造方法<br/>
	 */
	public Request() {
		this.attribute = new Attribute();
	}

	/**
	 * 
	 * @Description: 创建新的请求对象。
	 * @param service
	 *            服务名
	 * @param plugin
	 *            插件名
	 */
	public Request(final String service, final String plugin) {
		// Rejects null or empty service or plugin, so requests built this way always name both.
		if (StringUtil.isNullOrEmpty(service) || StringUtil.isNullOrEmpty(plugin)) {
			throw new IllegalArgumentException("Service 或 Plugin 不能为空。");
		}
		this.service = service;
		this.plugin = plugin;
		this.attribute = new Attribute();
	}
	
	/**
	 * 
	 * @Description: 创建新的请求对象。
	 */
	public static Request newInstance(){
		return new Request();
	}

	public String getPlugin() {
		return plugin;
	}

	public void setPlugin(String plugin) {
		this.plugin = plugin;
	}

	/**
	 * 
	 * @Description: 获取附加属性。
	 * @return 返回的附加属性对象。
	 */
	public synchronized Attribute getAttribute() {
		return this.attribute;
	}

	/**
	 * 
	 * @Description: 设置附加属性。
	 * @param attribute
	 *            待设置的附加属性对象。
	 */
	public synchronized void setAttribute(Attribute attribute) {
		// After a null is set here, every key-based accessor below throws NullPointerException.
		this.attribute = attribute;
	}

	/**
	 * 
	 * @Description: 设置服务名称。
	 * @param service
	 *            待设置的服务名称。
	 */
	public void setService(String service) {
		this.service = service;
	}

	/**
	 * 
	 * @Description: 设置附加属性。
	 * @param key
	 *            需要设置的附加属性的关键字。
	 * @param value
	 *            需要设置的附加属性的值。
	 */
	public void setAttribute(String key, String value) {
		this.attribute.setAttribute(key, value);
	}

	/***
	 * 
	 * @Description:获取附加属性值。
	 * @param key
	 *            需要获取的附加属性的关键字。
	 * @return 附加属性的值。
	 */
	public String getAttribute(String key) {
		return this.attribute.getAttribute(key);
	}

	/***
	 * 
	 * @Description:获取附加属性关键字列表
	 * @return 关键字列表
	 */
	public String[] names() {
		return this.attribute.names();
	}

	/**
	 * 
	 * @Description:获取附加属性值列表
	 * @return 属性值列表
	 */
	public Object[] values() {
		return this.attribute.values();
	}

	/**
	 * 
	 * @Description:删除指定关键字属性
	 * @param key
	 *            指定附加属性名
	 */
	public void removeAttribute(String key) {
		this.attribute.removeAttribute(key);
	}

	/**
	 * 
	 * @Description:获取服务名称
	 * @return 服务名称
	 */
	public String getService() {
		return service;
	}

	/***
	 * 
	 * @Description:设置列表属性值
	 * 
	 * @param key
	 *            指定附加属性名
	 * @param value
	 *            附加属性值
	 */
	public void setListAttribute(String key, List<Object> value) {
		this.attribute.setListAttribute(key, value);
	}

	/***
	 * 
	 * @Description:获取列表属性值
	 * @param key
	 *            指定附加属性名
	 * @return 附加属性列表值。
	 */
	public List<Object> getListAttribute(String key) {
		return this.attribute.getListAttribute(key);
	}
}
