/*
 * Generic source that reports an integer size and supplies a Bitmap.
 */
package app.biometric;

import android.graphics.Bitmap;

public interface BitmapProvider<T> {
    int size();

    Bitmap getBitmap();
}
