/*
 * Supplies the fragments of a tab pager: position 0 builds a TranzakcioFragment and position 1 a
 * FunkcioFragment. The page count is the numOfTabs the caller passed.
 */
package com.braronex;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class PageAdapter extends FragmentPagerAdapter {

    private Context myContext;
    private int numOfTabs;

    public PageAdapter(Context context, FragmentManager fm, int numOfTabs) {
        super(fm);
        myContext = context;
        this.numOfTabs = numOfTabs;
    }

    @Override
    public Fragment getItem(int position) {
        // Returns a fresh fragment per call; the pager asks only when it holds none for that
        // position.
        switch (position){
            case 0:
                return new TranzakcioFragment();
            case 1:
                return new FunkcioFragment();
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return numOfTabs;
    }
}
