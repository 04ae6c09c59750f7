package com.dordelix.mp3tagedit.multipickerfragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Page i is fragments[i], titled labels[i].
 */
public class PickerFragmentPagerAdapter extends FragmentPagerAdapter {
    private final Fragment[] fragments;
    private final String[] labels;

    public PickerFragmentPagerAdapter(FragmentManager fragmentManager, Fragment[] fragments, String[] labels) {
        super(fragmentManager);
        this.fragments = fragments;
        this.labels = labels;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return labels[position];
    }
}
