/*
 * The start: plays the Dart side against the real MainActivity, launched from the manifest under
 * Robolectric. It reads the calls from the file that -Dcalls names, one a line:
 *   CHANNEL METHOD {JSON arguments}    a method call
 *   listen CHANNEL                     a listen to an event stream
 * and prints each reply, stream event or error, each onAuthResult push and each started intent.
 * The device has a camera, and startActivity fails where no app answers an intent.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import com.garvivan.garvivan.MainActivity;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class DartSide {
    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        ShadowApplication device = shadowOf(application);
        device.checkActivities(true);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        messenger.setDartReceiver((channel, call) ->
                System.out.println("  pushed on " + channel + ": " + call.method + " " + call.arguments));

        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] parts = line.split("\\s+", 3);
            if (parts[0].equals("listen")) {
                messenger.listen(parts[1], null, new Printer("event"));
            } else {
                Map<String, Object> arguments = toMap(new JSONObject(parts.length > 2 ? parts[2] : "{}"));
                messenger.invokeMethod(parts[0], parts[1], arguments, new Printer("reply"));
            }
            shadowOf(Looper.getMainLooper()).runToEndOfTasks();
            for (Intent intent = device.getNextStartedActivity(); intent != null; intent = device.getNextStartedActivity()) {
                System.out.println("  started " + intent);
            }
        }
    }

    private static Map<String, Object> toMap(JSONObject json) throws Exception {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, json.isNull(key) ? null : json.get(key));
        }
        return map;
    }

    private static class Printer implements MethodChannel.Result, EventChannel.EventSink {
        private final String kind;

        Printer(String kind) {
            this.kind = kind;
        }

        @Override
        public void success(Object value) {
            System.out.println("  " + kind + " " + value);
        }

        @Override
        public void error(String code, String message, Object details) {
            System.out.println("  error " + code + ": " + message);
        }

        @Override
        public void notImplemented() {
            System.out.println("  not implemented");
        }
    }
}
