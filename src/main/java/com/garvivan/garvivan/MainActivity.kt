/*
 * Bridges the Flutter app to native Android features over three channels: an event stream that
 * runs a captcha check on each listen, a general method channel for device ID, map launch and face
 * verification, and a network-identity channel. configureFlutterEngine wires up all the handlers.
 * It keeps the identity channel in a field so the asynchronous auth callback can push its outcome
 * back as an onAuthResult call rather than through the original reply. Face verification may first
 * initialize the SDK through the application object, then waits FACE_INIT_WAIT_MS before starting.
 * Failures are mostly returned as success maps carrying a code, not as channel errors.
 */
package com.garvivan.garvivan

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import cn.wh.auth.OnCallBack
import cn.wh.auth.WAuthService
import cn.wh.auth.bean.CheckInstall
import cn.wh.auth.bean.Result
import cn.wh.auth.bean.WParams
import com.alicom.gtcaptcha4.AlicomCaptcha4Client
import com.alipay.mobile.android.verify.sdk.ServiceFactory
import com.alipay.mobile.android.verify.sdk.interfaces.ICallback
import com.github.gzuliyujiang.oaid.DeviceID
import com.github.gzuliyujiang.oaid.DeviceIdentifier
import com.github.gzuliyujiang.oaid.IGetter
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import java.net.URLEncoder

class MainActivity : FlutterActivity() {
    companion object {
        val TAG: String = MainActivity::class.java.toString()
        /**
         * Only applied when initFaceVerifyAfterPrivacy returns true; otherwise verification starts
         * at once.
         */
        private const val FACE_INIT_WAIT_MS = 1500L // 人脸 SDK 初始化后启动核身前的等待时间
    }

    /**
     * Set at the end of configureFlutterEngine; while it is null, an auth result callback is
     * dropped by the safe call.
     */
    private var networkIdentityChannel: MethodChannel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registers the application with the device-identifier library before any DeviceID lookup
        // is requested.
        DeviceIdentifier.register(application)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val captchaClient =
            AlicomCaptcha4Client(this)
        // One captcha client per engine configuration, shared by every stream listen below.
        captchaClient.init("YOUR_CAPTCHA_ID")

