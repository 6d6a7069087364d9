/*
 * Each test starts from Phone.reset, switches a run on, and creates a fresh listener service. The
 * receiver is driven through the PHONE_STATE and outgoing-call broadcasts that Phone sends. The
 * service is driven by calling onNotificationPosted and onNotificationRemoved directly. Results
 * are read from Phone.endedCalls, the run's position, the callback broadcasts and the ONGOING
 * broadcasts. Delayed ends are checked by advancing Robolectric's main looper clock in after().
 */
package com.selbevio.calls;

import static android.telephony.TelephonyManager.EXTRA_STATE_IDLE;
import static android.telephony.TelephonyManager.EXTRA_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.EXTRA_STATE_RINGING;
import static com.selbevio.calls.receiver.PhoneCallReceiver.EXTRA_STATE_ACTIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telecom.TelecomManager;

import be.b_2;

import com.selbevio.calls.receiver.PhoneCallReceiver;
import com.selbevio.calls.service.PhoneNotificationListenerService;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

/** The receiver's and the listener service's jobs, through the broadcasts that the manifest joins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.class)
public class CallsTest {
    /**
     * Only posts from this package count towards the ONGOING cycle, as the last test shows.
     */
    private static final String DIALER = "com.android.dialer";
    private PhoneNotificationListenerService service;

    @Before
    public void setUp() {
        Phone.reset();
        // This comes after reset, because reset switches the run off while it broadcasts the
        // leftover idle state.
        b_2.setAutoCalling(true);
        service = Robolectric.setupService(PhoneNotificationListenerService.class);
    }

    /**
     * Moves the clock on by the given seconds, which runs any delayed work that falls due. It then
     * compares the total number of ended calls since reset. For example, after(29, 0) followed by
     * after(1, 1) pins an end to exactly the thirtieth second.
     */
    private static void after(int seconds, int endedCalls) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
        assertEquals(endedCalls, Phone.endedCalls);
    }

    @Test
    public void ringingDuringARunIsRejected() {
        Phone.setting(R.string.pref_is_auto_reject_incoming_call_key, true);
        Phone.state(EXTRA_STATE_RINGING);
        // Zero seconds: a rejected ringing call must be ended at once, not after a delay.
        after(0, 1);
    }

    @Test
    public void ringingIsKeptWithoutTheSettingOrARunOrWhenDefaultDialer() {
        // There are three cases: no reject setting; the setting on but no run; and both on while
        // the app is the default dialer.
        Phone.state(EXTRA_STATE_RINGING, EXTRA_STATE_IDLE);
        Phone.setting(R.string.pref_is_auto_reject_incoming_call_key, true);
        b_2.setAutoCalling(false);
        Phone.state(EXTRA_STATE_RINGING, EXTRA_STATE_IDLE);
        b_2.setAutoCalling(true);
        Phone phone = Shadow.extract(Phone.context().getSystemService(TelecomManager.class));
        // The extracted shadow is Phone, and this makes be.a_2.isSupported return true, because it
        // compares the package name with the default dialer package.
        phone.setDefaultDialerPackage(Phone.context().getPackageName());
        Phone.state(EXTRA_STATE_RINGING);
        after(0, 0);
    }

    @Test
    public void answeredOutgoingCallEndsAfterTheSetSeconds() {
        Phone.autoEnd("30");
        Phone.state(EXTRA_STATE_OFFHOOK, EXTRA_STATE_ACTIVE);
        // Ten seconds into a thirty-second wait, nothing has ended yet.
        after(10, 0);
        // The first call's thirty seconds would fall at second 30, inside the next 29-second wait.
        // The count of 0 there shows that going idle dropped that end. The new call's end falls at
        // 10 + 30 = 40.
        Phone.state(EXTRA_STATE_IDLE, EXTRA_STATE_OFFHOOK, EXTRA_STATE_ACTIVE);
        after(29, 0);
        after(1, 1);
    }

    @Test
    public void answeredCallIsNotTimedWhenAutoEndCallIsOnAndNeedsANumberOfSeconds() {
        Phone.autoEnd("1");
        Phone.setting(R.string.pref_is_auto_end_call_key, true);
        Phone.state(EXTRA_STATE_OFFHOOK, EXTRA_STATE_ACTIVE);
        // With the auto-end-call setting on, even a one-second auto-end leaves the call running
        // after 60 seconds.
        after(60, 0);

        Phone.autoEnd("thirty");
        Phone.setting(R.string.pref_is_auto_end_call_key, false);
        Phone.state(EXTRA_STATE_IDLE, EXTRA_STATE_OFFHOOK);
        // Once auto-end-call is off, the non-numeric "thirty" is parsed when the call turns
        // active, and the parse throws.
        assertThrows(NumberFormatException.class, () -> new PhoneCallReceiver()
                .onCallStateChanged(Phone.context(), PhoneCallReceiver.CALL_STATE_ACTIVE, null));
    }

    @Test
    public void endedOutgoingCallMovesTheRunOnOnceAndCallsBack() {
        int position = b_2.getAutoCallPosition();
        Phone.outgoing("5550100");
        // The second idle state must not move the run again or send a second callback.
        Phone.state(EXTRA_STATE_OFFHOOK, EXTRA_STATE_IDLE, EXTRA_STATE_IDLE);
        assertEquals(position + 1, b_2.getAutoCallPosition());
        assertEquals(1, Phone.callbacks.size());
        assertEquals("5550100", Phone.callbacks.get(0).getStringExtra(Intent.EXTRA_PHONE_NUMBER));
        // The callback carries the dialled number and a call state of 2.
        assertEquals(2, Phone.callbacks.get(0).getIntExtra("INTENT_CALL_STATE", -1));
    }

    @Test
    public void missedAndIncomingCallsDoNotMoveTheRunAndUnknownStatesThrow() {
        int position = b_2.getAutoCallPosition();
        // The first pair is a missed call. The rest is an incoming call that is answered and then
        // hung up. Neither of them moves the run.
        Phone.state(EXTRA_STATE_RINGING, EXTRA_STATE_IDLE, EXTRA_STATE_RINGING, EXTRA_STATE_OFFHOOK, EXTRA_STATE_ACTIVE, EXTRA_STATE_IDLE);
        assertEquals(position, b_2.getAutoCallPosition());
        // A state code that the receiver does not handle, here 7, throws.
        assertThrows(IllegalStateException.class, () -> new PhoneCallReceiver().onCallStateChanged(Phone.context(), 7, null));
    }

    /**
     * Returns the cumulative count of ONGOING broadcasts recorded by the Robolectric application
     * since the test began, not just those from this post.
     */
    private long post(String pkg) {
        service.onNotificationPosted(Phone.notification(pkg));
        return shadowOf(Phone.context()).getBroadcastIntents().stream()
                .filter(intent -> "ONGOING".equals(intent.getAction())).count();
    }

    @Test
    public void secondDialerPostEndsTheAnsweredCallAfterTheDelay() {
        Phone.autoEnd("5");
        Phone.state(EXTRA_STATE_OFFHOOK);
        post(DIALER);
        post(DIALER);
        // One end fires at exactly the five-second mark after the second dialer post.
        after(5, 1);
    }

    @Test
    public void dialerCycleStartsOverOnAThirdPostOrARemovalAndIgnoresOtherNotifications() {
        post(DIALER);
        post("com.example.other");
        assertEquals(0, post(null));
        // The posts from another package and the null post neither count nor start the cycle over.
        // This dialer post is therefore the second one, and it gives the first ONGOING broadcast.
        assertEquals(1, post(DIALER));

        post(DIALER);
        post(DIALER);
        service.onNotificationRemoved(Phone.notification(DIALER));
        // The count is still 1 here, so neither the third and fourth dialer posts nor the post
        // after the dialer's removal sent ONGOING.
        assertEquals(1, post(DIALER));

        service.onNotificationRemoved(Phone.notification("com.example.other"));
        service.onNotificationRemoved(null);
        // Removing another package's notification, or a null one, does not start over. This post
        // is the second since the dialer's removal, so the count reaches 2.
        assertEquals(2, post(DIALER));
    }
}
