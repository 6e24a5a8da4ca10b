/*
 * A two-mode function chosen by the constructor's mode value. Mode 0 increments an Integer; any
 * other mode ignores the value apart from a null check and returns a random int.
 */
package app.webview;

import kotlin.jvm.internal.Intrinsics;

public final class IncrementOrRandomFunction implements kotlin.jvm.functions.Function1 {
    public final int mode;

    public IncrementOrRandomFunction(int mode) {
        this.mode = mode;
    }

    @Override
    public final Object invoke(Object value) {
        switch (mode) {
            case 0:
                // Overflow wraps around: Integer.MAX_VALUE + 1 gives Integer.MIN_VALUE.
                return ((Integer) value).intValue() + 1;
            default:
                // In this mode a null value throws; otherwise the value is ignored.
                Intrinsics.checkNotNullParameter(value, "it");
                kotlin.random.Random.Default companion = kotlin.random.Random.Default;
                // Random value in [65536, Integer.MAX_VALUE]
                return companion.nextInt(2147418112) + 65536;
        }
    }
}
