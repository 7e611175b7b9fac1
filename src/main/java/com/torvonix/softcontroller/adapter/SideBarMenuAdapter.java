/*
 * Binds MenuEntry items into sidebar grid cells that show each entry's name and bitmap icon. The
 * caller sets the public size fields before binding, and cells take a third of the width and a
 * quarter of the height only when both are non-zero; otherwise the layout's own size stands. Taps
 * on enabled entries go to the DeviceListener's onDeviceSelected. Disabled entries ignore taps and
 * use the disabled variant of each background. Corner backgrounds are picked at positions 0, 2, 9
 * and 11, as in a three-by-four grid.
 */
package com.torvonix.softcontroller.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvonix.airtel.softgamepad.R;
import com.torvonix.softcontroller.listener.DeviceListener;

import java.util.List;

public final class SideBarMenuAdapter extends RecyclerView.Adapter<SideBarMenuAdapter.SideBarViewHolder> {

    List<MenuEntry> items;
    DeviceListener listener;
    /**
     * Zero by default and applied as given, with no 98% height scaling, unlike the other two
     * adapters.
     */
    public int containerWidth = 0, containerHeight = 0;
    private Context context;

    public SideBarMenuAdapter(Context context, List<MenuEntry> items, DeviceListener listener) {

        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public final SideBarViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View v = LayoutInflater.from(viewGroup.getContext()).inflate(
                R.layout.side_bar_menu, viewGroup, false);
        return new SideBarViewHolder(v);
    }

    @Override
    public final void onBindViewHolder(final SideBarViewHolder playerHolder, final int position) {

        final MenuEntry item = items.get(position);

        playerHolder.title.setText(item.name);

        playerHolder.icon.setImageBitmap(item.icon);

        // Skipped if either size is zero; for example, 600 by 800 gives 200 px by 200 px cells.
        if (containerWidth != 0 && containerHeight != 0) {
            playerHolder.container.getLayoutParams().height = (containerHeight / 4);
            playerHolder.container.getLayoutParams().width = (containerWidth / 3);
        }

        playerHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {

                // The disabled flag is read when the tap happens, from the entry captured at bind
                // time.
                if (item.disabled) return;

                // Passes the entry at the bound position in the list as it is now, which is the
                // captured entry unless the list changed after binding.
                listener.onDeviceSelected(items.get(position));
            }
        });

        // Fixed indexes 11 and 9 are the bottom corners only when the grid has exactly twelve
        // cells in rows of three. Each corner and the default case swap to a disabled drawable
        // when the entry is disabled.
        if (position == 11) {
            if (item.disabled)
                playerHolder.rootView.setBackground(context.getResources().getDrawable(R.drawable.item_bottom_right_disable));
            else
                playerHolder.rootView.setBackground(context.getResources().getDrawable(R.drawable.item_bottom_right));

        } else if (position == 9) {
            if (item.disabled)
                playerHolder.rootView.setBackground(context.getResources().getDrawable(R.drawable.item_bottom_left_disable));
            else
                playerHolder.rootView.setBackground(context.getResources().getDrawable(R.drawable.item_bottom_left));
        } else if (position == 0) {
            if (item.disabled)
                playerHolder.rootView.setBackground(context.getResources().getDrawable(R.drawable.item_top_left_disable));
            else
                playerHolder.rootView.setBackground(context.getResources().getDrawable(R.drawable.item_top_left));
        } else if (position == 2) {
            if (item.disabled)
                playerHolder.rootView.setBackground(context.getResources().getDrawable(R.drawable.item_top_right_disable));
            else
                playerHolder.rootView.setBackground(context.getResources().getDrawable(R.drawable.item_top_right));
        } else {
            if (item.disabled)
                playerHolder.rootView.setBackground(context.getResources().getDrawable(R.drawable.item_shape_disable));
            else
                playerHolder.rootView.setBackground(context.getResources().getDrawable(R.drawable.menu_background));
        }
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    /**
     * Caches the title, icon, sizing container and root view found once per inflated cell.
     */
    final class SideBarViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView icon;
        LinearLayout container;
        View rootView;

        public SideBarViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.menu_item_text);
            icon = itemView.findViewById(R.id.menu_item_icon);
            container = itemView.findViewById(R.id.menu_item_container);
            rootView = itemView;
        }
    }
}
