/*
 * Empty interface whose whole contract comes from the common b_2.
 */
package com.huawei.android.hms.agent.a.a;

public interface a_2 extends com.huawei.android.hms.agent.common.a.b_2 {
}
