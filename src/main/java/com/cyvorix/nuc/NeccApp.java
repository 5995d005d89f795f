package com.cyvorix.nuc;

import android.app.Application;

/** Custom Application — exists so NeccLog is installed:
 *  crash capture + file log start before the first Activity. */
public class NeccApp extends Application {
    @Override public void onCreate() {
        super.onCreate();
        // The logger goes first so any crash inside PowerLog.start is already captured.
        NeccLog.install(this);
        PowerLog.start(this);
    }
}
