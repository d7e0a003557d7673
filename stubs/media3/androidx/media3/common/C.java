/*
 * Stand-in for androidx.media3 (not served by any registry here): only the constant AudioService uses.
 */
package androidx.media3.common;

public final class C {
    public static final int WAKE_MODE_NETWORK = 2;
    private C() {}
}
