/*
 * Stand-in for the device ID library's callback (no registry serves the library): it gets the
 * device's OAID or the reason there is none.
 */
package com.github.gzuliyujiang.oaid;

public interface IGetter {
    void onOAIDGetComplete(String result);

    void onOAIDGetError(Exception error);
}
