/*
 * Bitmap source with hooks for the start, finish and error of loading.
 */
package app.biometric;

public interface BitmapLoader<T> extends BitmapProvider<T> {
    void onStart();

    void onFinish();

    void onError();
}
