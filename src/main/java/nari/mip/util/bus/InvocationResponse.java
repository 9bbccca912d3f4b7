package nari.mip.util.bus;

/**
 * 服务调用的应答。
 */
public class InvocationResponse {
}
