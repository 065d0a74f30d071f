/*
 * Plain holder for a reply: a code, the body text and two extra strings.
 */
package cn.com.chinatelecom.account.lib.app.http;

public class HttpResponse {
    public int code;
    public String body;
    public String extraInfo;
    public String extraData;
}
