/*
 * Carries a response's numeric code and message, both readable only through getters.
 */
package com.cn21.ehome.pro.x_bean;

public class CommonResponseBean {
    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
