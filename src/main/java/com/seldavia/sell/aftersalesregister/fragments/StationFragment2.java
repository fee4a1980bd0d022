/*
 * Shows a region's service stations in a RecyclerView and records the chosen one in static fields
 * of UserCenterActivity. Besides refreshing on a RegionEventMess with status 1, it fetches the
 * list once in onActivityCreated for UserCenterActivity.mRegionChooseName, so the stations of the
 * region already chosen appear when the fragment opens. Each successful response is parsed with
 * Gson into a RegionStationModel that replaces both UserCenterActivity.mRegionStationModel and the
 * adapter's data. A row click stores the position and name, labels the second tab of the
 * RongQiFragment2 passed to setMainFragment and dismisses the activity's popup.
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

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lzy.okhttputils.callback.StringCallback;
import com.seldavia.sell.aftersalesregister.R;
import com.seldavia.sell.aftersalesregister.UserCenterActivity;
import com.seldavia.sell.aftersalesregister.adapters.StationListAdapter;
import com.seldavia.sell.aftersalesregister.adapters.StationListAdapter2;
import com.seldavia.sell.aftersalesregister.beans.RegionStationModel;
import com.seldavia.sell.aftersalesregister.events.RegionEventMess;
import com.seldavia.sell.aftersalesregister.utils.GetRSListUtils;

import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StationFragment2 extends Fragment implements StationListAdapter.StationItemClickInterface {

    private String TAG = StationFragment2.class.getSimpleName();
    private StationListAdapter2 adapter;
    /**
     * Set through setMainFragment, which must run before a click or a region event, because both
     * handlers dereference it.
     */
    public RongQiFragment2 rongQiFragment;
    private RecyclerView mRcyclerView;
    private View inflate;
    private UserCenterActivity userCenterActivity;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        inflate = inflater.inflate(R.layout.fragment_station_layout2, null);
        initView(inflate);
        // Paired with unregister in onDestroyView, so events arrive only while the view and
        // adapter exist.
        EventBus.getDefault().register(this);
        return inflate;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.e(TAG, "onAttach: " );
        // Requires a UserCenterActivity host; the cast throws otherwise. The reference is used to
        // dismiss its popupWindow.
        userCenterActivity = (UserCenterActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.e(TAG, "onDetach: " );
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy: " );
    }

    private void initView(View inflate) {
        mRcyclerView = (RecyclerView) inflate.findViewById(R.id.region_list);
        mRcyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Starts from whatever model the activity holds now; the fetch in onActivityCreated
        // replaces it once the response arrives.
        adapter = new StationListAdapter2(getContext(), UserCenterActivity.mRegionStationModel, this);
        mRcyclerView.setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.e(TAG, "onActivityCreated: " );
        // Runs after onCreateView, so adapter already exists when the callback calls refRec.
        GetRSListUtils.getStationList(UserCenterActivity.mRegionChooseName, new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                Type type = new TypeToken<RegionStationModel>() {
                }.getType();
                Gson gson = new Gson();
                RegionStationModel regionStationModel = gson.fromJson(s, type);
                UserCenterActivity.mRegionStationModel = regionStationModel;
                adapter.refRec(regionStationModel);
            }

        });
    }

    public void setMainFragment(RongQiFragment2 rongQiFragment) {
        this.rongQiFragment = rongQiFragment;
    }


    @Override
    public void stationItemClickListener(int pos) {
        // pos indexes the stations in the shared model, the same list the adapter shows; the name
        // is kept both in the static field and on tab 1.
        UserCenterActivity.mStationChoosePos = pos;
        adapter.notifyDataSetChanged();
        rongQiFragment.tablayout.getTabAt(1).setText(UserCenterActivity.mRegionStationModel.getData().getStations().get(pos).getName());
        UserCenterActivity.mStationChooseName = (UserCenterActivity.mRegionStationModel.getData().getStations().get(pos).getName());
        userCenterActivity.popupWindow.dismiss();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RegionMessage(RegionEventMess messageEvent) {
        // Other statuses are ignored. The tab text and stored name are cleared before the new
        // region's list arrives, and because only success is handled, a failed request leaves the
        // previous list.
        if (messageEvent.getStatus() == 1) {
            rongQiFragment.tablayout.getTabAt(1).setText("请选择服务商");
            UserCenterActivity.mStationChooseName = "";
            GetRSListUtils.getStationList(messageEvent.getRegion(), new StringCallback() {
                @Override
                public void onSuccess(String s, Call call, Response response) {
                    Type type = new TypeToken<RegionStationModel>() {
                    }.getType();
                    Gson gson = new Gson();
                    RegionStationModel regionStationModel = gson.fromJson(s, type);
                    UserCenterActivity.mRegionStationModel = regionStationModel;
                    adapter.refRec(regionStationModel);
                }

            });
        }
    }

}
