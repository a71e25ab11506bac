/*
 * Static checks on a condition the caller has already evaluated: check and checkState throw
 * IllegalStateException, checkArgument throws IllegalArgumentException, each with a fixed message
 * that names neither the caller nor the value.
 */
package app.util;

/**
 * The project's assertions: each throws when its condition is false.
 */
public final class Preconditions {

    private Preconditions() {
    }

    public static void check(boolean condition) {
        if (!condition) {
            throw new IllegalStateException("check failed");
        }
    }

    public static void checkArgument(boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException("argument check failed");
        }
    }

    public static void checkState(boolean condition) {
        if (!condition) {
            throw new IllegalStateException("state check failed");
        }
    }
}
