/*
 * Watches notifications from the system dialer package and infers from their order when a call has
 * become ongoing, then broadcasts that to PhoneCallReceiver. Each dialer post advances
 * onGoingCallState from UNKNOWN to DIAL to ONGOING, a further post resets it, and removing a
 * dialer notification also resets it. Entering ONGOING sends an explicit broadcast whose state
 * extra carries PhoneCallReceiver.EXTRA_STATE_ACTIVE, which the receiver maps to its active-call
 * state.
 */
package com.selbevio.calls.service;

import android.content.Intent;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.selbevio.calls.receiver.PhoneCallReceiver;

import td.b_2;
import td.c_2;

public final class PhoneNotificationListenerService extends NotificationListenerService {

    public static final b_2 Companion = new b_2(null);
    private static final String CALL_SYSTEM_PACK_NAME = "com.android.dialer";
    private static final int CALL_SYSTEM_CODE = 1;
    private static final int OTHER_NOTIFICATIONS_CODE = 2;
    /**
     * Per-instance progress through the dialer notification sequence; starts UNKNOWN.
     */
    private c_2 onGoingCallState;

    public PhoneNotificationListenerService() {
        this.onGoingCallState = c_2.UNKNOWN;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    /**
     * Only the package name decides the code; every non-dialer package gets
     * OTHER_NOTIFICATIONS_CODE.
     */
    private int matchNotificationCode(StatusBarNotification statusBarNotification) {
        return CALL_SYSTEM_PACK_NAME.equals(statusBarNotification.getPackageName())
                ? CALL_SYSTEM_CODE : OTHER_NOTIFICATIONS_CODE;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification statusBarNotification) {
        if (statusBarNotification == null) {
            return;
        }

        if (matchNotificationCode(statusBarNotification) == CALL_SYSTEM_CODE) {
            // Dialer notifications move the call state UNKNOWN -> DIAL -> ONGOING -> UNKNOWN
            switch (this.onGoingCallState) {
                case UNKNOWN:
                    onGoingCallState = c_2.DIAL;
                    break;
                case DIAL:
                    onGoingCallState = c_2.ONGOING;
                    break;
                default:
                    // A post while ONGOING returns to UNKNOWN, so posts one, two and three give
                    // DIAL, ONGOING and UNKNOWN, and the broadcast goes out on the second post and
                    // again on the fifth.
                    onGoingCallState = c_2.UNKNOWN;
                    break;
            }

            if (onGoingCallState == c_2.ONGOING) {
                Intent broadCastIntent = new Intent(this, PhoneCallReceiver.class);
                broadCastIntent.setAction("ONGOING");
                // Uses the "state" key that TelephonyManager.EXTRA_STATE names, and the "ONGOING"
                // action sends it through the receiver's non-outgoing-call branch.
                broadCastIntent.putExtra("state", PhoneCallReceiver.EXTRA_STATE_ACTIVE);
                sendBroadcast(broadCastIntent);
            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification statusBarNotification) {
        if (statusBarNotification == null) {
            return;
        }

        if (matchNotificationCode(statusBarNotification) == CALL_SYSTEM_CODE) {
            // Any removal of a dialer notification restarts the sequence, even mid-call.
            onGoingCallState = c_2.UNKNOWN;
        }
    }
}
