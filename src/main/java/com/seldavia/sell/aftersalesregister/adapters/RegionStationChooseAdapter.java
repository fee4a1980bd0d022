/*
 * Serves the popup's pages from a list of fragments that can be swapped whole. The page count
 * follows whatever list is current, so a null list shows no pages.
 */
package com.seldavia.sell.aftersalesregister.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the region/station popup: 0 the region list, 1 the station list.
 */
public class RegionStationChooseAdapter extends FragmentPagerAdapter {
    private List<Fragment> list;

    public RegionStationChooseAdapter(FragmentManager fm, List<Fragment> list) {
        super(fm);
        this.list = list;
    }

    /**
     * Replaces the list and calls notifyDataSetChanged so the pager reads getCount again.
     */
    public void addRes(ArrayList<Fragment> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return list.get(position);
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }
}