        // 初始化验证码事件流
        val eventChannel = EventChannel(flutterEngine.dartExecutor.binaryMessenger, "garvivan/flutter_app_garvivan_event")
        // Each onListen attaches listeners and starts a verification; a true status becomes a
        // stream event, and both a false status and a failure become stream errors with code "-1".
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                captchaClient
                    .addOnSuccessListener { status, response ->
                        if (status) {
                            events?.success(response)
                        } else {
                            events?.error("-1", response, null)
                        }
                    }
                    .addOnFailureListener { error ->
                        events?.error("-1", error, null)
                    }
                    .verifyWithCaptcha()
            }

            override fun onCancel(arguments: Any?) {
            }
        })

        // 普通桥接调用
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "garvivan/flutter_app_garvivan").setMethodCallHandler { call, result ->
            when (call.method) {
                "garvivan_get_oaid" -> {
                    // Replies asynchronously: the OAID string on success, or error "-1" with the
                    // exception message.
                    DeviceID.getOAID(this, object : IGetter {
                        override fun onOAIDGetComplete(oaid: String) {
                            result.success(oaid)
                        }

                        override fun onOAIDGetError(error: Exception) {
                            result.error("-1", error.message, null)
                        }
                    })
                }
                "openAmap" -> {
                    openAmap(call, result)
                }
                "start_face_verify" -> {
                    startFaceVerify(call, result)
                }
                "init_face_verify_after_privacy" -> {
                    // Yields initialized=false when the application object is not a GarvivanApp.
                    val app = applicationContext as? GarvivanApp
                    val ok = app?.initFaceVerifyAfterPrivacy() ?: false
                    result.success(mapOf("initialized" to ok))
                }
                else -> {
                    result.notImplemented()
                }
            }
        }

        // 网络身份认证 MethodChannel
        val nidChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "garvivan/network_identity_auth"
        )
        // Known methods reply at once; for startAuth that reply only means the auth was launched,
        // and the real outcome arrives later through onAuthResult.
        nidChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "isInstalled" -> {
                    result.success(isNetworkIdentityInstalled())
                }
                "getVersion" -> {
                    result.success(WAuthService.getVersion())
                }
                "startAuth" -> {
                    startNetworkIdentityAuth(call, result)
                }
                "consumePendingResult" -> {
                    // 认证结果通过 onAuthResult 回调推送，这里没有待取结果
                    result.success(null)
                }
                else -> {
                    result.notImplemented()
                }
            }
        }
        this.networkIdentityChannel = nidChannel
    }

    // 网络身份认证：检查是否已安装
    private fun isNetworkIdentityInstalled(): Boolean {
        // Any Throwable from the SDK check, including linkage errors, yields false instead of
        // reaching the channel.
        return try {
            CheckInstall.isAppInstalled(this)
        } catch (e: Throwable) {
            Log.e(TAG, "isNetworkIdentityInstalled error: $e", e)
            // SDK 异常时返回 false，安全回退
            false
        }
    }

    // 网络身份认证：启动认证
    private fun startNetworkIdentityAuth(call: MethodCall, result: MethodChannel.Result) {
        // Missing string arguments become empty strings, which then fail the length check below.
        val orgID = call.argument<String>("orgID") ?: ""
        val appID = call.argument<String>("appID") ?: ""
        val bizSeq = call.argument<String>("bizSeq") ?: ""
        // type may arrive as an int or a string; toString then toIntOrNull accepts both, e.g. 2 or
        // "2" give 2, while "x" or a missing value gives 0.
        val typeStr = call.argument<Any>("type")?.toString() ?: "0"
        val type = typeStr.toIntOrNull() ?: 0

        // 校验参数长度
        if (orgID.length != 8 || appID.length != 4 || bizSeq.length != 32) {
            // Expected lengths are 8, 4 and 32 characters; a mismatch is reported as a success
            // reply with code C0401001, not a channel error, and the SDK is never called.
            result.success(
                mapOf(
                    "resultCode" to "C0401001",
                    "resultDesc" to "参数格式异常：orgID/appID/bizSeq 长度不正确"
                )
            )
            return
        }

        // 构造 extras
        var extras = call.argument<String>("extras")
        // For type 2 without ready-made extras, a JSON object is built from authToken and
        // signature (empty when absent) plus the optional mini-program IDs, which are left out
        // when null.
        if (extras == null && type == 2) {
            val json = JSONObject().apply {
                put("authToken", call.argument<String>("authToken") ?: "")
                put("signature", call.argument<String>("signature") ?: "")
                call.argument<String>("miniProgramID")?.let { put("miniProgramID", it) }
                call.argument<String>("miniProgramPlatformID")?.let { put("miniProgramPlatformID", it) }
            }
            extras = json.toString()
        }

        // 创建参数 & 调用 SDK
        val wParams = if (extras.isNullOrEmpty()) {
            // Extras that are null or empty use the constructor without extras, so an explicit ""
            // is treated like a missing value.
            WParams(orgID, appID, bizSeq, type)
        } else {
            WParams(orgID, appID, bizSeq, type, extras)
        }

        val wAuthService = WAuthService(this, wParams)
        // The caller receives C0000000 as soon as the request is launched, before the SDK reports
        // anything.
        result.success(
            mapOf("resultCode" to "C0000000", "resultDesc" to "成功")
        )

        // callback delivers the result back to Flutter via MethodChannel
        wAuthService.getAuthResult(object : OnCallBack {
            // Each nested field is null when resultData is null, so the map may carry null values.
            override fun onResult(authResult: Result) {
                val authData = authResult.resultData
                val resultData = mapOf(
                    "resultCode" to authResult.resultCode,
                    "resultDesc" to authResult.resultDesc,
                    "idCardAuthData" to authData?.idCardAuthData,
                    "certPwdData" to authData?.certPwdData,
                    "verifyData" to authData?.verifyData,
                    "extrasData" to authData?.extrasData
                )

                Log.i(TAG, "network identity result: ${authResult.resultCode} ${authResult.resultDesc}")

                // Posted to the UI thread because Flutter channel calls must run on the platform
                // thread, and this callback's thread is not fixed by the code here.
                runOnUiThread {
                    networkIdentityChannel?.invokeMethod("onAuthResult", resultData)
                }
            }
        })
    }

    private fun openAmap(call: MethodCall, result: MethodChannel.Result) {
        val lat = call.argument<String>("latitude") ?: ""
        val lng = call.argument<String>("longitude") ?: ""
        val poiname = call.argument<String>("name") ?: ""
        try {
            // Only the name is URL-encoded; lat and lng are inserted exactly as given.
            val encodedName = URLEncoder.encode(poiname, "UTF-8")
            val uri = "androidamap://viewMap?sourceApplication=garvivan&poiname=$encodedName&lat=$lat&lon=$lng&dev=1"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            // Restricting the intent to one package makes startActivity throw when that app is
            // missing, which sends control to the geo fallback.
            intent.setPackage("com.autonavi.minimap")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            result.success(true)
        } catch (e: Exception) {
            Log.e(TAG, "openAmap failed, try geo: $e")
            try {
                // The fallback builds a generic geo query of the form "lat,lng(name)", e.g.
                // 30.1,120.2(Park), so any map app that handles geo URIs can open it.
                val encodedName = URLEncoder.encode("$lat,$lng($poiname)", "UTF-8")
                val geoUri = "geo:0,0?q=$encodedName"
                val geoIntent = Intent(Intent.ACTION_VIEW, Uri.parse(geoUri))
                geoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(geoIntent)
                result.success(true)
            } catch (e2: Exception) {
                Log.e(TAG, "openAmap fallback failed: $e2")
                // Reached only when the fallback intent also fails to start.
                result.error("-1", "No map app available", null)
            }
        }
    }

    private fun startFaceVerify(call: MethodCall, result: MethodChannel.Result) {
        val certifyId = call.argument<String>("certifyId") ?: ""
        // An empty or missing certifyId returns code 4001 without touching the SDK.
        if (certifyId.isEmpty()) {
            result.success(mapOf("code" to "4001", "message" to "certifyId 不能为空"))
            return
        }

        val app = applicationContext as? GarvivanApp
        if (app == null) {
            result.success(mapOf("code" to "4001", "message" to "人脸 SDK 不可用"))
            return
        }

        // A false result starts verification immediately, whatever the reason for false.
        val initOk = app.initFaceVerifyAfterPrivacy()
        if (initOk) {
            // 刚完成初始化，延迟后再启动核身
            Handler(Looper.getMainLooper()).postDelayed({
                // The MethodChannel result is held across the delay and answered only from
                // doStartFaceVerify.
                doStartFaceVerify(certifyId, result)
            }, FACE_INIT_WAIT_MS)
        } else {
            doStartFaceVerify(certifyId, result)
        }
    }

    private fun doStartFaceVerify(certifyId: String, result: MethodChannel.Result) {
        try {
            val service = ServiceFactory.create(this).build()
            val data = HashMap<String, Any>()
            // The fixed business code and the certifyId form the request map passed to the
            // service.
            data["bizCode"] = "FACE_SDK"
            data["certifyId"] = certifyId

            service.startService(data, true, object : ICallback {
                override fun onResponse(response: Map<String, String>) {
                    // 依次尝试多个返回字段
                    val code = response["resultStatus"] ?: response["code"] ?: "4000"
                    val message = response["message"] ?: response["errorMessage"] ?: "系统异常"
                    Log.i(TAG, "face verify callback: code=$code, message=$message")
                    // Switches to the UI thread before replying, since the callback's thread is
                    // not set by this code.
                    runOnUiThread {
                        result.success(mapOf("code" to code, "message" to message))
                    }
                }
            })
        } catch (e: Throwable) {
            Log.e(TAG, "startFaceVerify error: $e", e)
            // Setup failures come back as a success map with code 4000, using the cause's message
            // first, then the exception's own message, then a default text.
            result.success(mapOf("code" to "4000", "message" to (e.cause?.message ?: e.message ?: "启动人脸核身失败")))
        }
    }
}
