/*
 * Shows a list of Shortcut items in a RecyclerView and narrows it by a title search. The adapter
 * keeps two lists: allItems is the full list given to the constructor, and items is the list on
 * screen. Both start as the same list object, and the filter replaces items with a new list for
 * each non-empty query. Rows are bound from items and marked by each item's repeating flag, and a
 * row click passes the item and its position to the PlaybackCallback. The filter reports back
 * through the same callback: onPlay when rows remain and onStop when none do.
 */
package com.torvonix.favorites;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.torvonix.softcontroller.callback.PlaybackCallback;
import com.torvonix.softcontroller.model.Shortcut;

import java.util.ArrayList;
import java.util.List;

public final class FavouritesAdapter extends RecyclerView.Adapter implements Filterable {
    private Context context;
    /**
     * The list on screen. The constructor makes it the same object as allItems, and an empty query
     * makes it that object again.
     */
    List<Shortcut> items;
    PlaybackCallback listener;
    /**
     * The full, unfiltered list that every search runs over.
     */
    private List<Shortcut> allItems;
    String tag;
    private int emptyState;
    private int selectionState;
    
    @Override
    public final int getItemCount() {
        return this.items.size();
    }
    
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
        return new FavouriteViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_child_list_favorites, viewGroup, false));
    }
    
    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder w, final int index) {
        final FavouriteViewHolder favouriteViewHolder = (FavouriteViewHolder)w;
        try {
            final Shortcut shortcut = this.items.get(index);
            favouriteViewHolder.nameText.setText(shortcut.title);
            // The indicator is VISIBLE (0) for a repeating item and INVISIBLE (4) otherwise, so it
            // keeps its layout space either way.
            favouriteViewHolder.indicatorView.setVisibility(shortcut.repeating ? 0 : 4);
            // Repeating rows get the selected background. Other rows get color 0, which is fully
            // transparent and also clears a background left on a recycled holder.
            favouriteViewHolder.innerContainer.setBackgroundColor(shortcut.repeating ? this.context.getResources().getColor(R.color.selected_item_background) : 0);
            // The position is read when the click happens, and the item is read from the list
            // visible at that time.
            favouriteViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    final int position = favouriteViewHolder.getAdapterPosition();
                    // NO_POSITION means the holder has no current place in the data, so there is
                    // no item to report.
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    final String logTag = FavouritesAdapter.this.tag;
                    new StringBuilder("Click ").append(FavouritesAdapter.this.items.get(position).title);
                    FavouritesAdapter.this.listener.onProgress(FavouritesAdapter.this.items.get(position), position);
                }
            });
            final RequestOptions options = new RequestOptions();
            options.placeholder(R.drawable.placeholder);
            // The image cache key includes the stored favourite revision number, or -1 when none
            // is stored. Images cached under one revision are therefore not reused after it
            // changes, even for the same URL.
            options.signature(new com.bumptech.glide.signature.ObjectKey(Integer.valueOf(FavouritesData.getInstance(this.context).context.getSharedPreferences("sc_pref", Context.MODE_PRIVATE).getInt("favourite_json_revision_no", -1))));
            options.dontAnimate();
            Glide.with(this.context).load(shortcut.subtitle).apply(options).into(favouriteViewHolder.imageView);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    @Override
    public final int getItemViewType(final int position) {
        // Hidden items get view type 0 and the others get 1. onCreateViewHolder ignores the type,
        // so both use the same layout.
        return this.items.get(position).hidden ? 0 : 1;
    }
    
    public FavouritesAdapter(final Context context, final List<Shortcut> allItems, final PlaybackCallback listener) {
        this.tag = "FavoritesAdapter";
        this.selectionState = 0;
        this.emptyState = 0;
        this.context = context;
        this.allItems = allItems;
        this.items = allItems;
        this.listener = listener;
    }
    
    @Override
    public final Filter getFilter() {
        return new Filter() {
            @Override
            protected final FilterResults performFiltering(final CharSequence constraint) {
                // Starts as the list on screen, so if filtering throws, the current rows are
                // published again unchanged.
                List<Shortcut> result = FavouritesAdapter.this.items;
                try {
                    // An empty or null constraint, as onDestroyView sends, restores the full list.
                    if (TextUtils.isEmpty(constraint)) {
                        result = FavouritesAdapter.this.allItems;
                    }
                    else {
                        final String query = constraint.toString();
                        final List<Shortcut> filtered = new ArrayList<Shortcut>();
                        final String logTag = FavouritesAdapter.this.tag;
                        new StringBuilder("Count : ").append(FavouritesAdapter.this.allItems.size());
                        for (final Shortcut shortcut : FavouritesAdapter.this.allItems) {
                            // A case-insensitive substring test on the title: the query "tv"
                            // matches "Smart TV". Items equal to one already kept are dropped. A
                            // null title throws, and the catch keeps the list on screen.
                            if (shortcut.title.toLowerCase().contains(query.toLowerCase()) && !filtered.contains(shortcut)) {
                                filtered.add(shortcut);
                            }
                        }
                        result = filtered;
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                final FilterResults filterResults = new FilterResults();
                // publishResults reads count: above zero means rows remain.
                filterResults.count = result.size();
                filterResults.values = result;
                return filterResults;
            }
            
            @Override
            protected final void publishResults(final CharSequence charSequence, final FilterResults filterResults) {
                final String logTag = FavouritesAdapter.this.tag;
                new StringBuilder("Count : ").append(filterResults.count);
                // A non-empty result calls onPlay and an empty one calls onStop; both call notifyDataSetChanged()
                // first.
                if (filterResults.count > 0) {
                    FavouritesAdapter.this.items = (List<Shortcut>)filterResults.values;
                    FavouritesAdapter.this.notifyDataSetChanged();
                    FavouritesAdapter.this.listener.onPlay();
                }
                else {
                    final String emptyTag = FavouritesAdapter.this.tag;
                    FavouritesAdapter.this.items = (List<Shortcut>)filterResults.values;
                    FavouritesAdapter.this.notifyDataSetChanged();
                    FavouritesAdapter.this.listener.onStop();
                }
            }
        };
    }
    
    /**
     * Looks up each row's child views once, so binding does not search the layout again.
     */
    final class FavouriteViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        View rootView;
        RelativeLayout innerContainer;
        ImageView imageView;
        TextView nameText;
        ImageView indicatorView;
        
        public FavouriteViewHolder(final View view) {
            super(view);
            this.iconView = (ImageView)view.findViewById(R.id.icon);
            this.rootView = view;
            this.innerContainer = (RelativeLayout)view.findViewById(R.id.innerContainer);
            this.imageView = (ImageView)view.findViewById(R.id.img);
            this.nameText = (TextView)view.findViewById(R.id.txtItemName);
            this.indicatorView = (ImageView)view.findViewById(R.id.indicator);
        }
    }
}
