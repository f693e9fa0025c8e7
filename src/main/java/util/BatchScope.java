package util;

import android.util.Log;

import java.util.Locale;

/**
 * Groups log lines: begin and end nest per thread, and each line is indented by the depth of the
 * scopes open on its thread. Lines are tagged with the owner's class name.
 */
public class BatchScope {

    private static final ThreadLocal<int[]> depth = ThreadLocal.withInitial(() -> new int[1]);

    public static void begin() {
        depth.get()[0]++;
    }

    public static void end() {
        if (depth.get()[0] > 0) {
            depth.get()[0]--;
        }
    }

    private static String line(String format, Object... args) {
        return "  ".repeat(depth.get()[0]) + String.format(Locale.US, format, args);
    }

    public static void log(Object owner, String format, Object... args) {
        Log.d(owner.getClass().getSimpleName(), line(format, args));
    }

    public static void trace(Object owner, String format, Object... args) {
        Log.v(owner.getClass().getSimpleName(), line(format, args));
    }
}
