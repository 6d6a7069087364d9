/*
 * Stands in for the phone in Robolectric tests by shadowing TelecomManager, so that endCall only
 * counts and nothing is ended. Its static helpers send system broadcasts through the application
 * context and then run the main looper, so receivers have handled each broadcast before the helper
 * returns. Settings are written to the default SharedPreferences under string-resource keys, the
 * same store and keys that be.t_2 reads. Ended calls and callback broadcasts are kept in static
 * fields shared by every test, which is why reset must run first in each one.
 */
package com.selbevio.calls;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import be.b_2;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelecomManager;

/** The phone's part in tests: a TelecomManager that counts ended calls, and what a phone sends. */
@Implements(TelecomManager.class)
public class Phone extends ShadowTelecomManager {
    /**
     * This counter is static because tests read it without holding the shadow instance.
     */
    public static int endedCalls;
    /** The app's callback broadcasts, as a listener of the run gets them. */
    public static final List<Intent> callbacks = new ArrayList<>();
    /**
     * It is registered on LocalBroadcastManager, so it only hears callbacks sent through that
     * local manager with the CALLBACK action.
     */
    private static final BroadcastReceiver CALLBACK_LISTENER = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            callbacks.add(intent);
        }
    };

    @Implementation
    @Override
    public boolean endCall() {
        endedCalls++;
        // It reports success, but no state changes follow. Tests must broadcast any later states
        // themselves.
        return true;
    }

    public static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Ends a call that an earlier test left, with no run on, then listens afresh. */
    public static void reset() {
        b_2.setAutoCalling(false);
        state(TelephonyManager.EXTRA_STATE_IDLE);
        // Clearing happens after the idle state, so whatever that idle triggers is not counted
        // against the next test.
        endedCalls = 0;
        callbacks.clear();
        LocalBroadcastManager callbackBroadcasts = LocalBroadcastManager.getInstance(context());
        // Unregistering first keeps the listener from being registered twice when reset runs in
        // test after test.
        callbackBroadcasts.unregisterReceiver(CALLBACK_LISTENER);
        callbackBroadcasts.registerReceiver(CALLBACK_LISTENER, new IntentFilter("com.example.calls.receiver.CALLBACK"));
    }

    private static SharedPreferences.Editor settings() {
        return PreferenceManager.getDefaultSharedPreferences(context()).edit();
    }

    public static void setting(int keyRes, boolean on) {
        // commit writes at once, so the value is there before the next broadcast is handled.
        settings().putBoolean(context().getString(keyRes), on).commit();
    }

    /** Auto-end of a conversation on, after the given seconds. */
    public static void autoEnd(String seconds) {
        setting(R.string.pref_is_auto_end_conversation_key, true);
        // Any string is stored as given; a non-numeric value only fails when the receiver parses
        // it.
        settings().putString(context().getString(R.string.pref_times_auto_end_conversation_key), seconds).commit();
    }

    /** PHONE_STATE broadcasts, one for each state in turn. */
    public static void state(String... states) {
        for (String state : states) {
            send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        }
    }

    public static void outgoing(String number) {
        send(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
    }

    private static void send(Intent intent) {
        context().sendBroadcast(intent);
        // This runs what is due now without moving the clock. Receivers handle each state in turn,
        // and delayed ends stay pending until a test advances time.
        ShadowLooper.idleMainLooper();
    }

    public static StatusBarNotification notification(String pkg) {
        // A null package yields a null notification, which lets tests pass null to the service.
        return pkg == null ? null
                : new StatusBarNotification(pkg, pkg, 1, null, 0, 0, new Notification(), Process.myUserHandle(), null, 0);
    }
}
