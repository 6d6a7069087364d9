/*
 * Plays one auto-called number from start to end under Robolectric, with Phone standing in for
 * TelecomManager. Auto-end is set to ten seconds and a run is switched on. An outgoing call and an
 * off-hook state are then broadcast, and two dialer notifications are posted straight to the
 * listener service. The main looper's clock is moved on in two steps, and the ended-call count is
 * printed after each. Finally an idle state ends the call, and the callback broadcasts and the
 * run's position are printed.
 */
package com.selbevio.calls;

import android.content.Intent;
import android.telephony.TelephonyManager;

import be.b_2;

import com.selbevio.calls.service.PhoneNotificationListenerService;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The start: Robolectric plays the phone for one auto-called number; it prints and asserts nothing. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.class)
public class AutoCallExample {
    @Test
    public void run() {
        Phone.reset();
        // The seconds are passed as a string, because the setting is stored as a string
        // preference.
        Phone.autoEnd("10");
        b_2.setAutoCalling(true);
        Phone.outgoing("5550100");
        Phone.state(TelephonyManager.EXTRA_STATE_OFFHOOK);
        PhoneNotificationListenerService service = Robolectric.setupService(PhoneNotificationListenerService.class);
        // Per CallsTest, the second of two dialer posts on an off-hook call ends it once the
        // auto-end delay has passed.
        service.onNotificationPosted(Phone.notification("com.android.dialer"));
        service.onNotificationPosted(Phone.notification("com.android.dialer"));
        // Nine seconds and then one more bracket the ten-second mark, so the two printed counts
        // show when the end fires.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        System.out.println("calls ended after 9 s: " + Phone.endedCalls);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        System.out.println("calls ended after 10 s: " + Phone.endedCalls);
        // Per CallsTest, an ended outgoing call moves the run on once and sends one callback
        // carrying the number.
        Phone.state(TelephonyManager.EXTRA_STATE_IDLE);
        for (Intent callback : Phone.callbacks) {
            System.out.println("callback broadcast for " + callback.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
        }
        System.out.println("run's next position: " + b_2.getAutoCallPosition());
    }
}
