/*
 * Models a device list result: a message, a code and a list of device entries, each describing one
 * device by model, group, type, name and code, plus status flags such as online, cloud, band and
 * mask. The outer result is read-only through getters, while each entry also has setters, so code
 * can change a device's state after the list is filled, such as its last play time or shortcut.
 */
package com.cn21.ehome.pro.x_bean;

import java.io.Serializable;
import java.util.List;

public class OrgTreeDeviceDataBean implements Serializable {

    /**
     * A fixed value keeps serialized forms readable after compatible changes to the class;
     * changing it makes earlier serialized data fail to load.
     */
    private static final long serialVersionUID = 3912257758347465894L;
    private String msg;
    private int code;
    private List<DeviceInfo> deviceList;

    public String getMsg() {
        return msg;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns the list field itself, null if it was never filled; entries changed through their
     * setters change what every holder of this result sees.
     */
    public List<DeviceInfo> getDeviceList() {
        return deviceList;
    }

    /**
     * Declares no serialVersionUID, unlike the outer class, so the JVM derives one from the class
     * shape and any change to fields or methods alters it.
     */
    public static class DeviceInfo implements Serializable {
        public String getShortcut() {
            return shortcut;
        }

        public void setShortcut(String shortcut) {
            this.shortcut = shortcut;
        }

        public String getLastPlayTime() {
            return lastPlayTime;
        }

        public void setLastPlayTime(String lastPlayTime) {
            this.lastPlayTime = lastPlayTime;
        }

        private String shortcut;
        private String deviceModel;
        /**
         * An unfilled int reads as 0, so a groupId or deviceTypeId of 0 cannot be told apart from
         * a missing value.
         */
        private int groupId;
        private String groupName;
        private int deviceTypeId;
        private String deviceName;
        /**
         * Typed Object, so whatever was filled in is kept with its runtime type and callers must
         * check that type before casting.
         */
        private Object latitude;
        private Object longitude;
        /**
         * Boolean flags read as false when never filled, which looks the same as a reported false.
         */
        private boolean bandStatus;
        private Object cteiCode;
        private boolean mask;
        private boolean onlineStatus;
        private boolean cloudStatus;
        private Object factoryId;
        private Object importAccount;
        private Object importTime;
        private boolean maskAble;
        private Object location;
        private Object devicePassword;
        private String deviceCode;
        private Object deviceArea;
        private String lastPlayTime;

        public boolean isBandStatus() {
            return bandStatus;
        }

        public void setBandStatus(boolean bandStatus) {
            this.bandStatus = bandStatus;
        }

        public boolean isCloudStatus() {
            return cloudStatus;
        }

        public void setCloudStatus(boolean cloudStatus) {
            this.cloudStatus = cloudStatus;
        }

        public String getDeviceCode() {
            return deviceCode;
        }

        public void setDeviceCode(String deviceCode) {
            this.deviceCode = deviceCode;
        }

        public String getDeviceModel() {
            return deviceModel;
        }

        public void setDeviceModel(String deviceModel) {
            this.deviceModel = deviceModel;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }

        public int getDeviceTypeId() {
            return deviceTypeId;
        }

        public void setDeviceTypeId(int deviceTypeId) {
            this.deviceTypeId = deviceTypeId;
        }

        public int getGroupId() {
            return groupId;
        }

        public void setGroupId(int groupId) {
            this.groupId = groupId;
        }

        public String getGroupName() {
            return groupName;
        }

        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }

        public boolean isMask() {
            return mask;
        }

        public void setMask(boolean mask) {
            this.mask = mask;
        }

        public boolean isMaskAble() {
            return maskAble;
        }

        public void setMaskAble(boolean maskAble) {
            this.maskAble = maskAble;
        }

        public boolean isOnlineStatus() {
            return onlineStatus;
        }

        public void setOnlineStatus(boolean onlineStatus) {
            this.onlineStatus = onlineStatus;
        }
    }
}
