/*
 * Supplies a fixed set of fragments, each with a tab title, to a FragmentStatePagerAdapter.
 * addFrag appends to two parallel lists together, so index i in each belongs to the same page, and
 * getCount follows the fragment list.
 */
package com.mellator.sytalin.common.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class PagerAdapter extends FragmentStatePagerAdapter {
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public PagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return this.fragments.get(position);
    }

    @Override
    public int getCount() {
        return this.fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return this.titles.get(position);
    }

    public void addFrag(Fragment fragment, String title) {
        this.fragments.add(fragment);
        this.titles.add(title);
    }
}
