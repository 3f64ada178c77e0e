/*
 * Holds the activity, flow controller and name given to its constructor, as a FaceLoader callback
 * with only final fields.
 */
package app.biometric;

import com.alipay.face.ui.ToygerActivity;

public final class ActivityCallback implements FaceLoader.Callback {
   public final ToygerActivity activity;
   public final FaceFlowController flowController;
   public final String name;

   public ActivityCallback(ToygerActivity activity, FaceFlowController flowController, String name) {
      this.activity = activity;
      this.flowController = flowController;
      this.name = name;
   }
}
