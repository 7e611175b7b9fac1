package com.torvonix.screensaver.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.torvonix.screensaver.R;
import com.torvonix.screensaver.callback.ItemClickListener;
import com.torvonix.screensaver.model.Item;

import java.util.List;

/**
 * Adapter for GridView
 * It loads the item image with Glide library
 * and toggle the icon visibility based on selection
 */

public final class GridAdapter extends RecyclerView.Adapter {

    /**
     * Every cell gets this fixed pixel size, applied on each bind.
     */
    private int itemWidth = 0;
    private int itemHeight = 0;
    private List<Item> items;
    private Context context;
    ItemClickListener listener = null;

    /**
     * Constructor for GridAdapter
     *
     * @param items      List of Item to be displayed in GridView
     * @param context    Context used to load the images
     * @param itemWidth  The width of GridView item
     * @param itemHeight height of GridvViewItem
     * @param listener   callback for item clicks
     */
    public GridAdapter(List<Item> items, Context context, int itemWidth, int itemHeight, ItemClickListener listener) {
        this.items = items;
        this.context = context;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView adds the item view itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_view, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // The cast holds because onCreateViewHolder always returns this ViewHolder type.
        ViewHolder viewHolder = (ViewHolder) holder;
        // A failure for one item is logged and that cell keeps whatever a recycled view showed
        // before.
        try {
            Item item = items.get(position);
            // Glide cancels any earlier load into a recycled thumbnail, so a late image cannot
            // land in the wrong cell.
            Glide.with(context).load(item.path).into(viewHolder.thumbnail);

            RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(itemWidth, itemHeight);

            viewHolder.rootView.setLayoutParams(imgParams);

            // Both states are set on every bind because recycled views keep the previous item's
            // icon.
            viewHolder.selectionIcon.setImageResource(item.selected ? R.drawable.selected_icon : R.drawable.deselected_icon);
            viewHolder.rootView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Reports the position captured at bind time, so list changes must be followed
                    // by a notify call for it to stay current.
                    listener.onItemClick(position);
                }
            });
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    final class ViewHolder extends RecyclerView.ViewHolder {

        ImageView selectionIcon;
        ImageView thumbnail;
        View rootView;

        public ViewHolder(View view) {
            super(view);

            selectionIcon = (ImageView) view.findViewById(R.id.imgView);
            thumbnail = (ImageView) view.findViewById(R.id.gridimage);
            rootView = view;
        }
    }
}
