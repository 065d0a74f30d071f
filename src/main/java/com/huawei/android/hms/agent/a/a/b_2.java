/*
 * Declares no members; everything it requires is inherited from common b_2.
 */
package com.huawei.android.hms.agent.a.a;

public interface b_2 extends com.huawei.android.hms.agent.common.a.b_2 {
}
