/*
 * Wraps a HandlerThread so callers can post integer commands that run one at a time, in order, on
 * a dedicated background thread; each message's what value is passed to the Callback.
 */
package com.mpaas.ocr.biz.model.detect;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.alipay.mobile.common.logging.api.LoggerFactory;

public class WorkHandler {

    private static final String TAG = "WorkHandler";

    private Callback mCallback;
    private HandlerThread mHandlerThread;
    private Handler mHandler;

    public interface Callback {
        void handleMessage(int msg);
    }

    public WorkHandler(Callback cb) {
        mCallback = cb;
    }

    /**
     * Must run before sendMessage or removeMessages, which use mHandler without a check and would
     * throw NullPointerException before it.
     */
    public void init() {
        mHandlerThread = new HandlerThread("WorkHandlerThread");
        mHandlerThread.start();
        Looper looper = mHandlerThread.getLooper();
        mHandler = new Handler(looper,mHandlerCallback);
    }

    public void release() {
        try {
            if(mHandlerThread != null) {
                mHandlerThread.quit();
            }
        } catch (Throwable t) {
            LoggerFactory.getTraceLogger().error(TAG, t);
        }
    }

    public void sendMessage(int msg) {
        mHandler.sendEmptyMessage(msg);
    }

    public void removeMessages(int msg) {
        mHandler.removeMessages(msg);
    }

    private Handler.Callback mHandlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (mCallback != null) {
                mCallback.handleMessage(msg.what);
            }
            // Returning false lets the Handler also call its own handleMessage, which does nothing
            // in the base class.
            return false;
        }
    };
}
