/*
 * Reply listing device records; detail starts as an empty list rather than null.
 */
package cn.com.chinatelecom.account.lib.base.entities;

import java.util.ArrayList;
import java.util.List;

public class UserDeviceInfoResModel extends BaseResModel {
    public List<UserDeviceInfo> detail = new ArrayList<UserDeviceInfo>();
}
