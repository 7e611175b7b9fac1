/*
 * Touch handler for one device's radio button in the discovery list. When the finger lifts during
 * scanning, that device becomes the activity's selection: the selected image moves from the
 * previous radio to this one, and the secondary button is enabled.
 */
package com.torvonix.softcontroller;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.torvonix.airtel.softgamepad.R;
import com.torvonix.softcontroller.lib.core.DeviceInfo;
import com.torvonix.softcontroller.status.LayoutStatus;

final class DeviceRadioTouchListener implements View.OnTouchListener
{
	final DeviceDiscoveryActivity activity;
	final DeviceInfo deviceInfo;
	final ImageView radioView;

	DeviceRadioTouchListener(DeviceDiscoveryActivity activity, DeviceInfo deviceInfo, ImageView radioView)
	{
		this.activity = activity;
		this.deviceInfo = deviceInfo;
		this.radioView = radioView;
	}

	public final boolean onTouch(View view, MotionEvent motionEvent)
	{
		// Touches outside the scanning layout are still consumed, because true is returned in
		// every case.
		if (DeviceDiscoveryActivity.layoutState == LayoutStatus.LAYOUT_SCANNING)
		{
			if (motionEvent.getAction() == MotionEvent.ACTION_UP)
			{
				if (this.activity.selectedRadio != null)
                {
                    this.activity.selectedRadio.setImageResource(R.drawable.settings_radio_not_selected);
                }
				this.activity.selectedDevice = deviceInfo;
				this.radioView.setImageResource(R.drawable.settings_radio_selected);
				this.activity.selectedRadio = this.radioView;
				this.activity.secondaryButton.setEnabled(true);
			}
		}
		return true;
	}
}
