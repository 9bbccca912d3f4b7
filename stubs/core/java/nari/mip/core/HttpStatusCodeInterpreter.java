// Stand-in for the MIP core SDK (nari.mip.core), which can't be had: the text of an HTTP status code.
package nari.mip.core;

public final class HttpStatusCodeInterpreter {
	public static String getMessage(int p_statusCode) {
		switch (p_statusCode) {
		case 0: return "无法连接服务器。";
		case 400: return "请求格式不正确。";
		case 401: return "未授权，请登录后再试。";
		case 403: return "禁止访问。";
		case 404: return "请求的资源不存在。";
		case 500: return "服务器内部错误。";
		case 503: return "服务不可用。";
		default: return "HTTP 状态码: " + p_statusCode;
		}
	}
}
