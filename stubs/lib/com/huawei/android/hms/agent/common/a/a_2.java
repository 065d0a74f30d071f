/*
 * Stand-in for the Huawei HMS agent (not served by any registry): the connect callback.
 */
package com.huawei.android.hms.agent.common.a;

public interface a_2 {
    void a(int code);
}
