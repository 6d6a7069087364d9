package kd;

import android.util.Log;

/** Reports a failure to Android's log; throws nothing. */
public class a_2 {
    public static void report(Throwable ex, Object message) {
        Log.e("calls", String.valueOf(message), ex);
    }
}
