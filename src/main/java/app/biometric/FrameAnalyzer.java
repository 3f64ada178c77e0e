/*
 * Exposes a native frame-processing entry point and a shared NativeBridge, both usable only after
 * the static initializer has loaded the native library.
 */
package app.biometric;

import com.alipay.zoloz.toyger.algorithm.TGFrame;

import java2jni_do_not_delete_this.java2jni_do_not_delete_this_library_zkfv_1tj;

public final class FrameAnalyzer {
    public static final NativeBridge bridge;

    public static native byte[] a(TGFrame frame, int i, float f);

    static {
        // The native library must be loaded before the native method is used.
        java2jni_do_not_delete_this_library_zkfv_1tj.loadLibrary();
        bridge = new NativeBridge();
    }
}
