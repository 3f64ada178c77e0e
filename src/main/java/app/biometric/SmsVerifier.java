/*
 * Opens an SMS verification screen when a result code calls for it, and keeps the caller's
 * callback keyed by the task's hash code. verify parses the code, builds a task only for 3003,
 * stores the callback and then runs the task on the calling thread. The task starts
 * SMSVerifyActivity with the code, phone, zim id and that hash as extras.
 */
package app.biometric;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alipay.face.ui.SMSVerifyActivity;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public final class SmsVerifier {
    /**
     * Maps task hash codes to callbacks; the same hash is sent as the :verify extra, tying the
     * opened screen to its callback. This class removes an entry only when its task fails to run.
     */
    public static final HashMap<Integer, ResultCallback> pendingCallbacks = new HashMap<>();

    public static final class SmsVerifyTask implements Runnable {
        public final String code;
        public final String phone;
        /**
         * A weak reference keeps a pending task from holding the context alive, and if the context
         * has been collected, run starts nothing.
         */
        public final WeakReference<Context> contextRef;
        public final String zimId;

        public SmsVerifyTask(Context context, String code, String phone, String zimId) {
            this.contextRef = new WeakReference<>(context);
            this.code = code;
            this.phone = phone;
            this.zimId = zimId;
        }

        @Override
        public final void run() {
            Context context = this.contextRef.get();
            if (context != null) {
                Intent intent = new Intent(context, SMSVerifyActivity.class);
                intent.putExtra(":code", this.code);
                intent.putExtra(":phone", this.phone);
                intent.putExtra(":zimid", this.zimId);
                intent.putExtra(":verify", this.hashCode());
                context.startActivity(intent);
            }

        }
    }

    public interface ResultCallback {
        void onResult(String code, int status, String message);
    }

    public static boolean verify(Context context, String code, String phone, String zimId, ResultCallback callback) {
        int resultCode = -1;

        // A non-numeric code leaves resultCode at -1, so both "-1" and "abc" return false.
        try {
            resultCode = Integer.parseInt(code);
        } catch (NumberFormatException e) {
            Log.w("Code", "code=" + code);
        }

        if (resultCode == -1) {
            return false;
        } else {
            SmsVerifyTask task = null;
            // Only 3003 yields a task; "3002", for example, returns false and stores no callback.
            switch (resultCode) {
                case 3003:
                    task = new SmsVerifyTask(context, code, phone, zimId);
                    break;
                default:
                    break;
            }

            if (task == null) {
                return false;
            } else {
                // The callback is stored before run; if run throws, the entry is removed again and
                // false is returned.
                try {
                    pendingCallbacks.put(task.hashCode(), callback);
                    task.run();
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    pendingCallbacks.remove(task.hashCode());
                    return false;
                }
            }
        }
    }
}
