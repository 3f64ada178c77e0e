/*
 * Static process-wide slots for config, app context, frame cache and data; none of them are
 * initialized here.
 */
package app.biometric;

import android.content.Context;

public final class AppGlobals {
    public static ConfigStore configStore;
    public static Context appContext;
    public static FrameCache frameHolder;
    public static DataHolder dataHolder;
}
