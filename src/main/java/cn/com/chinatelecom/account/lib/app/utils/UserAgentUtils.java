/*
 * Appends collected client information to a WebView's default user agent. buildUserAgent gets the
 * map from ClientInfoCollector, and toParamString formats each entry as a space-prefixed key/value
 * token.
 */
package cn.com.chinatelecom.account.lib.app.utils;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebSettings;

import cn.com.chinatelecom.account.lib.base.info.ClientInfoCollector;

import java.util.Map;

/**
 * UA相关的工具类
 */
public class UserAgentUtils {
	
	public static String buildUserAgent(Context context,WebSettings settings) {
		Map<String, String> infoMap = ClientInfoCollector.getClientInfo(context);
		return settings.getUserAgentString()+ toParamString(infoMap, "/");
	}
	
	public static String toParamString(Map<String, String> map, String separator) {
		StringBuilder sb = new StringBuilder();
		if (null == map || map.isEmpty()) {
			return sb.toString();
		}
		if (TextUtils.isEmpty(separator)) {
			separator = "/";
		}
		// Each entry adds a leading space, so {os=x, v=1} with "/" gives " os/x v/1" in map
		// iteration order; a null or empty map gives "".
		for (Map.Entry<String, String> entry : map.entrySet()) {
			sb.append(" ");
			sb.append(entry.getKey() + separator + entry.getValue());
		}

		return sb.toString();
	}
	
}
