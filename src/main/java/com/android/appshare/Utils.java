/*
 * Keeps the device's Settings.Secure ANDROID_ID in a static field, and builds URL query strings
 * that carry it as "g" along with the ro.modversion property as "v". init must run before
 * getUserId or addCommonQuery so that sUID is filled.
 */
package com.android.appshare;

import android.content.Context;
import android.net.Uri;
import android.os.SystemProperties;
import android.provider.Settings;

import java.util.Map;

public class Utils {
    private static String sUID;
    
    public static void init(Context context) {
        sUID = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
    
    public static String getUserId() {
    	return sUID;
    }
    
    private static String getVersion() {
    	return SystemProperties.get("ro.modversion");
    }
    
    public static void addCommonQuery(Map<String, String> map) {
    	String uid = getUserId();
    	String version = getVersion();
		map.put("g", uid);
		map.put("v", version);
    }
    
    /**
     * 转换成url字符串
     */
    public static String buildQuery(Map<String, String> query) {
		// build the query
		StringBuilder sb = new StringBuilder();
		for (String k : query.keySet()) {
			String v = query.get(k);
			sb.append(String.format("%s=%s&", Uri.encode(k), Uri.encode(v)));
		}
		// Each pair is encoded with Uri.encode and followed by '&', and the last '&' is cut off
		// here. For example, {g=a, v=1} gives "g=a&v=1&", which becomes "g=a&v=1".
		return sb.substring(0, sb.length() - 1);
	}
}
