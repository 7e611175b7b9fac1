/*
 * Shows favorite shortcuts in a three-by-four grid and loads each icon with Glide from the
 * shortcut's subtitle, or a fixed plus image when the item is flagged pressed. The Filter narrows
 * the shown list by matching titles against the full list kept at construction, then swaps the
 * list and refreshes. Icon size is measured once through a pre-draw listener into shared fields
 * that later loads use as the override size. Clicks go to onProgress, and long clicks on
 * non-pressed items go to onSeek.
 */
package com.torvonix.softcontroller.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.torvonix.airtel.softgamepad.R;
import com.torvonix.softcontroller.AppSettings;
import com.torvonix.softcontroller.callback.PlaybackCallback;
import com.torvonix.softcontroller.model.Shortcut;
import com.torvonix.softcontroller.status.PrefKey;

import java.util.ArrayList;
import java.util.List;

public final class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.FavoriteViewHolder> implements Filterable {
    String tag = FavoritesAdapter.class.getSimpleName();
    List<Shortcut> items;
    PlaybackCallback listener;
    private Context context;
    /**
     * Full list that every filter pass searches; items holds what is currently displayed.
     */
    private List<Shortcut> allItems;
    private int containerWidth = 0;
    private int containerHeight = 0;
    /**
     * Measured icon size, shared by all holders; it stays zero until a pre-draw pass after a bind
     * fills it in.
     */
    int imageWidth = 0, imageHeight = 0;

    @Override
    public final FavoriteViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(
                R.layout.layout_fav_child, viewGroup, false);
        return new FavoriteViewHolder(v);
    }

    @Override
    public final void onBindViewHolder(final FavoriteViewHolder favoriteHolder, final int position) {
        try {

            final Shortcut item = items.get(position);

            favoriteHolder.itemContainer.getLayoutParams().height = (containerHeight / 4);
            favoriteHolder.itemContainer.getLayoutParams().width = (containerWidth / 3);
            // The listener is added only while a dimension is still zero, and it removes itself
            // after its first call. Returning false cancels that one draw pass, and a zero
            // measurement leaves the stored value unchanged.
            if (imageWidth == 0 || imageHeight == 0)
                favoriteHolder.icon.getViewTreeObserver().addOnPreDrawListener(
                        new ViewTreeObserver.OnPreDrawListener() {
                            public boolean onPreDraw() {
                                if (favoriteHolder.icon.getMeasuredWidth() != 0)
                                    imageWidth = favoriteHolder.icon.getMeasuredWidth();
                                if (favoriteHolder.icon.getMeasuredHeight() != 0)
                                    imageHeight = favoriteHolder.icon.getMeasuredHeight();
                                favoriteHolder.icon.getViewTreeObserver().removeOnPreDrawListener(this);
                                return false;
                            }
                        });

            RequestOptions options = new RequestOptions();
            options.placeholder(R.drawable.fav_placeholder);
            // Uses whatever size earlier binds measured; on the very first bind both values are
            // still zero because the pre-draw callback runs later.
            options.override(imageWidth, imageHeight);
            AppSettings settings = AppSettings.getInstance(context);
            // The revision number stored under "sc_pref" (or -1 if absent) becomes the Glide
            // signature, so bumping it makes Glide treat the same source as a new cache entry and
            // reload it.
            int uniqueCode = settings.context.getSharedPreferences("sc_pref", Context.MODE_PRIVATE)
                    .getInt(PrefKey.FAVOURITE_REVISION_NO.key, -1);
            options.signature(new ObjectKey(uniqueCode));

            // add images
            if (item.pressed) {
                Glide.with(context).load(R.drawable.fav_plus).apply(options).into(favoriteHolder.icon);
            } else {
                // Shortcut icons load without Glide's transition animation; the plus image keeps
                // the default.
                options.dontAnimate();
                Glide.with(context).load(item.subtitle).apply(options).into(favoriteHolder.icon);
            }

            // Corner indexes 0, 2, 9 and 11 are fixed for a 12-cell grid of three columns. Pressed
            // cells get a transparent background instead.
            if (!item.pressed) {
                if (position == 0) {
                    favoriteHolder.rootView.setBackgroundResource(R.drawable.item_top_left);
                } else if (position == 2) {
                    favoriteHolder.rootView.setBackgroundResource(R.drawable.item_top_right);
                } else if (position == 9) {
                    favoriteHolder.rootView.setBackgroundResource(R.drawable.item_bottom_left);
                } else if (position == 11) {
                    favoriteHolder.rootView.setBackgroundResource(R.drawable.item_bottom_right);
                } else {
                    favoriteHolder.rootView.setBackgroundResource(R.drawable.item_shape);
                }
            } else {
                favoriteHolder.rootView.setBackgroundResource(android.R.color.transparent);
            }
            // The remove badge is shown only for items whose repeating flag is set.
            favoriteHolder.removeContainer.setVisibility(item.repeating ? View.VISIBLE : View.GONE);

            favoriteHolder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public final boolean onLongClick(View v) {
                    if (!item.pressed) listener.onSeek(position);
                    // Returning true consumes the long press, even for pressed items, so no
                    // ordinary click follows it.
                    return true;
                }
            });

            favoriteHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // The list is read at tap time, so after a filter swap the position indexes
                    // whichever list is current then.
                    listener.onProgress(items.get(position), position);
                }
            });
        } catch (Exception e) {
            // Any exception during the bind is printed and swallowed, which can leave the holder
            // only partly bound.
            e.printStackTrace();
        }


    }

    @Override
    public final int getItemViewType(int position) {
        if (items.get(position).active) return 0;
        return 1;
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    public FavoritesAdapter(Context context, List<Shortcut> items, int width, int height, PlaybackCallback listener) {
        this.context = context;
        this.items = items;
        // Both fields start as the same list reference; publishResults replaces only items, so
        // allItems stays the unfiltered source.
        this.allItems = items;
        this.containerWidth = width;
        this.containerHeight = height * 98 / 100;
        this.listener = listener;
    }

    @Override
    public final Filter getFilter() {
        return new Filter() {
            @Override
            protected final FilterResults performFiltering(CharSequence c) {
                // Starting from the full list means that if matching throws, for example on a null
                // title, the full list is returned.
                List<Shortcut> filtered = allItems;
                try {
                    if (TextUtils.isEmpty(c)) {
                        filtered = allItems;
                    } else {
                        // Matching is a case-insensitive substring test in the default locale; for
                        // example, "Rac" matches "Car Racing" and "racer".
                        String filterPattern = c.toString().toLowerCase();
                        List<Shortcut> result = new ArrayList<>();
                        for (Shortcut search : allItems) {
                            // Entries already collected, judged by Shortcut.equals, are skipped so
                            // the result holds no duplicates.
                            if (search.title.toLowerCase().contains(filterPattern))
                                if (!result.contains(search)) result.add(search);
                        }
                        filtered = result;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                FilterResults filterResults = new FilterResults();
                filterResults.count = filtered.size();
                filterResults.values = filtered;
                return filterResults;
            }

            @Override
            protected final void publishResults(CharSequence c, FilterResults results) {
                // refresh the list with filtered data
                items = (List<Shortcut>) results.values;
                // Every filter result triggers a full rebind, which also reruns the
                // corner-background and sizing logic.
                notifyDataSetChanged(); // reload the list
            }
        };
    }

    final class FavoriteViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout removeContainer, itemContainer;
        ImageView icon;
        View rootView;

        public FavoriteViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);

            rootView = itemView;

            removeContainer = itemView.findViewById(R.id.remove_container);
            itemContainer = itemView.findViewById(R.id.item_container);

        }
    }
}
