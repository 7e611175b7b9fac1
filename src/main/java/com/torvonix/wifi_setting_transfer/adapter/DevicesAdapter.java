/*
 * Shows a list of WifiDevice entries in a RecyclerView, where entries flagged as header get a
 * title row and the rest get a device row with an icon, a name and a radio button. getItemViewType
 * returns 0 for headers and 1 for devices, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills it from the entry at that position. Tapping a row or its radio marks that
 * entry selected and clears the flag on every other entry in the shared list, then redraws all
 * rows so each radio is rebound from the flags.
 */
package com.torvonix.wifi_setting_transfer.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.torvonix.wifi_setting_transfer.AppResourceIds;
import com.torvonix.wifi_setting_transfer.WifiTransferMarker;
import com.torvonix.wifi_setting_transfer.model.WifiDevice;

import java.util.List;

public final class DevicesAdapter extends RecyclerView.Adapter {

    /**
     * Assigned by reference in the constructor, so the caller's list and the selected flags
     * written here are the same objects; the item count and the view types are read from it on
     * every call.
     */
    List<WifiDevice> devices;
    private WifiTransferMarker listener;
    private Context context;

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns DeviceViewHolder.
        DeviceViewHolder deviceViewHolder = (DeviceViewHolder) holder;
        // Any exception while binding is logged with the DevicesAdapter tag, and the row keeps
        // whatever was set before it.
        try {
            final WifiDevice device = this.devices.get(position);
            if (deviceViewHolder.getItemViewType() == 0) {
                deviceViewHolder.headerText.setText(device.title);
                // The header whose title equals the previously_connected string gets fab_margin as
                // left padding, 32 px on top and 0 on the right and bottom. Every other header
                // gets back the padding recorded when its holder was created, because a recycled
                // holder may still carry that custom padding from an earlier bind.
                if (device.title.equals(this.context.getString(AppResourceIds.string.previously_connected))) {
                    deviceViewHolder.headerText.setPadding((int) this.context.getResources().getDimension(AppResourceIds.dimen.fab_margin), 32, 0, 0);
                    return;
                }
                deviceViewHolder.headerText.setPadding(deviceViewHolder.headerPadding[0], deviceViewHolder.headerPadding[1], deviceViewHolder.headerPadding[2], deviceViewHolder.headerPadding[3]);
                return;
            }
            deviceViewHolder.icon.setImageResource(AppResourceIds.drawable.ic_wifi);
            deviceViewHolder.nameText.setText(device.deviceName);
            // The listener is removed before setChecked so that applying the bound state cannot
            // fire the listener left over from an earlier bind, which would rewrite selection
            // flags and call notifyDataSetChanged in the middle of binding.
            deviceViewHolder.radio.setOnCheckedChangeListener(null);
            deviceViewHolder.radio.setChecked(device.selected);
            // A locked entry gets a disabled radio, and the click handlers below also ignore it.
            if (device.locked) {
                deviceViewHolder.radio.setEnabled(false);
            } else {
                deviceViewHolder.radio.setEnabled(true);
            }
            // This captures the bind-time position. notifyDataSetChanged rebinds every row after a
            // selection, so the captured values are refreshed each time.
            final int clickedPosition = position;
            deviceViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    if (!device.locked) {
                        try {
                            // Select the clicked device and clear every other selection
                            for (int i = 0; i < devices.size(); i++) {
                                // For example, with entries 0, 1 and 2 and a click on 1, entry 1
                                // becomes selected and entries 0 and 2 are cleared. Header entries
                                // are cleared the same way.
                                if (i == clickedPosition) {
                                    if (!DevicesAdapter.this.devices.get(clickedPosition).locked) {
                                        DevicesAdapter.this.devices.get(clickedPosition).selected = true;
                                    }
                                } else {
                                    DevicesAdapter.this.devices.get(i).selected = false;
                                }
                            }
                            // This redraws every row so the radios show the new flags.
                            DevicesAdapter.this.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            final int checkedPosition = position;
            // This does the same as the row click, for a tap made directly on the radio.
            deviceViewHolder.radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!device.locked) {
                        try {
                            // Select the checked device and clear every other selection
                            for (int i = 0; i < devices.size(); i++) {
                                if (i == checkedPosition) {
                                    if (!DevicesAdapter.this.devices.get(checkedPosition).locked) {
                                        DevicesAdapter.this.devices.get(checkedPosition).selected = true;
                                    }
                                } else {
                                    DevicesAdapter.this.devices.get(i).selected = false;
                                }
                            }
                            DevicesAdapter.this.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception e) {
            Log.e("DevicesAdapter", "Exception :: " + e.getMessage());
        }
    }

    public DevicesAdapter(Context context, List<WifiDevice> devices, WifiTransferMarker listener) {
        this.devices = devices;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public final int getItemCount() {
        return devices.size();
    }

    @Override
    public final int getItemViewType(int position) {
        if (devices.get(position).header) {
            return 0;
        }
        return 1;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater from;
        int layoutId;
        View view;
        // View type 0 (header) uses the header layout, and any other type uses the device row
        // layout.
        if (viewType == 0) {
            from = LayoutInflater.from(parent.getContext());
            layoutId = AppResourceIds.layout.layout_wifi_device_header_view;
        } else {
            from = LayoutInflater.from(parent.getContext());
            layoutId = AppResourceIds.layout.layout_wifi_device_view;
        }
        // attachToRoot is false because RecyclerView attaches the view itself.
        view = from.inflate(layoutId, parent, false);
        return new DeviceViewHolder(view);
    }

    final class DeviceViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        View itemView;
        TextView headerText;
        TextView nameText;
        RadioButton radio;
        /**
         * Holds the header text's original left, top, right and bottom padding. It is filled only
         * when the layout contains txtHeader, which in practice means header holders.
         */
        int[] headerPadding;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(AppResourceIds.id.imgView);
            headerText = (TextView) itemView.findViewById(AppResourceIds.id.txtHeader);
            nameText = (TextView) itemView.findViewById(AppResourceIds.id.txtDeviceName);
            radio = (RadioButton) itemView.findViewById(AppResourceIds.id.rdoButton);
            this.itemView = itemView;
            if (headerText != null) {
                headerPadding = new int[]{headerText.getPaddingLeft(), headerText.getPaddingTop(), headerText.getPaddingRight(), headerText.getPaddingBottom()};
            }
        }
    }
}
