/*
 * Stand-in for the native configuration library (libConfigure) behind ConfigureUtils, as a Robolectric shadow. The
 * values that library hides are not in this project, so it holds none and answers none: the checks built on them
 * refuse under this host.
 */
package com.alvavia.videolib.impl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ConfigureUtils.class)
public class ShadowConfigureUtils {
    @Implementation
    protected static String getConfigure(String name) {
        return null;
    }
}
