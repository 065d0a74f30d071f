/*
 * Holds a push result as public fields: a numeric code, a message and an openId, each also exposed
 * through a getter.
 */
package com.cn21.ehome.pro.x_bean;

import java.io.Serializable;

public class Cn21PushModle implements Serializable {
    public int code;
    public String message;
    public String openId;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getOpenId() {
        return openId;
    }
}
