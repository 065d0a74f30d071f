/*
 * Generic result holding an error code, a message and a free-form detail string.
 */
package com.cn21.push.model;

public class ResultInfo {
    /** 错误码 */
    public int code;

    /** 错误信息 */
    public String message;

    public String detail;
}
