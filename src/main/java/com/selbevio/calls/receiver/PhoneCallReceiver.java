/*
 * Turns phone-state broadcasts into a small call lifecycle and runs auto-call actions on its
 * transitions. onReceive maps the broadcast's state string to a TelephonyManager state or the
 * custom CALL_STATE_ACTIVE, or only records the number of a new outgoing call. onCallStateChanged
 * then compares that state with the previous one to pick a call-started, call-active, call-ended
 * or missed-call hook. Call state lives in static fields so it carries across broadcasts. The
 * hooks act only when be.a_2 reports not supported, and an active outgoing call may schedule a
 * delayed task that the outgoing-call end cancels.
 */
package com.selbevio.calls.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;

import be.b_2;
import be.t_2;

import com.selbevio.calls.App;
import com.selbevio.calls.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import kd.a_2;

import u2.o_2;

public class PhoneCallReceiver extends BroadcastReceiver {
    /**
     * Starts at idle and is updated only after a change is handled, so repeated broadcasts of one
     * state are dropped.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static boolean isIncoming;
    private static String savedNumber;
    /**
     * Delayed task posted on the application handler when an outgoing call becomes active; kept so
     * onOutgoingCallEnded can remove it if the call ends first.
     */
    private static o_2 autoEndTask;

    /**
     * Custom state number outside the TelephonyManager states, used for the active outgoing call
     * signal.
     */
    public static final int CALL_STATE_ACTIVE = 2401;
    /**
     * State string sent by PhoneNotificationListenerService and mapped to CALL_STATE_ACTIVE in
     * onReceive.
     */
    public static String EXTRA_STATE_ACTIVE = "com.example.calls.call_active";

    public PhoneCallReceiver() {

    }

    public void onIncomingCallStarted(Context ctx, String number) {
        // b_2.endCall runs only when the auto-reject preference is on and b_2.isAutoCalling
        // returns true; otherwise incoming calls are left alone.
        if (!be.a_2.getInstance().isSupported()) {
            if (t_2.getInstance().getBoolean(R.string.pref_is_auto_reject_incoming_call_key)) {
                // auto reject incoming call
                if (b_2.isAutoCalling()) {
                    b_2.endCall(ctx);
                }
            }
        }
    }

    public void onOutgoingCallStarted(Context ctx, String number) {
    }

    public void onOutgoingCallActive(Context ctx, String number) {
        // Scheduling needs auto calling, the auto-end-conversation preference on and the
        // auto-end-call preference off.
        if (!be.a_2.getInstance().isSupported()) {
            // auto end conversation
            if (b_2.isAutoCalling()
                    && t_2.getInstance().getBoolean(R.string.pref_is_auto_end_conversation_key)
                    && !t_2.getInstance().getBoolean(R.string.pref_is_auto_end_call_key)) {

                // The preference holds seconds, so "30" gives 30000 ms; a non-numeric value makes
                // parseInt throw.
                int endTime = Integer.parseInt(t_2.getInstance().getString(R.string.pref_times_auto_end_conversation_key)) * 1000;
                autoEndTask = new o_2(ctx, 2);
                App.applicationHandler.postDelayed(autoEndTask, endTime);
            }
        }
    }

    public void onIncomingCallEnded(Context ctx, String number) {
    }

    public void onOutgoingCallEnded(Context ctx, String number) {
        // Removed before any check, so a pending auto-end task cannot fire after the call is over.
        App.applicationHandler.removeCallbacks(autoEndTask);
        if (!be.a_2.getInstance().isSupported()) {
            // advance to the next auto call
            if (b_2.isAutoCalling()) {
                // The position advances before broadcasting, so whatever the broadcast triggers
                // runs after the increment.
                b_2.increaseAutoCallPosition();
                sendCallbackBroadcast(ctx, number);
            }
        }
    }

    public void onMissedCall(Context ctx, String number) {
    }

    private void sendCallbackBroadcast(Context ctx, String number) {
        try {
            // Send callback broadcast
            Intent intent = new Intent();
            intent.setAction("com.example.calls.receiver.CALLBACK");
            intent.putExtra(Intent.EXTRA_PHONE_NUMBER, number);
            // Still holds the state before IDLE, such as OFFHOOK or CALL_STATE_ACTIVE, because
            // onCallStateChanged updates lastState only after the hook returns.
            intent.putExtra("INTENT_CALL_STATE", lastState);
            // From Android N the callback stays in-process via LocalBroadcastManager; earlier
            // versions send a global broadcast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
            } else {
                ctx.sendBroadcast(intent);
            }
        } catch (Exception ex) {
            // Failures are reported and swallowed, so ending a call never throws from here.
            a_2.report(ex, ex);
        }
    }

    public static void endCallOnActive(Context ctx) {
        endCallInternal(ctx);
    }

    private static void endCallInternal(Context ctx) {
        b_2.endCall(ctx);
    }

    public void onCallStateChanged(Context context, int state, String number) {
        if (lastState == state) {
            return;
        }
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                isIncoming = true;
                savedNumber = number;
                onIncomingCallStarted(context, number);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // Transition of ringing->offhook are pickups of incoming calls.  Nothing done on them
                if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                    isIncoming = false;
                    // Any OFFHOOK not reached from RINGING counts as an outgoing call start, using
                    // the number saved from ACTION_NEW_OUTGOING_CALL.
                    onOutgoingCallStarted(context, savedNumber);
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                // Went to idle-  this is the end of a call.  What type depends on previous state(s)
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    // Ring but no pickup-  a miss
                    onMissedCall(context, savedNumber);
                } else if (isIncoming) {
                    onIncomingCallEnded(context, savedNumber);
                } else {
                    // For example IDLE, OFFHOOK, ACTIVE, IDLE on an outgoing call arrives here.
                    onOutgoingCallEnded(context, savedNumber);
                }
                break;
            case CALL_STATE_ACTIVE:
                // Activation of an incoming call, ringing or answered, is ignored
                if (lastState == TelephonyManager.CALL_STATE_IDLE || !isIncoming) {
                    isIncoming = false;
                    // Reached from IDLE, which forces the call to outgoing, or for any call not
                    // flagged incoming; for example OFFHOOK then ACTIVE runs the auto-end
                    // scheduling.
                    onOutgoingCallActive(context, savedNumber);
                }
                break;
            default:
                // Any other state throws and lastState is left as it was.
                throw new IllegalStateException("Unexpected value: " + state);
        }
        // Stored only after the hooks run, so they can still read the previous state.
        lastState = state;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The new outgoing call only tells us of an outgoing call.  We use it to get the number.
        if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            // Only records the number; this action does not advance the state machine.
            savedNumber = intent.getExtras().getString(Intent.EXTRA_PHONE_NUMBER);
        } else {
            String stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
            String number = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
            // Any state string other than the three matched below, including EXTRA_STATE_IDLE,
            // maps to IDLE.
            int state = TelephonyManager.CALL_STATE_IDLE;
            if (stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                state = TelephonyManager.CALL_STATE_OFFHOOK;
            } else if (stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                state = TelephonyManager.CALL_STATE_RINGING;
            } else if (stateStr.equals(EXTRA_STATE_ACTIVE)) {
                state = CALL_STATE_ACTIVE;
            }
            // Number is null for broadcasts without EXTRA_INCOMING_NUMBER, such as the one sent by
            // the notification listener.
            onCallStateChanged(context, state, number);
        }
    }
}
