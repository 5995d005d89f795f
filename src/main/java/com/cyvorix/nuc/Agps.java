package com.cyvorix.nuc;

import android.content.Context;
import android.location.LocationManager;
import android.util.Log;

/**
 * Asks the GPS provider to refresh its assistance data and its time through
 * {@link LocationManager#sendExtraCommand}.
 */
final class Agps {
    private static final String TAG = "Agps";

    /** Extra command: inject XTRA assistance data. */
    private static final String CMD_FORCE_XTRA = "force_xtra_injection";

    /** Extra command: inject the current time. */
    private static final String CMD_FORCE_TIME = "force_time_injection";

    private Agps() {
        // Static helpers only.
    }

    /**
     * Sends both extra commands to the GPS provider. Failures are only logged.
     */
    static void fetch(Context context) {
        // A null service means location is unavailable here; nothing is sent and nothing is
        // logged.
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return;
        }

        // XTRA first, then time; the second command is sent even when the first one threw, because
        // each call catches its own failure.
        sendHiddenCommand(lm, LocationManager.GPS_PROVIDER, CMD_FORCE_XTRA);
        sendHiddenCommand(lm, LocationManager.GPS_PROVIDER, CMD_FORCE_TIME);
    }

    private static void sendHiddenCommand(LocationManager lm, String provider, String cmd) {
        try {
            // A null extras bundle is passed, so these commands carry no arguments.
            lm.sendExtraCommand(provider, cmd, null);
        } catch (Exception e) {
            // The command name is the log message, so a warning shows which of the two failed.
            Log.w(TAG, cmd, e);
        }
    }
}
