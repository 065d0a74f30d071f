/*
 * Hosts the message pages in a CustomViewPager whose tab strip lives in MainActivity's shared tab
 * views. Each time the fragment becomes visible it rebuilds the tab adapter, the grid of tab
 * columns, the tab bar config and a fresh page set, then selects page 0. Tab clicks move the
 * pager, and page changes highlight the matching tab, so the two stay in step.
 */
package com.cn21.ehome.pro.fragment;

import android.app.Activity;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.cn21.ehome.pro.R;
import com.cn21.ehome.pro.adapter.VideoTabAdapter;
import com.cn21.ehome.pro.x_base.BaseFragment;
import com.cn21.ehome.pro.x_activity.MainActivity;
import com.cn21.ehome.pro.x_config.AppConfig;
import com.cn21.ehome.pro.x_utils.DensityUtils;
import com.cn21.ehome.pro.x_widget.x_custom.ColumnGridConfig;
import com.cn21.ehome.pro.x_widget.x_custom.CustomHorizontalScrollView;
import com.cn21.ehome.pro.x_widget.x_custom.CustomViewPager;
import com.cn21.ehome.pro.x_widget.x_custom.TabBarConfig;

public class MessageTabFragment extends BaseFragment {
    private CustomHorizontalScrollView tabScrollView;
    /**
     * Cleared and refilled on every visible call, so each time a new MessageFragment replaces the
     * previous one at index 0, the only index filled.
     */
    private SparseArray<BaseFragment> fragmentCache = new SparseArray<>();
    private CustomViewPager viewPager;
    private LinearLayout tabContainer;
    private String[] tabTitles;
    private int selectedPage;



    @Override
    protected void initBeforeView() {
        // The number of titles sets how many tab columns the grid gets.
        tabTitles = AppConfig.messageTypeNames;
    }

    @Override
    public int getLayoutId() {
        return R.layout.child_fragment_message;
    }

    @Override
    public void initView(View view) {
        // The host must be MainActivity. The tab strip views belong to it and are shared rather
        // than inflated by this fragment.
        tabScrollView = ((MainActivity) context).deviceTabScrollView;
        tabContainer = ((MainActivity) context).deviceTabLayout;
        viewPager = findView(view, R.id.cvp_message_fragment);
    }

    @Override
    public void initData(Activity activity) {

    }

    @Override
    public void onUserVisibilityChanged(Activity activity, boolean isUserVisibleHint) {
        if (isUserVisibleHint) {
            // Every visible call starts again from the first page, whatever page was selected
            // before.
            selectedPage = 0;
            viewPager.reset();

            VideoTabAdapter tabGroupItemAdapter = new VideoTabAdapter(getActivity(), tabTitles);
            tabGroupItemAdapter.setOnTabClickListener(position -> viewPager.setCurrentItem(position));

            // Each tab column is 80 dp, converted to pixels for the screen density.
            int columnWidth = DensityUtils.dpToPx(getActivity(), 80f);
            ColumnGridConfig gridConfig = new ColumnGridConfig(context, columnWidth, tabTitles.length, tabGroupItemAdapter,tabContainer, 1);
            tabScrollView.populateGrid(gridConfig);

            TabBarConfig tabBarConfig = new TabBarConfig(getContext(), tabScrollView, tabTitles, tabGroupItemAdapter, getChildFragmentManager());

            fragmentCache.clear();
            fragmentCache.append(0, new MessageFragment());
            viewPager.setTabBarConfig(tabBarConfig);
            viewPager.setFragments(fragmentCache);
            viewPager.setScrollDuration(getContext(), true, 500);
            viewPager.setOnPageSelectedListener(position -> {
                selectedPage = position;
                tabGroupItemAdapter.selectTab(position);
            });

            viewPager.setCurrentItem(selectedPage);
        }
    }

    @Override
    public void onWidgetClick(View v) {

    }

    @Override
    public boolean handleTouch(View view, MotionEvent motionEvent) {
        return false;
    }
}
