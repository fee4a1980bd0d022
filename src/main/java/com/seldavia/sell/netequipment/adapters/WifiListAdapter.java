/*
 * Lists Wi-Fi scan results in a RecyclerView, showing each network's SSID and a signal level from
 * 1 to 4 that judeLevel derives from its RSSI. Tapping a row sends its position to the hosting
 * NetEquipmentActivity through onItemClickBack, so the activity must read that index from the same
 * list the adapter holds.
 */
package com.seldavia.sell.netequipment.adapters;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seldavia.sell.netequipment.R;
import com.seldavia.sell.netequipment.activitys.NetEquipmentActivity;
import com.seldavia.test.commonlibrary.Utils.MyWifiDraw2;

import java.util.ArrayList;
import java.util.List;

public class WifiListAdapter extends RecyclerView.Adapter<WifiListAdapter.WifiListViewHolder> {

    /**
     * Holds the caller's list itself, not a copy, so the clear and addAll in refreshData also
     * change the caller's list.
     */
    private List<ScanResult> data;
    private LayoutInflater inflater;
    private NetEquipmentActivity activity;
    public WifiListAdapter(List<ScanResult> scanResults, Context context){
        if(scanResults!=null){
            data=scanResults;
        }else{
            data=new ArrayList<>();
        }
        inflater=LayoutInflater.from(context);
        this.activity=(NetEquipmentActivity)context;
    }

    @Override
    public WifiListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate=inflater.inflate(R.layout.wifi_list_item,null);
        return new WifiListViewHolder(inflate);
    }

    @Override
    public void onBindViewHolder(WifiListViewHolder holder, final int position) {
        Log.e("===", "onBindViewHolder: "+data.get(position).SSID+":"+data.get(position).BSSID+":"+
                data.get(position).level+":"+data.get(position).capabilities );
        holder.ssid.setText(data.get(position).SSID);
        holder.wifi_state.setLevel(judeLevel(data.get(position).level));
            // The listener captures the position at bind time, so the activity gets the index this
            // row had when it was last bound.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onItemClickBack(position);
                }
            });
    }

    @Override
    public int getItemCount() {
        return data!=null?data.size():0;
    }

    public class WifiListViewHolder extends RecyclerView.ViewHolder{

        TextView ssid;
        MyWifiDraw2 wifi_state;
        public WifiListViewHolder(View itemView){
            super(itemView);
            ssid=(TextView)itemView.findViewById(R.id.ssid);
            wifi_state=(MyWifiDraw2) itemView.findViewById(R.id.wifi_state);
        }
    }

    /**
     * Copies entries into the existing list but notifies nothing, so rows change only after a
     * separate notify call. Passing the adapter's own list empties it, because clear runs first.
     */
    public void refreshData(List<ScanResult> data){
        if(data!=null){
            this.data.clear();
            this.data.addAll(data);
        }
    }

    /**
     * Maps RSSI in dBm to a bar level: 0 to -50 gives 4, -51 to -70 gives 3, -71 to -80 gives 2,
     * and any other value, such as -85 or a positive number, stays at 1.
     */
    public int judeLevel(int wifiRssi){
        int  level=1;
        if (wifiRssi <= 0 && wifiRssi >= -50) {
            level = 4;
        } else if (wifiRssi < -50 && wifiRssi >= -70) {
            level = 3;
        } else if (wifiRssi < -70 && wifiRssi >= -80) {
            level = 2;
        }
        return level;
    }

    public interface onItemClick {
       public void onItemClickBack(int pos);
    }
}
