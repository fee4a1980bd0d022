/*
 * Shows the region list backed by UserCenterActivity's static RegionModel and reacts only when the
 * tapped position differs from the stored selection. A change updates the stored position, redraws
 * the list, moves the container's pager to its second page, renames the first tab, posts a sticky
 * RegionEventMess and sets the station position to -1. The container must be set through
 * setMainFragment before clicks arrive.
 */
package com.seldavia.sell.aftersalesregister.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.seldavia.sell.aftersalesregister.R;
import com.seldavia.sell.aftersalesregister.UserCenterActivity;
import com.seldavia.sell.aftersalesregister.adapters.RegionListAdapter;
import com.seldavia.sell.aftersalesregister.adapters.RegionListAdapter2;
import com.seldavia.sell.aftersalesregister.beans.RegionModel;
import com.seldavia.sell.aftersalesregister.events.RegionEventMess;

import org.greenrobot.eventbus.EventBus;

public class RegionFragment2 extends Fragment implements RegionListAdapter.RegionItemClickInterface {
    private RegionListAdapter2 adapter;
    private View inflate;
    private RecyclerView mRcyclerView;
    public RongQiFragment2 rongQiFragment2;
    private UserCenterActivity userCenterActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Ties this fragment to UserCenterActivity; attaching it anywhere else throws
        // ClassCastException at this cast.
        userCenterActivity = (UserCenterActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        inflate = inflater.inflate(R.layout.fragment_region_layout2, null);
        initView(inflate);
        return inflate;
    }

    private void initView(View inflate) {
        mRcyclerView = (RecyclerView) inflate.findViewById(R.id.region_list);
        mRcyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new RegionListAdapter2(getContext(), UserCenterActivity.mRegionModel, this);
        mRcyclerView.setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void regionItemClickListener(int pos, boolean isTop) {
        // isTop is ignored here, so pos indexes getRegions() directly and must be within its size.
        String name = UserCenterActivity.mRegionModel.getData().getRegions().get(pos).getName();
        Log.e("---", "regionItemClickListener: " + name);
        //发送地区改变的消息，要将服务商修改为默认的值
        if (UserCenterActivity.mRegionChoosePos != pos) {
            UserCenterActivity.mRegionChoosePos = pos;
            adapter.notifyDataSetChanged();
            rongQiFragment2.viewpager.setCurrentItem(1);
            rongQiFragment2.tablayout.getTabAt(0).setText(name);
            //用粘性事件通知选中的地区已改变
            EventBus.getDefault().postSticky(new RegionEventMess(name, 1));
            UserCenterActivity.mStationChoosePos = -1;
            // The name goes into the activity field that RongQiFragment2 reads to label the first
            // tab the next time it builds its tabs.
            userCenterActivity.mRegionChooseName = name;
        }
    }

    public void setMainFragment(RongQiFragment2 rongQiFragment) {
        this.rongQiFragment2 = rongQiFragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }
}
