package com.cn21.push.model;

/**
 * 服务器注册返回的信息
 */
public class RegisterInfo extends ConnectInfo {
    /** 注册时间 */
    public long registerTime;

    /** 有效期 */
    public long expireTime;

    /** 客户端id */
    public String openId;
}
