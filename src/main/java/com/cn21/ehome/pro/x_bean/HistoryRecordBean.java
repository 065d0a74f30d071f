/*
 * Models a history result: a code, a message and a list of record entries, each describing a file
 * by id, name, type, icon URL and size.
 */
package com.cn21.ehome.pro.x_bean;

import java.io.Serializable;
import java.util.List;

public class HistoryRecordBean implements Serializable{

    private int code;
    private String msg;
    private List<RecordItem> data;

    public String getMsg() {
        return msg;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns the list field itself, which is null if it was never filled, so callers check it
     * before iterating.
     */
    public List<RecordItem> getData() {
        return data;
    }

    public static class RecordItem implements Serializable{

        private String createDate;
        private String fileType;
        private String iconUrl;
        private String id;
        private String name;
        /**
         * Held as an int, so a size above 2147483647 cannot be represented here.
         */
        private int size;


        private String lastOpTime;

        public int getSize() {
            return size;
        }

        public String getName() {
            return name;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public String getId() {
            return id;
        }

        public String getFileType() {
            return fileType;
        }
    }
}
