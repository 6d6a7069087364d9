package be;

import android.content.Context;
import android.telecom.TelecomManager;

/** The auto-call run: whether it is on, and its position in its list of numbers. */
public class b_2 {
    private static boolean autoCalling;
    private static int autoCallPosition;

    public static boolean isAutoCalling() {
        return autoCalling;
    }

    /** Switches the run on or off; the screen that starts a run calls it. */
    public static void setAutoCalling(boolean on) {
        autoCalling = on;
    }

    public static int getAutoCallPosition() {
        return autoCallPosition;
    }

    public static void increaseAutoCallPosition() {
        autoCallPosition++;
    }

    public static void endCall(Context ctx) {
        TelecomManager telecomManager = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
        telecomManager.endCall();
    }
}
