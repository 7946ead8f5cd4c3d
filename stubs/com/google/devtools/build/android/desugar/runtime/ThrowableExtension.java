// Stand-in for the desugaring tool's runtime, which no registry serves: only the member the app
// calls.
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {
    private ThrowableExtension() {
    }

    // prints the throwable and its stack trace to standard error
    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
