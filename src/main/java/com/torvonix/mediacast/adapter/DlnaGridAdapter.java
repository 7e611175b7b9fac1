/*
 * Feeds a grid of MediaItem cells, each sized to the fixed width and height given to the
 * constructor. The adapter loads each cell's thumbnail with Glide, using a source that depends on
 * the media type. For "video" it loads a path resolved from the file URI. For "audio" it loads the
 * album art URI. For any other type it loads the file URI directly as an image. Each cell also
 * shows the item name and a selected or unselected icon from item.selected.
 */
package com.torvonix.mediacast.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.RequestBuilder;
import com.torvonix.c.AppResources;
import com.torvonix.mediacast.dlna.media.ThumbnailLoader;
import com.torvonix.mediacast.media.MediaItem;

import java.io.File;
import java.util.List;

public final class DlnaGridAdapter extends BaseAdapter {

    private Context context;
    private int itemHeight,itemWidth;
    private List<MediaItem> items;
    private ThumbnailLoader uriResolver;
    /**
     * Compared exactly with "video" and "audio". Any other value, including case variants, takes
     * the image branch.
     */
    private String mediaType;

    public DlnaGridAdapter(Context context, List<MediaItem> items, int width, int height, String type) {

        this.items = items;
        this.context = context;
        this.itemHeight = height;
        this.itemWidth = width;
        this.mediaType = type;
        this.uriResolver = new ThumbnailLoader(this.context, this.mediaType);
    }

    public final int getCount() {

        return (this.items.size());
    }

    public final Object getItem(int i) {

        return (this.items.get(i));
    }

    public final long getItemId(int i) {

        // Position doubles as the id, so ids are stable only while the list order is unchanged.
        return (i);
    }

    public final View getView(int i, View view, ViewGroup viewGroup) {

        View vi = view;
        try {
            ViewHolder holder;
            // Views are inflated only when there is no recycled view. The holder is stored as the
            // view's tag, and recycled cells keep their size, so the layout params are set once.
            if (vi == null) {
                holder = new ViewHolder();
                // Inflating with a null parent drops the XML root's layout params, which is why
                // explicit AbsListView.LayoutParams are applied just below.
                vi = LayoutInflater.from(context).inflate(AppResources.layout.dlna_grid_item, null);
                holder.thumbnail = vi.findViewById(AppResources.id.gridimage);
                holder.selectImage = vi.findViewById(AppResources.id.selectimage);
                holder.label = vi.findViewById(AppResources.id.gridtext);
                final AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(this.itemWidth, this.itemHeight);
                vi.setLayoutParams(layoutParams);
                vi.setTag(holder);
            }
            final MediaItem item = this.items.get(i);
            holder = (ViewHolder) vi.getTag();
            RequestBuilder<Drawable> rb;
            RequestOptions requestOptions = new RequestOptions();
            if (this.mediaType.equals("video")) {
                // Each branch sets its own placeholder icon, which Glide shows until the thumbnail
                // loads.
                requestOptions.placeholder(AppResources.drawable.dlna_videos_icon);
                final Uri uri = Uri.fromFile(new File(item.path));
                final String path = ThumbnailLoader.getPathFromUri(this.context, uri);
                rb = Glide.with(this.context).setDefaultRequestOptions(requestOptions).load(path).clone();
                rb.into(holder.thumbnail);
            } else if (this.mediaType.equals("audio")) {
                requestOptions.placeholder(AppResources.drawable.dlna_audios_icon);
                final Uri uri = ThumbnailLoader.getAlbumArtUri(this.context, item.path);
                rb = Glide.with(this.context).setDefaultRequestOptions(requestOptions).load(uri).clone();
                rb.into(holder.thumbnail);
            } else {
                final Uri uri = Uri.fromFile(new File(item.path));
                requestOptions.placeholder(AppResources.drawable.dlna_images_icon);
                rb = Glide.with(this.context).setDefaultRequestOptions(requestOptions).load(uri).clone();
                rb.into(holder.thumbnail);
            }
            holder.label.setText(item.name);
            // The icon is reset on every bind, so a recycled cell never keeps the previous item's
            // selection state.
            holder.selectImage.setImageResource(item.selected ? AppResources.drawable.dlna_select_all_icon : AppResources.drawable.dlna_not_selected_icon);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vi;
    }

    /**
     * Caches the three child views so recycled cells skip findViewById on each bind.
     */
    final class ViewHolder {
        public TextView label;
        public ImageView selectImage,thumbnail;
    }
}
