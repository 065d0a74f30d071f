/*
 * Reply with a user id, a mobile number and a status string.
 */
package cn.com.chinatelecom.account.lib.base.entities;

public class SwitchStatusResModel extends BaseResModel {
    public String userId;
    public String mobile;
    public String status;
}
