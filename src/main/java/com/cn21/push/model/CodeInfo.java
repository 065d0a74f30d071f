/*
 * Serializable base result that carries an error code and message, and is extended by connection
 * info.
 */
package com.cn21.push.model;

import java.io.Serializable;

public class CodeInfo implements Serializable {
    /** 错误码 */
    public int code;
    public String message;
}
