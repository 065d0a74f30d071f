/*
 * One entry of the ACK cache JSON array that MessageHandler reads and prunes; overdueTime is in
 * seconds, while arriveTime is compared against milliseconds.
 */
package com.cn21.push.model;

/**
 * 本地缓存（cn21_push_prefernce_ACK）中的一条消息
 */
public class CachedMessage {
    /**
     * 到达时间
     */
    public long arriveTime;

    /**
     * 消息过期时间(s)
     */
    public long overdueTime;

    /**
     * 消息id
     */
    public long msgId;

    /**
     * ack时返回码
     */
    public int resultCode;

    @Override
    public String toString() {
        return "arriveTime:" + arriveTime + "--overdueTime:" + overdueTime + "--msgId:" + msgId
                + "--mCode:" + resultCode;
    }
}
