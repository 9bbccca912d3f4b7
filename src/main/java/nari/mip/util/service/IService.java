/*
 * Abstract base for services that are started and stopped through start() and stop(), carrying an
 * id that must be set before getId() is called.
 */
package nari.mip.util.service;

public abstract class IService {

    private String id;

    protected IService() {
    }

    /**
     * 用于派生自此类并提供部分功能的类，当该类被启动后，就会调用此方法
     */
    public abstract void start();

    /**
     * 用于派生自此类并提供部分功能的类，当该类被停止时，就会调用此方法
     */
    public abstract void stop();

    /**
     * 获取服务键值，返回值可标识一个bean
     * 
     * @return 服务键值
     */
    public final String getId() {
        if (id == null) {
            throw new IllegalStateException("Service 未注册!");
        }

        return id;
    }

    /**
     * 设置服务键值，此键值可标识一个bean
     * 
     * @param id
     *            服务键值
     */
    public final void setId(String id) {
        // Null, empty or whitespace-only ids are rejected, so getId() never returns a blank key.
        if (id == null || id.trim().length() == 0) {
            throw new IllegalArgumentException("无效的注册服务键!");
        }

        this.id = id;
    }
}
