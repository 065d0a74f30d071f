/*
 * Models a group list result: a message, a code and a list of group entries, each with an id, a
 * type, a name, total and online device counts and a children flag. No setters exist, so values
 * arrive only by reflection or Java deserialization; until then code is 0 and the strings and list
 * are null.
 */
package com.cn21.ehome.pro.x_bean;

import java.io.Serializable;
import java.util.List;

public class GroupListResult implements Serializable{

    private String msg;
    private int code;
    private List<GroupItem> reginWithGroupList;

    public String getMsg() {
        return msg;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns the stored list itself, so a change made by one caller is seen by every later
     * caller.
     */
    public List<GroupItem> getReginWithGroupList() {
        return reginWithGroupList;
    }

    public static class GroupItem implements Serializable{

        private int deviceCount;
        private int id;
        private int type;
        private boolean hasChildren;
        private int onlineDeviceCount;
        private String name;

        public int getDeviceCount() {
            return deviceCount;
        }

        public boolean isHasChildren() {
            return hasChildren;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public int getOnlineDeviceCount() {
            return onlineDeviceCount;
        }

        public int getType() {
            return type;
        }
    }
}
