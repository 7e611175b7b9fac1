/*
 * A dialog that shows the screensaver user guide in one of two ways, chosen by whether AppConfig
 * lists the box's vendor id from SoftController. For a listed vendor it shows fixed instruction
 * text, a vendor image from AppConfig and custom button text. The OK button then sends Back and
 * launches the system daydream settings activity. For any other vendor, resource names are built
 * at run time from ScreensaverManager's vendorId, and the matching drawable is played as a frame
 * animation. In both cases OK dismisses the dialog and notifies dismissListener if one is set.
 */
package com.torvonix.screensaver;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvonix.softcontroller.lib.core.SoftController;
import com.torvonix.softcontroller.messagingservice.config.AppConfig;

/**
 * Dialog showing the screensaver user guide
 */
public final class InstructionDialog extends Dialog implements View.OnClickListener {
  /**
   * Optional and public. It is called after OK only when it has been set.
   */
  public DismissListener dismissListener;
  private TextView instructionText;
  private ImageView guideImage;
  private Button okButton;
  private String tag = "InstructionDialog";

  // running animation
  private AnimationDrawable guideAnimation;

  // softcontroller core manager
  private SoftController coreManager;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(AppResources.layout.layout_screensaver_userguide);

    instructionText = (TextView) findViewById(AppResources.id.txtInstaruction);
    guideImage = (ImageView) findViewById(AppResources.id.imgInstaruction);
    okButton = (Button) findViewById(AppResources.id.btnOk);
    coreManager = SoftController.getInstance(getContext());

    okButton.setOnClickListener(this);

    ScreensaverManager manager = ScreensaverManager.getInstance(getContext());
    // The branch test uses SoftController's box vendor id, while the resource names below use
    // ScreensaverManager's vendorId.
    String vendorId = manager.vendorId;

    if(AppConfig.isListedPackage(String.valueOf(coreManager.getStbVendorId()))) {
      instructionText.setText(getContext().getString(AppResources.string.instruction_dialog));
      String imageName = AppConfig.getImageName(vendorId);
      // getIdentifier looks the drawable up by name at run time and returns 0 when no resource has
      // that name.
      int drawableResourceId = getContext().getResources().getIdentifier(imageName, "drawable", getContext().getPackageName());
      okButton.setText(getContext().getString(AppResources.string.dialog_btn));

      guideImage.setImageResource(drawableResourceId);
    }
    else {
      String instructionStringId = "instructions_" + vendorId;
      // A string named "instructions_" plus vendorId is tried first. If none exists, the id is 0,
      // which triggers the fallback below.
      int stringId = getContext().getResources().getIdentifier(instructionStringId, "string", getContext().getPackageName());

      if (stringId == 0) {
        try {
          String packageName = getContext().getPackageName();
          // The fallback builds "instruction_" plus the manifest's vendorId meta-data value, so
          // the prefix here differs from the first lookup's. Only NameNotFoundException is caught
          // at this point.
          Object mappedPackageName = getContext().getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData.get("vendorId");
          String stringName = "instruction_" + mappedPackageName;
          stringId = getContext().getResources().getIdentifier(stringName, "string", getContext().getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
          e.printStackTrace();
        }
      }

      instructionText.setText(stringId);

      // load user-guide animation resource which has an AnimationList xml file
      String animationId = "user_guide_" + vendorId;
      int drawableResourceId = getContext().getResources().getIdentifier(animationId, "drawable", getContext().getPackageName());

      // get the drawable resource for that animationId. For this drawable resource file should be in drawable folder
      Drawable frameAnimation = drawableResourceId != 0 ? getContext().getResources().getDrawable(drawableResourceId) : null;

      // set the drawable on user guide image view
      guideImage.setImageDrawable(frameAnimation);

      // A null drawable or one that is not an AnimationDrawable throws during the cast or the
      // calls. The exception is logged, and the dialog still shows its text.
      try {
        // get the animation frame
        guideAnimation = (AnimationDrawable) guideImage.getDrawable();
        guideAnimation.setCallback(guideImage);
        // setVisible(true, true) restarts the animation from its first frame before start.
        guideAnimation.setVisible(true, true);
        guideAnimation.start();
      } catch (Exception e) {
        Log.e(tag, "Exception : ", e);
      }
    }
  }

  public InstructionDialog(Context context) {
    super(context);
  }

  @Override
  public void onClick(View view) {
    try {
      // Dismissed first, so the dialog is gone before the Back key and the settings launch reach
      // the box.
      dismiss();

      if(AppConfig.isListedPackage(String.valueOf(coreManager.getStbVendorId()))) {
        SoftController.getInstance(getContext()).sendBackKey();

        SoftController.getInstance(getContext()).launchApplication(
                "com.android.tv.settings",
                "device.display.daydream.DaydreamActivity",
                2
        );
      }

      // notify the listener that the dialog was dismissed
      if (dismissListener != null) {
        dismissListener.onDismissed();
      }
    } catch (Exception e) {
      Log.e(tag, "Exception : ", e);
    }
  }

  // To notify that dialog is dismissed
  public interface DismissListener {
    void onDismissed();
  }
}
