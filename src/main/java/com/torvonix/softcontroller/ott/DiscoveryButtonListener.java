/*
 * Click handler that gives the fragment's vibration feedback and then opens
 * DeviceDiscoveryActivity from the fragment's context.
 */
package com.torvonix.softcontroller.ott;

import android.content.Intent;
import android.view.View;

import com.torvonix.softcontroller.DeviceDiscoveryActivity;

final class DiscoveryButtonListener implements View.OnClickListener {
  final OttFragment fragment;

  DiscoveryButtonListener(OttFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public final void onClick(View v) {
    this.fragment.vibrate();
    Intent discoveryActivity = new Intent(this.fragment.getContext(), DeviceDiscoveryActivity.class);
    this.fragment.getContext().startActivity(discoveryActivity);
  }
}
