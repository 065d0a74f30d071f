/*
 * Adds nothing of its own, only extending the common b_2 interface.
 */
package com.huawei.android.hms.agent.a.a;

public interface c extends com.huawei.android.hms.agent.common.a.b_2 {
}
