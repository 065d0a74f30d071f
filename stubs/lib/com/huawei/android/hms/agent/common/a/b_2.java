/*
 * Stand-in for the Huawei HMS agent (not served by any registry): the result callback that the push
 * handlers extend. No HMS here.
 */
package com.huawei.android.hms.agent.common.a;

public interface b_2 {
    void a(int code);
}
