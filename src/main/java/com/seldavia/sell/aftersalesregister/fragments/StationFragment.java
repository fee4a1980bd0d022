/*
 * Shows the service stations of a region in a RecyclerView and records the user's choice in static
 * fields of ScalesMainActivity. The adapter starts from the shared
 * ScalesMainActivity.mRegionStationModel. When a RegionEventMess with status 1 arrives over
 * EventBus, the tab text is reset, the stations for the new region are fetched through
 * GetRSListUtils, and the parsed model replaces both the shared model and the adapter's data. A
 * row click stores its position and name, labels the second tab of the host RongQiFragment and
 * dismisses the activity's popup, so setMainFragment must be called before either path runs.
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
import com.seldavia.sell.aftersalesregister.ScalesMainActivity;
import com.seldavia.sell.aftersalesregister.adapters.StationListAdapter;
import com.seldavia.sell.aftersalesregister.beans.RegionStationModel;
import com.seldavia.sell.aftersalesregister.events.RegionEventMess;
import com.seldavia.sell.aftersalesregister.utils.GetRSListUtils;

import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StationFragment extends Fragment implements StationListAdapter.StationItemClickInterface {

    private String TAG = StationFragment.class.getSimpleName();
    private StationListAdapter adapter;
    /**
     * Assigned only through setMainFragment; both the click handler and the event handler
     * dereference it.
     */
    public RongQiFragment rongQiFragment;
    private RecyclerView mRcyclerView;
    private View inflate;
    private ScalesMainActivity scalesMainActivity;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        inflate = inflater.inflate(R.layout.fragment_station_layout2, null);
        initView(inflate);
        // Registration here is paired with unregister in onDestroyView, so events are received
        // only while the view and adapter built in initView exist.
        EventBus.getDefault().register(this);
        return inflate;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.e(TAG, "onAttach: " );
        // The host must be a ScalesMainActivity or this cast throws; the reference is used later
        // to dismiss its popupWindow.
        scalesMainActivity = (ScalesMainActivity) context;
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
        adapter = new StationListAdapter(getContext(), ScalesMainActivity.mRegionStationModel, this);
        mRcyclerView.setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.e(TAG, "onActivityCreated: " );
    }

    public void setMainFragment(RongQiFragment rongQiFragment) {
        this.rongQiFragment = rongQiFragment;
    }


    @Override
    public void stationItemClickListener(int pos) {
        // pos indexes the stations of the current shared model, which is the list the adapter
        // shows; notifyDataSetChanged redraws every row after the chosen position changes.
        ScalesMainActivity.mStationChoosePos = pos;
        adapter.notifyDataSetChanged();
        rongQiFragment.tablayout.getTabAt(1).setText(ScalesMainActivity.mRegionStationModel.getData().getStations().get(pos).getName());
        ScalesMainActivity.mStationChooseName = (ScalesMainActivity.mRegionStationModel.getData().getStations().get(pos).getName());
        scalesMainActivity.popupWindow.dismiss();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RegionMessage(RegionEventMess messageEvent) {
        // Other statuses are ignored. The prompt text and the empty name clear the old station
        // choice before the new list loads.
        if (messageEvent.getStatus() == 1) {
            rongQiFragment.tablayout.getTabAt(1).setText("请选择服务商");
            ScalesMainActivity.mStationChooseName = "";
            GetRSListUtils.getStationList(messageEvent.getRegion(), new StringCallback() {
                @Override
                public void onSuccess(String s, Call call, Response response) {
                    Type type = new TypeToken<RegionStationModel>() {
                    }.getType();
                    Gson gson = new Gson();
                    RegionStationModel regionStationModel = gson.fromJson(s, type);
                    // Storing the parsed model in the shared field keeps stationItemClickListener
                    // reading names from the list the adapter displays; only success is handled,
                    // so a failed request leaves the old list in place.
                    ScalesMainActivity.mRegionStationModel = regionStationModel;
                    adapter.refRec(regionStationModel);
                }

            });
        }
    }

}
