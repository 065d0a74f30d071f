/*
 * Stand-in for the desugar runtime's ThrowableExtension, which no registry serves:
 * the two calls the app makes, done with the JVM's own Throwable methods.
 */
package com.google.devtools.build.android.desugar.runtime;

import java.io.PrintWriter;

public final class ThrowableExtension {
    private ThrowableExtension() {
    }

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }

    public static void printStackTrace(Throwable throwable, PrintWriter writer) {
        throwable.printStackTrace(writer);
    }
}
