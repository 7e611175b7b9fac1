/*
 * Supplies fragments and page titles to a ViewPager from two package-visible lists, where entry i
 * of titles names fragment i. This class never adds to the lists itself.
 */
package com.torvonix.favorites;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public final class FavouritesPagerAdapter extends FragmentPagerAdapter {
    ArrayList<Fragment> fragments;
    ArrayList<String> titles;
    
    @Override
    public final Fragment getItem(final int position) {
        return this.fragments.get(position);
    }
    
    @Override
    public final int getCount() {
        return this.fragments.size();
    }
    
    public FavouritesPagerAdapter(final FragmentManager fragmentManager) {
        super(fragmentManager);
        this.fragments = new ArrayList<Fragment>();
        this.titles = new ArrayList<String>();
    }
    
    @Override
    public final CharSequence getPageTitle(final int index) {
        // titles must hold an entry for every fragment index, or this throws.
        return this.titles.get(index);
    }
    
    /**
     * Leaves the View-based startUpdate hook empty.
     */
    @Override
    public final void startUpdate(final android.view.View o) {
    }
}
