/*
 * Feeds a RecyclerView keypad grid from a list of ButtonItem, inflating a text cell for numbered
 * items and an image-button cell for the rest. Each cell gets a third of the container width and a
 * quarter of 98% of its height, so three columns and four rows fill the area. Taps on either kind
 * of cell reach the PlaybackCallback's onProgress with the item and its position. Corner cells get
 * rounded background drawables chosen by position.
 */
package com.torvonix.softcontroller.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvonix.airtel.softgamepad.R;
import com.torvonix.softcontroller.callback.PlaybackCallback;

import java.util.List;

public final class ButtonAdapter extends RecyclerView.Adapter<ButtonAdapter.ButtonViewHolder> {

    private int containerWidth = 0;
    private int containerHeight = 0;
    List<ButtonItem> items;
    PlaybackCallback listener;
    private Context context;

    public ButtonAdapter(Context context, List<ButtonItem> items, int containerWidth, int containerHeight, PlaybackCallback listener) {
        this.items = items;
        this.containerWidth = containerWidth;
        // Height is cut to 98% before it is split into rows; for example, 1000 px becomes 980,
        // which gives 245 px rows. Integer division truncates.
        this.containerHeight = containerHeight * 98 / 100;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public final int getItemViewType(int position) {
        // View type 0 selects the text-cell layout and 1 the icon layout, and onCreateViewHolder
        // and onBindViewHolder both branch on these exact values.
        if (items.get(position).numbered) return 0;
        return 1;
    }


    @Override
    public final ButtonViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        View view;

        if (viewType == 0) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_number, viewGroup, false);
        } else {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_icon, viewGroup, false);
        }


        return new ButtonViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(final ButtonViewHolder buttonHolder, final int position) {

        if (buttonHolder.getItemViewType() == 0) {
            // Cell size is width/3 by height/4; for example, a 900 px width and a 980 px scaled
            // height give 300 by 245.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((containerWidth / 3), (containerHeight / 4));
            buttonHolder.label.setLayoutParams(params);
            buttonHolder.label.setText(items.get(position).label);

        } else {

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((containerWidth / 3), (containerHeight / 4));
            buttonHolder.button.setLayoutParams(params);

            buttonHolder.button.setImageDrawable(items.get(position).icon);
            // Icon cells report taps through the button itself, reading the item from the list
            // when the tap happens.
            buttonHolder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    listener.onProgress(items.get(position), position);
                }
            });

        }

        // Numbered cells have no button listener, so their taps are caught on the root view, and
        // the numbered check keeps icon cells from also reporting here.
        buttonHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {

                if (items.get(position).numbered) {
                    listener.onProgress(items.get(position), position);
                }
            }
        });

        // Branch order decides precedence: last item, then third from last, then positions 0 and
        // 2. With 12 items the corners are 11, 9, 0 and 2, and the first two set the button
        // background while the others set the label background.
        if (position == items.size() - 1) {
            buttonHolder.button.setBackground(context.getResources().getDrawable(R.drawable.item_bottom_right));
        } else if (position == items.size() - 3) {
            buttonHolder.button.setBackground(context.getResources().getDrawable(R.drawable.item_bottom_left));
        } else if (position == 0) {
            buttonHolder.label.setBackground(context.getResources().getDrawable(R.drawable.item_top_left));
        } else if (position == 2) {
            buttonHolder.label.setBackground(context.getResources().getDrawable(R.drawable.item_top_right));
        } else {
            buttonHolder.label.setBackground(context.getResources().getDrawable(R.drawable.menu_background));
        }

    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    final class ButtonViewHolder extends RecyclerView.ViewHolder {

        TextView label;
        ImageButton button;

        View rootView;

        public ButtonViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.number);
            button = itemView.findViewById(R.id.imgButton);
            rootView = itemView;
        }
    }
}
