/*
 * Shared base: a numeric result code and its message.
 */
package cn.com.chinatelecom.account.lib.base.entities;

public class BaseResModel {
    public int result;
    public String msg;
}
