/*
 * Stand-in for the network identity SDK's install check (no registry serves the SDK): it asks the
 * package manager whether the identity app is installed.
 */
package cn.wh.auth.bean;

import android.content.Context;
import android.content.pm.PackageManager;

public final class CheckInstall {
    public static final String IDENTITY_APP_PACKAGE = "cn.wh.auth.identity";

    private CheckInstall() {
    }

    public static boolean isAppInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(IDENTITY_APP_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
