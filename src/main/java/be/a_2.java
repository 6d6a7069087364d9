package be;

import android.content.Context;
import android.telecom.TelecomManager;

import com.selbevio.calls.App;

/** Tells whether this app is the default dialer, whose in-call handling then takes over. */
public class a_2 {
    private static final a_2 INSTANCE = new a_2();

    public static a_2 getInstance() {
        return INSTANCE;
    }

    public boolean isSupported() {
        TelecomManager telecomManager = (TelecomManager) App.context.getSystemService(Context.TELECOM_SERVICE);
        return App.context.getPackageName().equals(telecomManager.getDefaultDialerPackage());
    }
}
