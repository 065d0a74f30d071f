/*
 * Serves a fixed set of fragments as ViewPager pages, using the page position as the key into the
 * SparseArray. When the pager marks a page as primary before that fragment has been added, the
 * call is held back. It is then replayed right after finishUpdate has committed the fragment.
 */
package com.cn21.ehome.pro.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.cn21.ehome.pro.x_base.BaseFragment;

public class DeviceGroupPagerAdapter<CF extends BaseFragment> extends FragmentPagerAdapter {
    private SparseArray<CF> fragments;
    /**
     * A page that becomes primary before its fragment is added gets the visible hint only after
     * finishUpdate has added it.
     */
    private Object pendingPrimary;
    /**
     * Holds the position that goes with the deferred primary page, and is only read when one is
     * pending.
     */
    private int pendingPosition;

    public DeviceGroupPagerAdapter(FragmentManager fm, SparseArray<CF> deviceListGroupFragments){
        super(fm);
        this.fragments = deviceListGroupFragments;
    }

    @Override
    public Fragment getItem(int position) {
        // The position is used as a SparseArray key, so the keys must run from 0 to size()-1. Any
        // missing key returns null for that page.
        return this.fragments.get(position);
    }

    @Override
    public int getCount() {
        return this.fragments.size();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Only an added fragment goes straight to the base class, which sets its menu visibility
        // and user-visible hint.
        if (((Fragment) object).isAdded()) {
            super.setPrimaryItem(container, position, object);
        } else {
            // Only the latest deferred page is kept: a second early call replaces the first.
            pendingPrimary = object;
            pendingPosition = position;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        // The base call commits the pending fragment transaction, so the deferred fragment is
        // added before its hint is applied below.
        super.finishUpdate(container);
        if (pendingPrimary != null) {
            Object primary = pendingPrimary;
            // The pending field is cleared before the replay, so a later finishUpdate does not
            // apply the same page again.
            pendingPrimary = null;
            super.setPrimaryItem(container, pendingPosition, primary);
        }
    }
}
