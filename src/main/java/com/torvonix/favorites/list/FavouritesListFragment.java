/*
 * Shows one category of favourites as a selectable, searchable list and reports selections to the
 * host activity. onCreateView reads the TYPE, limit and title arguments and copies that category's
 * items from FavouritesData. It then marks the ones already saved as favourites and binds them to
 * a FavouritesAdapter with this fragment as its callback. Row clicks come back through onProgress,
 * which asks the host to add or remove the selection. Search text arrives through a listener
 * registered on the activity in onActivityCreated and removed in onDestroyView, and the adapter's
 * filter result toggles the empty-state text through onPlay and onStop. The host must be a
 * FavouritesActivity that implements FragmentInteractionListener.
 */
package com.torvonix.favorites.list;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.torvonix.favorites.FavouritesActivity;
import com.torvonix.favorites.FavouritesAdapter;
import com.torvonix.favorites.FavouritesData;
import com.torvonix.favorites.R;
import com.torvonix.softcontroller.callback.PlaybackCallback;
import com.torvonix.softcontroller.db.FavouritesDao;
import com.torvonix.softcontroller.model.Shortcut;

import java.util.ArrayList;
import java.util.List;

public final class FavouritesListFragment extends Fragment implements PlaybackCallback
{
    private FavouritesAdapter adapter;
    private TextView emptyView;
    /**
     * The host, set in onAttach and cleared in onDetach.
     */
    FragmentInteractionListener listener;
    private int limit;
    private int listType;
    private final String logTag;
    private String pendingQuery;
    private RecyclerView recyclerView;
    FavouritesActivity.SearchQueryListener searchListener;
    private FavouritesData store;
    private String title;
    /**
     * This fragment's own list of the category's items; the adapter shows it as its full list. Its
     * elements are the Shortcut objects the store returned, not copies, so setting repeating
     * changes those objects.
     */
    private List<Shortcut> items;
    
    public FavouritesListFragment() {
        this.logTag = "FavListFragment";
        this.limit = 0;
        this.pendingQuery = null;
        this.title = null;
        // Forwards each query to the adapter's filter. It uses the adapter created in
        // onCreateView.
        this.searchListener = new FavouritesActivity.SearchQueryListener() {
            @Override
            public final void onSearch(final String query) {
                FavouritesListFragment.this.adapter.getFilter().filter(query);
            }
        };
    }
    
    /**
     * The values go into the arguments Bundle, so they are still there when the system recreates
     * the fragment.
     */
    public static FavouritesListFragment newInstance(final int type, final int limit, final String title) {
        final Bundle bundle = new Bundle();
        bundle.putInt("TYPE", type);
        bundle.putInt("limit", limit);
        bundle.putString("title", title);
        final FavouritesListFragment favouritesListFragment = new FavouritesListFragment();
        favouritesListFragment.setArguments(bundle);
        return favouritesListFragment;
    }
    
    @Override
    public final void onAttach(final Context context) {
        super.onAttach(context);
        if (context instanceof FragmentInteractionListener) {
            this.listener = (FragmentInteractionListener)context;
            return;
        }
        // A host that does not implement FragmentInteractionListener fails here at attach time.
        throw new RuntimeException(this.getContext().toString() + " must implement OnFragmentInteractionListener");
    }
    
