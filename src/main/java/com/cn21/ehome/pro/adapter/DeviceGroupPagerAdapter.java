package com.cn21.ehome.pro.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.j;
import android.util.SparseArray;

import com.cn21.ehome.pro.x_base.BaseFragment;

public class DeviceGroupPagerAdapter<CF extends BaseFragment> extends j {
    private SparseArray<CF> fragments;

    public DeviceGroupPagerAdapter(FragmentManager fm, SparseArray<CF> deviceListGroupFragments){
        super(fm);
        this.fragments = deviceListGroupFragments;
    }

    @Override
    public Fragment getItem(int position) {
        // Keys must run from 0 to size-1, since SparseArray.get returns null for a missing key.
        return this.fragments.get(position);
    }

    @Override
    public int getCount() {
        return this.fragments.size();
    }
}
