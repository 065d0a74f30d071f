/*
 * Pairs a string flag with an optional payload of any type, so one event class carries different
 * data told apart by the flag.
 */
package com.cn21.ehome.pro.x_bean;

/**
 * 传输数据的封装类
 * */

public class MessageEvent {
    private String flag;
    private Object content;

    public MessageEvent(String flag, Object content) {
        this.flag = flag;
        this.content = content;
    }

    /**
     * Leaves content null, so getContent returns null for events built this way.
     */
    public MessageEvent(String flag) {
        this.flag = flag;
    }

    public Object getContent() {
        return content;
    }

    public String getFlag() {
        return flag;
    }
}
