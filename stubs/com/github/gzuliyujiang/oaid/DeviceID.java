/*
 * Stand-in for the device ID library's lookup (no registry serves the library). The OAID that this
 * device reports is the system property "oaid"; where it is unset or empty, the device reports
 * none and the getter is told so.
 */
package com.github.gzuliyujiang.oaid;

import android.content.Context;

public final class DeviceID {
    public static final String OAID_PROPERTY = "oaid";

    private DeviceID() {
    }

    public static void getOAID(Context context, IGetter getter) {
        String oaid = System.getProperty(OAID_PROPERTY);
        if (oaid == null || oaid.isEmpty()) {
            getter.onOAIDGetError(new IllegalStateException("This device reports no OAID"));
        } else {
            getter.onOAIDGetComplete(oaid);
        }
    }
}
