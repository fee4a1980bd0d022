/*
 * Shows the region list from the activity's shared RegionModel and, on a tap, publishes the chosen
 * region name. A click either names the header city or picks a region by position. Either way it
 * records the choice in ScalesMainActivity's static state, moves the container's pager to the
 * second page, relabels the first tab and posts a sticky RegionEventMess. setMainFragment must be
 * called before any click, because the click handler reaches the pager and tabs through the stored
 * container.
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
import android.widget.Toast;

import com.seldavia.sell.aftersalesregister.R;
import com.seldavia.sell.aftersalesregister.ScalesMainActivity;
import com.seldavia.sell.aftersalesregister.adapters.RegionListAdapter;
import com.seldavia.sell.aftersalesregister.beans.RegionModel;
import com.seldavia.sell.aftersalesregister.events.RegionEventMess;
import com.seldavia.test.commonlibrary.BaseParameter.BaseParameter;

import org.greenrobot.eventbus.EventBus;

public class RegionFragment extends Fragment implements RegionListAdapter.RegionItemClickInterface {
    private RegionListAdapter adapter;
    private View inflate;
    private RecyclerView mRcyclerView;
    public RongQiFragment rongQiFragment;
    private ScalesMainActivity scalesMainActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if this fragment is attached to any other activity.
        scalesMainActivity = (ScalesMainActivity) context;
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
        adapter = new RegionListAdapter(getContext(), ScalesMainActivity.mRegionModel, this);
        mRcyclerView.setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void regionItemClickListener(int pos, boolean isTop) {
        String name;
        // isTop marks a click on the header row, which names the city instead of a region from the
        // list.
        if (isTop) {
            if (BaseParameter.city.length() <= 0) {
                Toast.makeText(getContext(), "请选择工贸", Toast.LENGTH_SHORT).show();
                return;
            }
            // Drops the last character of the city string; for a four-character city, its first
            // three characters become the name.
            name = BaseParameter.city.substring(0, BaseParameter.city.length() - 1);
            Log.e("regionItemClickListener", "regionItemClickListener: " + pos + "点了头部");
        } else {
            name = ScalesMainActivity.mRegionModel.getData().getRegions().get(pos).getName();
            Log.e("---", "regionItemClickListener: " + name);
            //发送地区改变的消息，要将服务商修改为默认的值
            if (ScalesMainActivity.mRegionChoosePos != pos) {
                ScalesMainActivity.mRegionChoosePos = pos;
                adapter.notifyDataSetChanged();
            }
        }
        rongQiFragment.viewpager.setCurrentItem(1);
        rongQiFragment.tablayout.getTabAt(0).setText(name);
        //用粘性事件通知选中的地区已改变
        EventBus.getDefault().postSticky(new RegionEventMess(name, 1));
        // Setting -1 clears the station selection whenever a region is picked, including a repeat
        // pick of the same region or the header.
        ScalesMainActivity.mStationChoosePos = -1;
        scalesMainActivity.mRegionChooseName = name;

    }

    public void setMainFragment(RongQiFragment rongQiFragment) {
        this.rongQiFragment = rongQiFragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }
}
