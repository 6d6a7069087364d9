package u2;

import android.content.Context;

import com.selbevio.calls.receiver.PhoneCallReceiver;

/** Delayed work that App.applicationHandler runs; action 2 ends the active call. */
public class o_2 implements Runnable {
    private final Context ctx;
    private final int action;

    public o_2(Context ctx, int action) {
        this.ctx = ctx;
        this.action = action;
    }

    @Override
    public void run() {
        if (action == 2) {
            PhoneCallReceiver.endCallOnActive(ctx);
        }
    }
}
