/*
 * Two process-wide mutable switches, both false until code sets them.
 */
package cn.com.chinatelecom.account.lib.app.utils;

public class SdkFlags {

    public static boolean debugEnabled = false;
    public static boolean traceEnabled = false;


}
