/*
 * Pager adapter backed by two parallel lists. Each addFragment appends a fragment and its title at
 * the same index, so getItem and getPageTitle stay aligned and getCount is the number of fragments
 * added.
 */
package com.tellevel.astrachat.views;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class FragmentTabAdapter extends FragmentPagerAdapter {

    /**
     * A capacity of 3 is only the initial size; more fragments can be added.
     */
    private final List<Fragment> fragments = new ArrayList<>(3);
    private final List<String> titles = new ArrayList<>(3);

    public FragmentTabAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // A position outside the added range throws from the list.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
