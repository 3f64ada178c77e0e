/*
 * Stand-in for the device ID library's registration (no registry serves the library). DeviceID
 * reads the device's setting on each call, so registering the application has nothing to set up.
 */
package com.github.gzuliyujiang.oaid;

import android.app.Application;

public final class DeviceIdentifier {
    private DeviceIdentifier() {
    }

    public static void register(Application application) {
    }
}
