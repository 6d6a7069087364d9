package com.selbevio.calls;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class App extends Application {
    /** Runs the receiver's delayed work, such as the end of a conversation. */
    public static Handler applicationHandler;
    /** The application context, read by the settings and the dialer check. */
    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        applicationHandler = new Handler(Looper.getMainLooper());
    }
}
