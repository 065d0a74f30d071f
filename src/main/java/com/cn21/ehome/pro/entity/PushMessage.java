/*
 * A serializable record of one push message. It holds the fields received with the message
 * together with two local boolean flags, isRead and isEditor. Objects can be built with the full
 * constructor or with the no-argument constructor followed by setters. The getters and setters
 * only read and write fields and contain no other logic.
 */
package com.cn21.ehome.pro.entity;

import java.io.Serializable;

public class PushMessage implements Serializable {

    /**
     * Serialized objects stay readable only while this value and the field layout remain
     * compatible.
     */
    private static final long serialVersionUID = -8424037577440794897L;

    private Long id;
    private String appId;
    private String content;
    /**
     * An int code carried with the message. This class does not interpret it.
     */
    private int dispatch;
    private String extra;
    private long msgId;
    private String msgType;
    private long sendTime;
    private String title;
    /**
     * Defaults to false when the no-argument constructor is used. Its accessors are isRead and
     * setRead.
     */
    private boolean isRead;
    /**
     * Defaults to false as well, and its accessors follow the same isEditor and setEditor naming.
     */
    private boolean isEditor;

    /**
     * The arguments are assigned in declaration order, ending with the two flags.
     */
    public PushMessage(Long id, String appId, String content, int dispatch,
                       String extra, long msgId, String msgType, long sendTime, String title,boolean isRead,boolean isEditor) {
        this.id = id;
        this.appId = appId;
        this.content = content;
        this.dispatch = dispatch;
        this.extra = extra;
        this.msgId = msgId;
        this.msgType = msgType;
        this.sendTime = sendTime;
        this.title = title;
        this.isRead = isRead;
        this.isEditor = isEditor;
    }

    public PushMessage() {
        super();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getDispatch() {
        return dispatch;
    }

    public void setDispatch(int dispatch) {
        this.dispatch = dispatch;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean read) {
        isRead = read;
    }

    public boolean isEditor() {
        return isEditor;
    }

    public void setEditor(boolean isEditor) {
        this.isEditor = isEditor;
    }
}
