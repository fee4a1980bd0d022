/*
 * Provides the UserCenterActivity variant of the two-page region and station picker: a TabLayout
 * over a ViewPager whose pages are RegionFragment2 and StationFragment2, each wired back to this
 * container. Tab labels come from the activity instance's chosen names, falling back to prompts
 * when a name is empty. Tabs and pager are kept in step through listeners in both directions.
 * While the view exists, RongQiEventMess events pick the page by name.
 */
package com.seldavia.sell.aftersalesregister.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.seldavia.sell.aftersalesregister.R;
import com.seldavia.sell.aftersalesregister.UserCenterActivity;
import com.seldavia.sell.aftersalesregister.adapters.RegionStationChooseAdapter;
import com.seldavia.sell.aftersalesregister.events.RongQiEventMess;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RongQiFragment2 extends Fragment {
    /**
     * Static fields, so RegionFragment2 and other code see whichever instance created its view
     * last.
     */
    public static ViewPager viewpager;
    public static TabLayout tablayout;
    private View inflate;
    private ArrayList<Fragment> fragmenData;
    private RegionStationChooseAdapter aPagerAdapter;
    private UserCenterActivity userCenterActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for bindPopWindowData; onAttach runs before onActivityCreated, so the reference is
        // set by the time the tabs are built.
        userCenterActivity = (UserCenterActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        inflate = inflater.inflate(R.layout.fragment_region_container_layout, container, false);
        tablayout = (TabLayout) inflate.findViewById(R.id.tablayout);
        viewpager = (ViewPager) inflate.findViewById(R.id.view_pager);
        // Registered only while the view exists; onDestroyView unregisters, so a later
        // RongQiEventMess no longer moves this pager.
        EventBus.getDefault().register(this);
        return inflate;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        aPagerAdapter = new RegionStationChooseAdapter(getChildFragmentManager(), null);
        // The pager gets an empty adapter first, and bindPopWindowData then fills it through
        // addRes.
        viewpager.setAdapter(aPagerAdapter);
        //绑定一些弹出框数据
        bindPopWindowData();
        tablayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab index equals page index because tabs and pages are both added in region,
                // station order.
                viewpager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                viewpager.setCurrentItem(tab.getPosition());
            }
        });
        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Keeps the tab indicator following a swipe; for example, position 0 with offset
                // 0.3 puts it 30 percent of the way toward tab 1.
                tablayout.setScrollPosition(position, positionOffset, true);
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }


    /*
             * 绑定一些弹出框数据
             * 1.对应Fragment的加载
             * 2.设置对应tab的属性
             * */

    private void bindPopWindowData() {
        //第一个tab
        if ("".equals(userCenterActivity.mRegionChooseName)) {
            // An empty stored region name means nothing is chosen yet, so the prompt label is used
            // instead.
            TabLayout.Tab tab = tablayout.newTab().setText("请选择工贸");
            tablayout.addTab(tab);
        } else {
            TabLayout.Tab tab = tablayout.newTab().setText(userCenterActivity.mRegionChooseName);
            tablayout.addTab(tab);
        }
        //第二个tab
        if (("".equals(userCenterActivity.mStationChooseName))) {
            TabLayout.Tab tab = tablayout.newTab().setText("请选择服务商");
            tablayout.addTab(tab);
        } else {
            TabLayout.Tab tab = tablayout.newTab().setText(userCenterActivity.mStationChooseName);
            tablayout.addTab(tab);
        }
        //设置viewpage对应的Fragment
        fragmenData = new ArrayList<>();
        // Page 0 is the region list and page 1 the station list; RegionFragment2 jumps to page 1
        // after a new region is picked.
        RegionFragment2 regionFragment2 = new RegionFragment2();
        regionFragment2.setMainFragment(this);
        fragmenData.add(regionFragment2);
        StationFragment2 stationFragment2 = new StationFragment2();
        stationFragment2.setMainFragment(this);
        fragmenData.add(stationFragment2);
        //设置适配器
        aPagerAdapter.addRes(fragmenData);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RongQiMessage(RongQiEventMess messageEvent) {
        // Page names map to indexes 0 and 1; unknown values leave the pager where it is.
        if ("region".equals(messageEvent.getPos())) {
            viewpager.setCurrentItem(0);
        } else if ("station".equals(messageEvent.getPos())) {
            viewpager.setCurrentItem(1);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }
}
