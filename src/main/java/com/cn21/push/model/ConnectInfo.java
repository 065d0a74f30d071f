/*
 * Server reply describing an MQTT connection: broker and auth endpoints, each with host, port and
 * login, plus the keep-alive interval.
 */
package com.cn21.push.model;

/** MQTT连接信息 */
public class ConnectInfo extends CodeInfo {
    public ServerAddress server;

    public ServerAddress auth;

    /** 心跳时间 */
    public int keepAliveInterval;

    public static class ServerAddress {
        /** ip + port 得到 MQTT接入点地址 */
        public String ip;
        public String port;

        /** MQTT的登录用户名和密码 */
        public String user;
        public String password;
    }
}
