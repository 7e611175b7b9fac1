package com.torvonix.favorites;

import android.support.v4.app.Fragment;
import android.support.v4.app.i;
import android.support.v4.app.m;

import java.util.ArrayList;

/**
 * fragments and titles are parallel lists, so add to both at the same index. The page count comes
 * from fragments alone.
 */
public final class FavouritesPagerAdapter extends m {
    ArrayList<Fragment> fragments;
    ArrayList<String> titles;
    
    @Override
    public final Fragment a(final int position) {
        return this.fragments.get(position);
    }
    
    @Override
    public final int b() {
        return this.fragments.size();
    }
    
    public FavouritesPagerAdapter(final i fragmentManager) {
        super(fragmentManager);
        this.fragments = new ArrayList<Fragment>();
        this.titles = new ArrayList<String>();
    }
    
    @Override
    public final CharSequence b(final int index) {
        return this.titles.get(index);
    }
    
    @Override
    public final void a(final Object o) {
    }
}