    @Override
    public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle savedInstanceState) {
        final View inflate = layoutInflater.inflate(R.layout.fragment_fav_list, viewGroup, false);
        this.listType = this.getArguments().getInt("TYPE");
        this.limit = this.getArguments().getInt("limit");
        this.title = this.getArguments().getString("title");
        // Announces the screen each time the view is created; a title of "Apps" sends
        // FAVORITES|Apps.
        FavouritesData.getInstance(this.getContext()).sendBroadcast("intent_screen_display", "FAVORITES|" + this.title);
        new StringBuilder().append(this.listType);
        try {
            this.emptyView = (TextView)inflate.findViewById(R.id.empty_view);
            this.recyclerView = (RecyclerView)inflate.findViewById(R.id.recycler_view);
            this.recyclerView.setItemAnimator(new DefaultItemAnimator());
            final LinearLayoutManager layout = new LinearLayoutManager(this.getContext());
            this.recyclerView.setLayoutManager(layout);
            this.store = FavouritesData.getInstance(this.getContext());
            // restoreSelection marks this list before it is handed to the adapter, so the first
            // binding already shows saved favourites.
            this.items = new ArrayList<Shortcut>();
            this.items.addAll(this.store.takeItems(this.listType));
            this.restoreSelection();
            this.adapter = new FavouritesAdapter(this.getContext(), this.items, this);
            this.recyclerView.setAdapter(this.adapter);
            this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public final void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // Every change of scroll state, such as the start and end of a drag, notifies
                    // the host.
                    FavouritesListFragment.this.listener.onListScrolled();
                }
            });
        }
        catch (Exception ex) {
            // Setup errors are only logged, and the inflated view is still returned.
            Log.e("FavListFragment", "Exception init :", ex);
        }
        return inflate;
    }
    
    @Override
    public final void onResume() {
        super.onResume();
        new StringBuilder("onResume : ").append(this.listType);
        // Applies a non-empty search again on resume, so the rows match the text already entered.
        final String searchQuery = ((FavouritesActivity)this.getActivity()).searchQuery;
        if (!TextUtils.isEmpty(searchQuery)) {
            this.adapter.getFilter().filter(searchQuery);
        }
    }
    
    @Override
    public final void onProgress(final Object o, final int position) {
        try {
            final Shortcut shortcut = (Shortcut)o;
            // A selected item is removed through the host and unmarked. An unselected one is
            // marked only if trySelect accepts it; otherwise a toast reports the limit.
            if (shortcut.repeating) {
                this.listener.removeSelection(shortcut);
                final int index = this.items.indexOf(shortcut);
                this.items.get(index).repeating = false;
                this.adapter.notifyItemChanged(position);
            }
            else if (this.listener.trySelect(shortcut)) {
                final int index = this.items.indexOf(shortcut);
                this.items.get(index).repeating = true;
                this.adapter.notifyItemChanged(position);
            }
            else {
                FavouritesData.getInstance(this.getContext());
                // 12 is the maximum number of selectable favourites
                Toast.makeText(this.getContext(), this.getString(R.string.err_msg_limit_reach, new Object[] { Integer.toString(12) }), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception ex) {
            Log.e("FavListFragment", "Exception : ", ex);
        }
    }
    
    /**
     * Called by the host when this page is selected: applies the current search text to the list.
     */
    public final void refresh() {
        final String searchQuery = ((FavouritesActivity)this.getActivity()).searchQuery;
        // adapter is null until onCreateView has run, so an early call does nothing. A null or
        // empty query restores the full list.
        if (this.adapter != null) {
            this.adapter.getFilter().filter(searchQuery);
        }
    }

    /**
     * Marks as repeating each stored favourite of this category that equals an item in the list.
     * Stored entries not in the list are skipped, and a null result leaves every item unmarked. An
     * error is logged and keeps the marks made so far.
     */
    private void restoreSelection() {
        try {
            final Shortcut[] favouritesByCategory = FavouritesDao.getInstance(this.getContext()).getFavouritesByCategory(this.listType);
            if (favouritesByCategory != null) {
                for (int i = 0; i < favouritesByCategory.length; ++i) {
                    if (this.items.contains(favouritesByCategory[i])) {
                        final int index = this.items.indexOf(favouritesByCategory[i]);
                        this.items.get(index).repeating = true;
                    }
                }
            }
        }
        catch (Exception ex) {
            Log.e("FavListFragment", "Exception setUserSelection : ", ex);
        }
    }
    
    @Override
    public final void setUserVisibleHint(final boolean visible) {
        super.setUserVisibleHint(visible);
        // Rebinding when the page becomes visible makes rows show the current repeating flags.
        if (visible && this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }
    
    @Override
    public final void onDetach() {
        super.onDetach();
        this.listener = null;
    }
    
    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Removes this page's search listener so the destroyed view stops receiving queries. It
        // then filters with null, which restores the full list and calls onPlay or onStop
        // depending on whether it is empty.
        final FavouritesActivity activity = (FavouritesActivity)this.getActivity();
        if (activity != null && activity.listeners != null) {
            activity.listeners.remove(this.searchListener);
        }
        try {
            this.adapter.getFilter().filter(null);
        }
        catch (Exception ex) {
            Log.e("FavListFragment", "Exception Stop : ", ex);
        }
    }
    
    @Override
    public final void onPause() {
        super.onPause();
    }
    
    @Override
    public final void onPlay() {
        try {
            // After detaching getActivity() is null and nothing is done.
            if (this.getActivity() != null) {
                this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        FavouritesListFragment.this.emptyView.setVisibility(View.GONE);
                    }
                });
            }
        }
        catch (Exception ex) {
            Log.e("FavListFragment", "", ex);
        }
    }
    
    @Override
    public final void onSeek(final int position) {
    }
    
    @Override
    public final void onActivityCreated(final Bundle bundle) {
        super.onActivityCreated(bundle);
        final FavouritesActivity activity = (FavouritesActivity)this.getActivity();
        final FavouritesActivity.SearchQueryListener searchListener = this.searchListener;
        // Creates the activity's shared listener list if no page has created it yet; each page
        // then adds its own listener.
        if (activity.listeners == null) {
            activity.listeners = new ArrayList<FavouritesActivity.SearchQueryListener>();
        }
        activity.listeners.add(searchListener);
    }
    
    @Override
    public final void onStop() {
        super.onStop();
        try {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    FavouritesListFragment.this.emptyView.setVisibility(View.VISIBLE);
                    FavouritesListFragment.this.emptyView.setText(FavouritesListFragment.this.getString(R.string.err_empty, new Object[] { FavouritesListFragment.this.title.toLowerCase() }));
                }
            });
        }
        catch (Exception ex) {
            Log.e("FavListFragment", "", ex);
        }
    }
    
    /**
     * trySelect returns false when the host refuses a new selection, and onProgress then shows the
     * limit message. removeSelection undoes an accepted selection, and onListScrolled fires on
     * scroll state changes.
     */
    public interface FragmentInteractionListener
    {
        boolean trySelect(final Shortcut item);
        
        void removeSelection(final Shortcut item);
        
        void onListScrolled();
    }
}
