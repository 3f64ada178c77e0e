/*
 * Wraps the legacy android.hardware.Camera for a face session. Every camera operation is posted as
 * a task to cameraHandler, which is created lazily on the main looper, so opening, configuring,
 * previewing and stopping run one after another on that thread. Stopping increments generation,
 * detaches the camera under lock and hands release() to a single background executor. Starting
 * first checks releaseFuture; while a release is still running it waits on that executor and then
 * re-posts the open, which is skipped if generation has changed in the meantime. Opening picks the
 * first front camera and configureParameters then sets sizes, orientation, zoom and focus, while
 * changeParameters applies white balance and zoom and reports the outcome to the session.
 */
package app.biometric;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.alipay.zoloz.toyger.ToygerLog;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public final class CameraController implements CameraApi {
   /**
    * Lazily created by getInstance.
    */
   public static CameraController instance;
   /**
    * Static and single-threaded, so every release and every wait on a release runs in submission
    * order on one thread.
    */
   public static final ExecutorService releaseExecutor = newReleaseExecutor();

   public Context context;
   /**
    * Volatile because the release and capability paths read it outside the camera thread;
    * stopCamera clears it under lock.
    */
   public volatile Camera camera;
   public volatile Camera.Parameters parameters;
   public volatile CameraListener listener;
   /**
    * Index of the opened front camera, used again by configureParameters to work out display
    * orientation.
    */
   public volatile int cameraId;
   /**
    * Created lazily on the main looper by postCameraTask or runOnCameraThread, so the camera
    * thread is the main thread.
    */
   public volatile Handler cameraHandler;
   /**
    * Pending release from the latest stopCamera; cleared only while it still holds that same
    * future, so a newer stop's future is never dropped.
    */
   public volatile Future<?> releaseFuture;
   public volatile int displayOrientation;
   public volatile com.alipay.face.config.a deviceSetting;
   /**
    * Guards lazy creation of cameraHandler and the detach step in stopCamera.
    */
   public final Object lock;
   /**
    * Copies of the chosen preview size; they stay 0 until configureParameters finds a size.
    */
   public volatile int previewWidth;
   public volatile int previewHeight;

   public volatile int selectedWidth = 0;
   public volatile int selectedHeight = 0;

   public volatile boolean cameraOpened;
   public volatile boolean previewing;
   /**
    * When true, the preview size is chosen by width alone and no picture size is set.
    */
   public volatile boolean simpleSizeMode;
   // incremented on every stop so that a pending start after release can detect it is stale
   public volatile int generation;

   /**
    * Catches any Throwable from a posted task and logs it under actionName, so a failing task does
    * not reach the handler's looper.
    */
   private void runAndLog(Runnable runnable, String actionName) {
      try {
         runnable.run();
      } catch (Throwable e) {
         ToygerLog.e("AndroidImpl", actionName + " error: " + e.getMessage());
      }

   }

   public CameraController() {
      this.displayOrientation = 90;
      this.deviceSetting = new com.alipay.face.config.a();
      this.lock = new Object();
      this.previewWidth = 0;
      this.previewHeight = 0;
      this.cameraOpened = false;
      this.previewing = false;
      this.simpleSizeMode = false;
      this.generation = 0;
   }

   /**
    * The wait runs on the single release thread behind the release task it waits for, so
    * future.get returns once that release has finished.
    */
   public final void awaitReleaseAsync(Future<?> future, int startGeneration) {
      releaseExecutor.execute(() -> this.awaitRelease(future, startGeneration));
   }

   /**
    * A null session only sets error code -1 with no callback, a null map reports failure, and a
    * missing whiteBalance reports failure with code 2. The caller's looper is captured so the
    * result comes back on the caller's thread; if the caller has none, the result is delivered on
    * the camera thread.
    */
   public final void changeParameters(Map<String, String> inputParams, SessionInfo sessionInfo, boolean verify) {
      if (sessionInfo == null) {
         FaceSession.INSTANCE.errorCode = "-1";
         return;
      }

      if (inputParams == null) {
         ToygerLog.e("AndroidImpl", "Invalid input parameter1");

         FaceSession.INSTANCE.errorCode = "-1";
         ((FaceSession.SessionHolder) sessionInfo).onResult("Invalid input parameter1", false);
         return;
      }

      String whiteBalance = inputParams.get("whiteBalance");
      if (whiteBalance == null) {
         ToygerLog.e("AndroidImpl", "Invalid input parameter2");

         FaceSession.INSTANCE.errorCode = "2";
         ((FaceSession.SessionHolder) sessionInfo).onResult("Invalid input parameter2", false);
      } else {
         Looper looper = Looper.myLooper();
         Handler handler = looper == null ? null : new Handler(looper);

         postCameraTask(() -> applyWhiteBalanceAndZoom(handler, sessionInfo, whiteBalance, inputParams, verify), "changeCameraParame");

      }
   }

   /**
    * Runs on the camera thread. Parameters are written only when the white balance is supported,
    * zoom is supported and focal is present; otherwise the error code is set and nothing changes.
    */
   private void applyWhiteBalanceAndZoom(Handler handler, SessionInfo sessionInfo, String whiteBalance, Map<String, String> inputParams, boolean verify) {
      boolean applied = false;
      String message = "";
      // Zoom index to set and later check; focal "0" keeps the current zoom, "-1" leaves it 0.
      int[] newZoom = new int[]{0};

      try {
         if (camera == null) {
            FaceSession.INSTANCE.errorCode = "-1";
            notifyResult(handler, sessionInfo, false, "mCamera为空或willStart");
            return;
         }

         // getParameters returns a copy, so the edits below take effect only through setParameters
         // further down.
         Camera.Parameters currentParameters = camera.getParameters();
         List<String> supportedWhiteBalanceList = currentParameters.getSupportedWhiteBalance();
         boolean supportedZoom = currentParameters.isZoomSupported();

         if (supportedWhiteBalanceList == null) {
            FaceSession.INSTANCE.errorCode = "2";
            message = "相机不支持白平衡";
         } else if (!supportedWhiteBalanceList.contains(whiteBalance)) {
            message = "不支持下发的白平衡参数" + whiteBalance;
            FaceSession.INSTANCE.errorCode = "2";
         } else {
            String focal = inputParams.get("focal");
            // A valid white balance is still not applied when zoom is unsupported or focal is
            // absent; that case reports error 3.
            if (supportedZoom && focal != null) {
               currentParameters.setWhiteBalance(whiteBalance);
               applied = true;

               // With focal "0" the zoom is not touched; with "-1" the zoom is set to index 0.
               if (!focal.equals("0")) {
                  if (!"-1".equals(focal)) {
                     try {
                        float zoomFactor = Float.parseFloat(focal);
                        int maxZoom = currentParameters.getMaxZoom();
                        // Scales the zoom range by the factor: with maxZoom 60, focal "0.5" gives
                        // 30, and "1.5" gives 90, which is clamped to 60.
                        newZoom[0] = (int) ((maxZoom - newZoom[0]) * zoomFactor) + newZoom[0];
                        if (newZoom[0] >= maxZoom) {
                           newZoom[0] = maxZoom;
                        }
                     } catch (Throwable parseError) {
                        FaceSession.INSTANCE.errorCode = "3";
                        message = "Zoom parse error: " + focal + "," + parseError.getMessage();
                        ToygerLog.e("Zoom parse error: " + focal, parseError.getMessage());
                        // A parse failure also drops the white balance, because setParameters is
                        // then skipped.
                        applied = false;
                     }
                  }

                  if (applied) {
                     currentParameters.setZoom(newZoom[0]);
                  }
               } else {
                  newZoom[0] = currentParameters.getZoom();
               }
            } else {
               FaceSession.INSTANCE.errorCode = "3";
               message = "相机不支持变焦";
            }
         }

         if (applied) {
            camera.setParameters(currentParameters);
         }

         // Re-reads the parameters to confirm that the driver kept both values; either mismatch
         // turns the result into a failure with its code.
         if (verify) {
            currentParameters = camera.getParameters();
            if (!whiteBalance.equals(currentParameters.getWhiteBalance())) {
               FaceSession.INSTANCE.errorCode = "2";
               applied = false;
            }

            if (newZoom[0] != currentParameters.getZoom()) {
               FaceSession.INSTANCE.errorCode = "3";
               applied = false;
            }

            List<Integer> zoomRatios = currentParameters.getZoomRatios();
            if (zoomRatios != null && currentParameters.getZoom() >= 0 && currentParameters.getZoom() < zoomRatios.size()) {
               // Zoom ratios are in hundredths, so a ratio of 150 at the current index is recorded
               // as "1.50"; an index out of range is recorded as "-1".
               FaceSession.INSTANCE.zoomRatio = String.format(Locale.US, "%.2f", zoomRatios.get(currentParameters.getZoom()) / 100.0F);
            } else {
               FaceSession.INSTANCE.zoomRatio = "-1";
            }
         }

         notifyResult(handler, sessionInfo, applied, message);
      } catch (Throwable error) {
         // Any exception from a camera call is reported as a failure carrying the exception text.
         FaceSession.INSTANCE.errorCode = "-1";
         message = error.toString();
         notifyResult(handler, sessionInfo, false, message == null ? "异常捕获" : message);
      }
   }

   /**
    * A null session is ignored. If the handler is null or its post fails, the callback runs on the
    * current thread so that the result is still delivered.
    */
   public static void notifyResult(Handler handler, SessionInfo sessionInfo, boolean success, String message) {
      if (sessionInfo == null) {
         return;
      }

      Runnable resultTask = () -> ((FaceSession.SessionHolder) sessionInfo).onResult(message, success);
      if (handler != null && handler.post(resultTask)) {
         return;
      }

      resultTask.run();
   }

   /**
    * Runs on the release thread. It blocks until the release finishes, then posts the open with
    * the captured generation so that startCameraAfterRelease can discard it if another stop
    * happened meanwhile.
    */
   private void awaitRelease(Future future, int startGeneration) {
      if (future != null) {
         try {
            future.get();
         } catch (Exception e) {
            ToygerLog.e("AndroidImpl", "await camera release error: " + e.getMessage());
         } finally {
            if (this.releaseFuture == future) {
               this.releaseFuture = null;
            }
         }
      }

      // If no handler exists, the start is dropped without a log entry.
      Handler handlerNow = this.cameraHandler;
      if (handlerNow != null && !handlerNow.post(() -> this.startCameraAfterRelease(startGeneration))) {
         ToygerLog.e("AndroidImpl", "post camera task failed: startCameraAfterRelease");
      }

   }

   /**
    * Freezes auto exposure and auto white balance on the open camera; it does nothing without a
    * camera, and failures are ignored.
    */
   public final void lockWhiteBalanceAndExposure() {
      postCameraTask(() -> {
         if (camera != null) {
            try {
               Camera.Parameters cameraParameters = camera.getParameters();
               cameraParameters.setAutoExposureLock(true);
               cameraParameters.setAutoWhiteBalanceLock(true);
               camera.setParameters(cameraParameters);
            } catch (Throwable e) {
               // suppressed
            }
         }
      }, "lockCameraWhiteBalanceAndExposure");

   }

   public final void startCameraAfterRelease(int startGeneration) {
      // Proceeds only if no stop has bumped generation since the start was requested and no camera
      // is already open.
      if (startGeneration == this.generation && !this.cameraOpened) {
         int frontId = -1;

         try {
            int cameraCount = Camera.getNumberOfCameras();
            for (int i = 0; i < cameraCount; ++i) {
               Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
               Camera.getCameraInfo(i, cameraInfo);
               // The first front-facing camera is used.
               if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                  frontId = i;
                  break;
               }
            }

            if (frontId == -1) {
               ToygerLog.d("AndroidImpl", "findFrontCameraId is fail\uff0cBut there was no exception thrown");
            }
         } catch (Throwable e) {
            ToygerLog.e("AndroidImpl", "findFrontCameraId is fail:" + e.getMessage());
         }

         if (frontId == -1 && this.listener != null) {
            ((FaceSession) this.listener).onCameraError();
         } else {
            try {
               // The parameters are read, configured and written back before cameraOpened is set,
               // so any failure here leaves cameraOpened false and a later start can try again.
               this.camera = Camera.open(frontId);
               if (this.camera == null) {
                  if (this.listener != null) {
                     ((FaceSession) this.listener).onCameraError();
                  }

                  return;
               }

               this.cameraId = frontId;
               this.parameters = this.camera.getParameters();
               this.configureParameters();
               this.camera.setParameters(this.parameters);
            } catch (Exception e) {
               e.printStackTrace();
               if (this.listener != null) {
                  ((FaceSession) this.listener).onCameraError();
               }

               return;
            } catch (Throwable e) {
               if (this.listener != null) {
                  ((FaceSession) this.listener).onCameraError();
               }

               return;
            }

            this.cameraOpened = true;
         }
      }
   }

   /**
    * Needs camera and parameters set, as startCameraAfterRelease arranges. The preview size is
    * chosen by a fixed target width from deviceSetting, by PreviewConfig.minWidth in simple mode,
    * or otherwise by screen ratio.
    */
   public final void configureParameters() {
      if (this.parameters == null) {
         return;
      }

      com.alipay.face.config.a setting = this.deviceSetting;
      Camera.Size previewSize = null;
      if (setting != null && !this.deviceSetting.isWidthAuto()) {
         PreviewSizeSelector selector = PreviewSizeSelector.getInstance();
         List<Camera.Size> previewSizes = this.parameters.getSupportedPreviewSizes();
         int targetWidth = this.deviceSetting.getWidth();
         if (previewSizes != null) {
            // After sorting with the selector's comparator, the first size at least targetWidth
            // wide is taken; if none qualifies, no preview size is set.
            Collections.sort(previewSizes, selector.comparator);
            for (Camera.Size size : previewSizes) {
               if (size.width >= targetWidth && size.height >= 0) {
                  previewSize = size;
                  break;
               }
            }
         }
      } else if (this.simpleSizeMode) {
         PreviewSizeSelector selector = PreviewSizeSelector.getInstance();
         List<Camera.Size> previewSizes = this.parameters.getSupportedPreviewSizes();
         int minWidth = PreviewConfig.minWidth;
         if (previewSizes != null) {
            Collections.sort(previewSizes, selector.comparator);
            for (Camera.Size size : previewSizes) {
               if (size.width >= minWidth && size.height >= 0) {
                  previewSize = size;
                  break;
               }
            }
         }
      } else {
         synchronized (PreviewSizeSelector.class) {
            if (PreviewSizeSelector.instance == null) {
               PreviewSizeSelector.instance = new PreviewSizeSelector();
            }
         }

         List<Camera.Size> previewSizes = this.parameters.getSupportedPreviewSizes();
         float screenRatio = DisplayUtils.getScreenRatio(this.context);
         int minWidth = PreviewConfig.minWidth;
         if (previewSizes != null) {
            // Sorts by RatioSizeComparator for the screen ratio, then counts the leading sizes
            // narrower than minWidth. If the sorted widths are 320, 640 and 1280 with minWidth
            // 480, the index is 1 and 640 is chosen; if every size is narrower, the last one is
            // chosen.
            Collections.sort(previewSizes, new RatioSizeComparator(screenRatio));
            Iterator<Camera.Size> iterator = previewSizes.iterator();
            int index = 0;
            while (iterator.hasNext() && iterator.next().width < minWidth) {
               index++;
            }

            previewSize = previewSizes.get(index == previewSizes.size() ? previewSizes.size() - 1 : index);
         }
      }

      // When no size was found, preview and selected dimensions stay at their earlier values.
      if (previewSize != null) {
         this.selectedWidth = previewSize.width;
         this.selectedHeight = previewSize.height;
         this.previewWidth = this.selectedWidth;
         this.previewHeight = this.selectedHeight;
         this.parameters.setPreviewSize(this.selectedWidth, this.selectedHeight);
         // The picture size follows the same ratio and minimum-width rule, and is skipped in
         // simple mode.
         if (!this.simpleSizeMode) {
            PreviewSizeSelector.getInstance();
            Camera.Size pictureSize = null;
            List<Camera.Size> pictureSizes = this.parameters.getSupportedPictureSizes();
            float screenRatio = DisplayUtils.getScreenRatio(this.context);
            int minWidth = PreviewConfig.minWidth;
            if (pictureSizes != null) {
               Collections.sort(pictureSizes, new RatioSizeComparator(screenRatio));
               Iterator<Camera.Size> iterator = pictureSizes.iterator();
               int index = 0;
               while (iterator.hasNext() && iterator.next().width < minWidth) {
                  index++;
               }

               pictureSize = pictureSizes.get(index == pictureSizes.size() ? pictureSizes.size() - 1 : index);
            }

            if (pictureSize != null) {
               this.parameters.setPictureSize(pictureSize.width, pictureSize.height);
            }
         }
      }

      if (this.deviceSetting != null) {
         com.alipay.face.config.a orientationSetting = this.deviceSetting;
         if (orientationSetting == null) {
            throw new IllegalArgumentException("deviceSetting can't be null");
         }

         int angle;
         if (orientationSetting.isDisplayAuto()) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(this.cameraId, cameraInfo);
            int rotation = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            int degrees;
            // Maps the display rotation to 90, 180 and 270 degrees; any other value counts as 0.
            if (rotation == Surface.ROTATION_90) {
               degrees = 90;
            } else if (rotation == Surface.ROTATION_180) {
               degrees = 180;
            } else if (rotation == Surface.ROTATION_270) {
               degrees = 270;
            } else {
               degrees = 0;
            }

            // front cameras are mirrored, so their rotation is compensated the other way
            angle = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (360 - (cameraInfo.orientation + degrees) % 360) % 360
                  : (cameraInfo.orientation - degrees + 360) % 360;
         } else {
            angle = orientationSetting.getDisplayAngle();
         }

         this.displayOrientation = angle;
         // Uses this.camera directly, so a camera must already be open.
         this.camera.setDisplayOrientation(this.displayOrientation);
      }

      if (this.deviceSetting != null && this.parameters.isZoomSupported()) {
         // Clamps the configured zoom to 0..maxZoom: a setting of 80 with maxZoom 60 gives 60, and
         // a negative setting gives 0.
         int zoom = Math.min(Math.max(this.deviceSetting.getZoom(), 0), this.parameters.getMaxZoom());
         if (zoom != this.parameters.getZoom()) {
            this.parameters.setZoom(zoom);
         }
      }

      // Prefers continuous-video focus, then auto; otherwise the camera's default focus mode is
      // left in place.
      List<String> focusModes = this.parameters.getSupportedFocusModes();
      if (focusModes != null) {
         if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            this.parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
         } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            this.parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
         }
      }

   }

   public final void startCamera() {
      postCameraTask(this::restartWhenReleased, "startCamera");
   }

   /**
    * Incrementing generation first makes any start still queued or waiting on a release stale. The
    * preview is stopped before the camera is detached.
    */
   public final void stopCamera() {
      this.postCameraTask(() -> {
         ToygerLog.d("AndroidImpl", "stopCamera 1");
         ++this.generation;
         this.stopPreviewNow();
         Camera releasingCamera;
         synchronized (this.lock) {
            // With nothing open, the task returns and leaves releaseFuture untouched.
            if (!this.cameraOpened && this.camera == null) {
               return;
            }

            releasingCamera = this.camera;
            this.camera = null;
            this.parameters = null;
            this.cameraOpened = false;
            // Clearing the listener keeps camera errors from reaching the old session after a
            // stop.
            this.listener = null;
         }

         if (releasingCamera != null) {
            // Release runs on the background executor so the camera thread does not block on it;
            // the future lets a later start wait for it.
            this.releaseFuture = releaseExecutor.submit(() -> {
               try {
                  releasingCamera.release();
                  ToygerLog.d("AndroidImpl", "camera release success");
               } catch (Exception e) {
                  ToygerLog.e("AndroidImpl", "camera release error: " + e.getMessage());
               }

            });
         } else {
            this.releaseFuture = null;
         }
      }, "stopCamera");
   }

   public final void stopPreview() {
      this.postCameraTask(this::stopPreviewNow, "stopPreview");
   }

   /**
    * Blocks until the snapshot is read on the camera thread; it returns null on any failure.
    */
   public final CameraCapability getCameraCapabilities() {
      return (CameraCapability) this.runOnCameraThread(this::readCapabilitySnapshot);
   }

   public final void startPreview(SurfaceHolder holder) {
      postCameraTask(() -> startPreviewDisplay(holder), "startPreview");
   }

   /**
    * Runs the callable inline when already on the handler's looper, because blocking there on a
    * posted task would never finish. Otherwise it posts a FutureTask and blocks the caller;
    * callable exceptions and failed posts return null.
    */
   public final Object runOnCameraThread(Callable callable) {
      synchronized (lock) {
         if (this.cameraHandler == null) {
            this.cameraHandler = new Handler(Looper.getMainLooper());
         }
      }

      Handler handlerNow = this.cameraHandler;
      if (handlerNow == null) {
         ToygerLog.e("AndroidImpl", "camera handler unavailable: getCameraCapabilitySnapshot");
         return null;
      } else {
         if (Looper.myLooper() == handlerNow.getLooper()) {
            try {
               return callable.call();
            } catch (Exception e) {
               ToygerLog.e("AndroidImpl", "getCameraCapabilitySnapshot error: " + e.getMessage());
               return null;
            }
         } else {
            FutureTask task = new FutureTask(() -> {
               try {
                  return callable.call();
               } catch (Exception e) {
                  ToygerLog.e("AndroidImpl", "getCameraCapabilitySnapshot error: " + e.getMessage());
                  return null;
               }
            });
            if (!handlerNow.post(task)) {
               ToygerLog.e("AndroidImpl", "post camera task failed: getCameraCapabilitySnapshot");
               return null;
            } else {
               try {
                  return task.get();
               } catch (Exception e) {
                  ToygerLog.e("AndroidImpl", "wait camera task failed: getCameraCapabilitySnapshot, " + e.getMessage());
                  return null;
               }
            }
         }
      }
   }

   /**
    * Uses the open camera if there is one; otherwise it opens the front camera briefly and
    * releases it in the finally block. It returns null when there is no front camera, when
    * parameters are null or on an exception.
    */
   public final CameraCapability readCapabilitySnapshot() {
      Camera capabilityCamera = this.camera;
      boolean temporaryCamera = false;

      try {
         if (capabilityCamera == null) {
            int frontId = -1;

            try {
               int cameraCount = Camera.getNumberOfCameras();
               for (int i = 0; i < cameraCount; ++i) {
                  Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                  Camera.getCameraInfo(i, cameraInfo);
                  if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                     frontId = i;
                     break;
                  }
               }

               if (frontId == -1) {
                  ToygerLog.d("AndroidImpl", "findFrontCameraId is fail\uff0cBut there was no exception thrown");
               }
            } catch (Throwable e) {
               ToygerLog.e("AndroidImpl", "findFrontCameraId is fail:" + e.getMessage());
            }

            if (frontId == -1) {
               return null;
            }

            capabilityCamera = Camera.open(frontId);
            temporaryCamera = true;
         }

         Camera.Parameters capabilityParameters = capabilityCamera.getParameters();
         if (capabilityParameters == null) {
            return null;
         }

         return new CameraCapability(capabilityParameters.getSupportedWhiteBalance(), capabilityParameters.isZoomSupported(), capabilityParameters.getMaxZoom());
      } catch (Exception e) {
         ToygerLog.e("AndroidImpl", "loadCameraCapabilitySnapshot error: " + e.getMessage());
      } finally {
         if (temporaryCamera && capabilityCamera != null) {
            try {
               capabilityCamera.release();
            } catch (Exception e) {
               ToygerLog.e("AndroidImpl", "release temporary camera error: " + e.getMessage());
            }
         }

      }

      return null;
   }

   /**
    * The generation is read before the check, so a stop posted after this point cancels the
    * deferred open.
    */
   private void restartWhenReleased() {
      int currentGeneration = this.generation;
      Future checkedRelease = this.releaseFuture;
      if (checkedRelease != null) {
         // A release still in progress hands the open off to the release thread instead of
         // blocking the camera thread.
         if (!checkedRelease.isDone()) {
            this.awaitReleaseAsync(checkedRelease, currentGeneration);
            return;
         }

         // A finished release is cleared only if no newer stop has replaced it.
         if (this.releaseFuture == checkedRelease) {
            this.releaseFuture = null;
         }
      }

      this.startCameraAfterRelease(currentGeneration);
   }

   /**
    * Callbacks are cleared before stopPreview so no more frames are delivered. previewing is reset
    * in finally even when the camera throws, and those errors are ignored.
    */
   public final void stopPreviewNow() {
      ToygerLog.d("AndroidImpl", "stopPreview 1");
      if (this.camera == null) {
         this.previewing = false;
      } else {
         try {
            this.camera.setOneShotPreviewCallback(null);
            this.camera.setPreviewCallback(null);
            if (this.previewing) {
               this.camera.stopPreview();
            }
         } catch (Exception e) {
         } finally {
            this.previewing = false;
         }

      }
   }

   /**
    * Does nothing if a preview is already running or no camera is open. A null holder keeps any
    * display set earlier. On failure previewing stays false and the listener is told.
    */
   private void startPreviewDisplay(SurfaceHolder holder) {
      if (!this.previewing && this.camera != null) {
         try {
            if (holder != null) {
               this.camera.setPreviewDisplay(holder);
            }

            this.camera.setPreviewCallback(new CameraPreviewCallback(this));
            this.camera.startPreview();
            this.previewing = true;
         } catch (Exception e) {
            ToygerLog.e("AndroidImpl", e);
            if (this.listener != null) {
               ((FaceSession) this.listener).onCameraError();
            }

         }
      }
   }

   /**
    * The daemon flag keeps this thread from holding the process open.
    */
   public static ExecutorService newReleaseExecutor() {
      return Executors.newSingleThreadExecutor(runnable -> {
         Thread thread = new Thread(runnable, "CameraReleaseThread");
         thread.setPriority(Thread.MIN_PRIORITY);
         thread.setDaemon(true);
         return thread;
      });
   }

   /**
    * Synchronized so that concurrent first calls create only one controller.
    */
   public static synchronized CameraController getInstance() {
      if (instance == null) {
         instance = new CameraController();
      }

      return instance;
   }

   /**
    * Runs the task inline when the caller is already on the handler's looper, which puts it ahead
    * of any tasks still queued; otherwise it is queued, and a failed post is logged and the task
    * dropped.
    */
   public final void postCameraTask(Runnable runnable, String actionName) {
      synchronized (lock) {
         if (this.cameraHandler == null) {
            this.cameraHandler = new Handler(Looper.getMainLooper());
         }
      }

      Handler handlerNow = this.cameraHandler;
      if (handlerNow == null) {
         ToygerLog.e("AndroidImpl", "camera handler unavailable: " + actionName);
      } else {
         Runnable loggedTask = () -> this.runAndLog(runnable, actionName);
         if (Looper.myLooper() == handlerNow.getLooper()) {
            loggedTask.run();
         } else if (!handlerNow.post(loggedTask)) {
            ToygerLog.e("AndroidImpl", "post camera task failed: " + actionName);
         }

      }
   }
}
