/*
 * Drives MainActivity through the messenger the way the Dart side would, then checks what came
 * back. Each test builds the activity from the manifest, sends map arguments on one of three
 * channel names through call() or listen(), and reads the Reply that recorded the answer. Calls
 * the app pushes to Dart collect in pushed, and start() requires them all to be on AUTH. Device
 * state (camera, installed packages, resolvable intents, the oaid system property) is set inside
 * each test, and timed replies appear only after the main looper is idled.
 */
package com.garvivan.garvivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String APP = "garvivan/flutter_app_garvivan";
    private static final String EVENTS = "garvivan/flutter_app_garvivan_event";
    private static final String AUTH = "garvivan/network_identity_auth";
    /**
     * Equal to CheckInstall.IDENTITY_APP_PACKAGE, the package whose presence decides isInstalled
     * and the startAuth outcome.
     */
    private static final String IDENTITY_APP = "cn.wh.auth.identity";

    private MainActivity activity;
    private BinaryMessenger messenger;
    /**
     * JUnit makes a new instance for each test, so this list starts empty every time and holds
     * pushes in arrival order.
     */
    private final List<MethodCall> pushed = new ArrayList<>();

    /** What the Dart side got back from one call or listen. */
    private static class Reply implements MethodChannel.Result, EventChannel.EventSink {
        /**
         * A list rather than one field because an event sink may be sent more than once; the error
         * fields keep only the last error.
         */
        final List<Object> values = new ArrayList<>();
        String errorCode;
        String errorMessage;
        boolean notImplemented;

        @Override
        public void success(Object value) {
            values.add(value);
        }

        @Override
        public void error(String code, String message, Object details) {
            errorCode = code;
            errorMessage = message;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
        }

        /**
         * Fails unless exactly one success has arrived, so it also catches a reply that is still
         * waiting on the looper.
         */
        Map<?, ?> map() {
            assertEquals(1, values.size());
            return (Map<?, ?>) values.get(0);
        }
    }

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // A push on any other channel throws AssertionError inside the triggering call;
        // invokeMethod catches only RuntimeException, so the test fails instead of getting an
        // error reply.
        messenger.setDartReceiver((channel, call) -> {
            assertEquals(AUTH, channel);
            pushed.add(call);
        });
    }

    @After
    public void clearOaid() {
        // The property is JVM-wide and DeviceID reads it on every call, so a value left set would
        // leak into later tests.
        System.clearProperty("oaid");
    }

    /**
     * Takes pairs, e.g. ("latitude", "30.1") becomes {latitude=30.1}; an odd count throws
     * ArrayIndexOutOfBoundsException. The looper is not run, so the returned Reply holds only
     * answers given synchronously.
     */
    private Reply call(String channel, String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        Reply reply = new Reply();
        messenger.invokeMethod(channel, method, arguments, reply);
        return reply;
    }

    private PackageManager packageManager() {
        return activity.getPackageManager();
    }

    /**
     * ServiceFactory.init throws without this feature, so face tests that expect a working SDK
     * call this first.
     */
    private void giveCamera() {
        shadowOf(packageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
    }

    @Test
    public void startsFromManifestAndRegistersThreeChannels() {
        assertTrue(activity.getApplication() instanceof GarvivanApp);
        // Not-implemented would mean no handler is registered on APP, so this shows the channel
        // exists whatever the OAID answer is.
        assertFalse(call(APP, "garvivan_get_oaid").notImplemented);
        assertEquals(1, call(AUTH, "consumePendingResult").values.size());
        Reply events = new Reply();
        messenger.listen(EVENTS, null, events);
        assertEquals(1, events.values.size());
    }

    @Test
    public void captchaListenGivesEventWithResponse() throws Exception {
        Reply events = new Reply();
        messenger.listen(EVENTS, null, events);
        Reply again = new Reply();
        messenger.listen(EVENTS, null, again);
        JSONObject first = new JSONObject((String) events.values.get(0));
        assertEquals("YOUR_CAPTCHA_ID", first.getString("captchaId"));
        // Each listen runs a fresh verify, and the client makes a random UUID token each time, so
        // two listens give different tokens.
        assertFalse(first.getString("token").equals(new JSONObject((String) again.values.get(0)).getString("token")));
        assertNull(events.errorCode);
    }

    @Test
    public void oaidIsDevicesOrError() {
        Reply none = call(APP, "garvivan_get_oaid");
        assertEquals("-1", none.errorCode);
        assertEquals("This device reports no OAID", none.errorMessage);
        System.setProperty("oaid", "abc-123");
        assertEquals("abc-123", call(APP, "garvivan_get_oaid").values.get(0));
    }

    @Test
    public void unknownMethodsAreNotImplemented() {
        assertTrue(call(APP, "getVersion").notImplemented);
        assertTrue(call(AUTH, "garvivan_get_oaid").notImplemented);
    }

    @Test
    public void openAmapStartsAmapThenGeoThenFails() {
        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        // With this on, startActivity fails when nothing resolves the intent, so with no map app
        // registered the call gets the error reply.
        app.checkActivities(true);
        assertEquals("No map app available", call(APP, "openAmap", "latitude", "30.1", "longitude", "120.2", "name", "西湖 Park").errorMessage);

        Intent geo = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=30.1%2C120.2%28%E8%A5%BF%E6%B9%96+Park%29"));
        shadowOf(packageManager()).addResolveInfoForIntent(geo, new ResolveInfo());
        // Only the geo intent resolves here, so it is the one started; after the amap intent is
        // also registered, the amap one is chosen, which shows its priority.
        assertEquals(true, call(APP, "openAmap", "latitude", "30.1", "longitude", "120.2", "name", "西湖 Park").values.get(0));
        assertEquals(geo.getData(), app.getNextStartedActivity().getData());

        Intent amap = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "androidamap://viewMap?sourceApplication=garvivan&poiname=%E8%A5%BF%E6%B9%96+Park&lat=30.1&lon=120.2&dev=1"));
        amap.setPackage("com.autonavi.minimap");
        shadowOf(packageManager()).addResolveInfoForIntent(amap, new ResolveInfo());
        assertEquals(true, call(APP, "openAmap", "latitude", "30.1", "longitude", "120.2", "name", "西湖 Park").values.get(0));
        Intent started = app.getNextStartedActivity();
        assertEquals(amap.getData(), started.getData());
        assertEquals("com.autonavi.minimap", started.getPackage());
    }

    @Test
    public void initFaceVerifyOnceThenNot() {
        giveCamera();
        // The first call runs ServiceFactory.init and sets faceVerifyReady; the second finds it
        // set and reports false.
        assertEquals(true, call(APP, "init_face_verify_after_privacy").map().get("initialized"));
        assertEquals(false, call(APP, "init_face_verify_after_privacy").map().get("initialized"));
    }

    @Test
    public void startFaceVerifyWaitsAfterSetupOnly() {
        giveCamera();
        // No certifyId and an empty one are both answered 4001 at once.
        assertEquals("4001", call(APP, "start_face_verify").map().get("code"));
        assertEquals("4001", call(APP, "start_face_verify", "certifyId", "").map().get("code"));

        Reply first = call(APP, "start_face_verify", "certifyId", "cid-1");
        // The first start after setup answers 1500 ms of looper time later: at 1499 ms nothing has
        // arrived, one more millisecond delivers it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1499));
        assertTrue(first.values.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("9000", first.map().get("code"));
        assertEquals("Face check done for certifyId cid-1", first.map().get("message"));

        // map() is read without idling, so this second start is expected to answer at once.
        assertEquals("9000", call(APP, "start_face_verify", "certifyId", "cid-2").map().get("code"));
    }

    @Test
    public void faceVerifyWithoutCameraFails() {
        // Without the camera, init throws and GarvivanApp returns false;
        // ServiceFactory.initialized is static, but build also compares it with this test's
        // application context, so a value left by an earlier test does not count.
        assertEquals(false, call(APP, "init_face_verify_after_privacy").map().get("initialized"));
        Map<?, ?> reply = call(APP, "start_face_verify", "certifyId", "cid-1").map();
        assertEquals("4000", reply.get("code"));
        assertEquals("Face verification SDK is not initialized", reply.get("message"));
    }

    @Test
    public void isInstalledAsksPackageManager() {
        assertEquals(false, call(AUTH, "isInstalled").values.get(0));
        PackageInfo info = new PackageInfo();
        info.packageName = IDENTITY_APP;
        // CheckInstall asks getPackageInfo for this name, which now succeeds instead of throwing
        // NameNotFoundException.
        shadowOf(packageManager()).installPackage(info);
        assertEquals(true, call(AUTH, "isInstalled").values.get(0));
    }

    @Test
    public void getVersionAndConsumePendingResult() {
        assertEquals("1.0.0-standin", call(AUTH, "getVersion").values.get(0));
        Reply pending = call(AUTH, "consumePendingResult");
        // A success carrying null still counts as one value, so get(0) returns null rather than
        // throwing.
        assertNull(pending.values.get(0));
    }

    private static final String BIZ_SEQ = "0123456789abcdef0123456789abcdef";

    @Test
    public void startAuthChecksLengths() {
        // A seven-character orgID, then a missing bizSeq, each give C0401001, and neither pushes
        // anything.
        assertEquals("C0401001", call(AUTH, "startAuth", "orgID", "1234567", "appID", "0001", "bizSeq", BIZ_SEQ).map().get("resultCode"));
        assertEquals("C0401001", call(AUTH, "startAuth", "orgID", "12345678", "appID", "0001").map().get("resultCode"));
        assertTrue(pushed.isEmpty());
    }

    @Test
    public void startAuthPushesOutcomeWithTypeTwoExtras() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = IDENTITY_APP;
        shadowOf(packageManager()).installPackage(info);
        // type arrives as the string "2" here and as the integer 1 in the next test; both are
        // accepted.
        Reply reply = call(AUTH, "startAuth", "orgID", "12345678", "appID", "0001", "bizSeq", BIZ_SEQ,
                "type", "2", "authToken", "tok", "miniProgramID", "mini");
        assertEquals("C0000000", reply.map().get("resultCode"));
        assertEquals(1, pushed.size());
        assertEquals("onAuthResult", pushed.get(0).method);
        Map<?, ?> outcome = (Map<?, ?>) pushed.get(0).arguments;
        assertEquals("C0000000", outcome.get("resultCode"));
        // WAuthService joins orgID, appID, bizSeq and type with colons after each prefix, giving
        // idCardAuth:12345678:0001:<BIZ_SEQ>:2.
        assertTrue(((String) outcome.get("idCardAuthData")).startsWith("idCardAuth:12345678:0001:" + BIZ_SEQ + ":2"));
        assertTrue(((String) outcome.get("certPwdData")).startsWith("certPwd:"));
        assertTrue(((String) outcome.get("verifyData")).startsWith("verify:"));
        // WAuthService returns the request's extras unchanged, so this JSON is what the activity
        // built: authToken and miniProgramID from the call, signature empty, miniProgramPlatformID
        // absent.
        JSONObject extras = new JSONObject((String) outcome.get("extrasData"));
        assertEquals("tok", extras.getString("authToken"));
        assertEquals("", extras.getString("signature"));
        assertEquals("mini", extras.getString("miniProgramID"));
        assertFalse(extras.has("miniProgramPlatformID"));
    }

    @Test
    public void startAuthWithoutIdentityAppPushesFailure() {
        Reply reply = call(AUTH, "startAuth", "orgID", "12345678", "appID", "0001", "bizSeq", BIZ_SEQ,
                "type", 1, "extras", "given");
        // The call itself is still answered C0000000; the identity app's absence shows only in the
        // pushed outcome, which has a code and no data.
        assertEquals("C0000000", reply.map().get("resultCode"));
        Map<?, ?> outcome = (Map<?, ?>) pushed.get(0).arguments;
        assertEquals("C0412001", outcome.get("resultCode"));
        assertNull(outcome.get("idCardAuthData"));
        assertNull(outcome.get("extrasData"));
    }
}
