/*
 * Loads a drawable by resource id through the given context, and keeps a shared lock object and a
 * TypedValue slot.
 */
package app.biometric;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

public final class DrawableUtils {
    public static final Object lock = new Object();
    public static TypedValue typedValue;

    public static Drawable loadDrawable(Context context, int resourceId) {
        return context.getDrawable(resourceId);
    }
}
