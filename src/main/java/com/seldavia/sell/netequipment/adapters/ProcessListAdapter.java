/*
 * Displays a numbered list of process steps in a RecyclerView, each row showing the step text plus
 * either a spinner while the step is pending or a check icon once its state is true. The adapter
 * holds one list of step beans, which callers swap in with refreshData to redraw a single row or
 * setRresource to redraw all rows. Every bind reads the bean at its position, so row looks follow
 * whichever list was last assigned.
 */
package com.seldavia.sell.netequipment.adapters;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.seldavia.sell.netequipment.R;
import com.seldavia.sell.netequipment.activitys.NetEquipmentActivity;
import com.seldavia.sell.netequipment.models.ProccessListBean;

import java.util.ArrayList;
import java.util.List;

public class ProcessListAdapter extends RecyclerView.Adapter<ProcessListAdapter.WifiListViewHolder>{

    /**
     * Not null after construction, because the constructor swaps a null argument for an empty list
     * and both setters ignore null.
     */
    private List<ProccessListBean> data;
    private LayoutInflater inflater;
    private NetEquipmentActivity activity;
    public ProcessListAdapter(List<ProccessListBean> listBeen, Context context){
        if(listBeen!=null){
            data=listBeen;
        }else{
            data=new ArrayList<>();
        }
        inflater=LayoutInflater.from(context);
        // The context must be a NetEquipmentActivity, or this cast throws ClassCastException.
        this.activity=(NetEquipmentActivity)context;

    }

    @Override
    public WifiListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with no parent, so the row root's layout parameters are not resolved against
        // the RecyclerView.
        View inflate=inflater.inflate(R.layout.process_list_item,null);
        return new WifiListViewHolder(inflate);
    }

    @Override
    public void onBindViewHolder(final WifiListViewHolder holder, final int position) {
        holder.process_content.setText(data.get(position).getContent());
        Log.e("===", "onBindViewHolder: "+position);
        // Only positions 0, 1 and 2 get a circled-number label, and rows from 3 on keep whatever
        // label text the view already holds.
        if(position==0){
            holder.left_icon.setText("①");
        }else if(position==1){
            holder.left_icon.setText("②");
        }else if(position==2){
            holder.left_icon.setText("③");
        }
        // When the step is done the spinner is hidden and the check icon grows in width from 0 to
        // full over 1000 ms, on every bind; otherwise the spinner shows and the icon is hidden.
        if(data.get(position).isState()){
            holder.process_content.setText(data.get(position).getContent());
            holder.progressBar2.setVisibility(View.GONE);
            holder.rightIcon.setVisibility(View.VISIBLE);
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(holder.rightIcon, "scaleX", 0,1);
            objectAnimator.setDuration(1000);
            objectAnimator.start();
        }else{
            holder.progressBar2.setVisibility(View.VISIBLE);
            holder.rightIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {

        return data!=null?data.size():0;
    }

    public class WifiListViewHolder extends RecyclerView.ViewHolder{

        TextView process_content;
        TextView left_icon;
        ProgressBar progressBar2;
        ImageView rightIcon;
        public WifiListViewHolder(View itemView){
            super(itemView);
            process_content=(TextView)itemView.findViewById(R.id.process_content);
            left_icon=(TextView)itemView.findViewById(R.id.left_icon);
            progressBar2=(ProgressBar)itemView.findViewById(R.id.progressBar2);
            rightIcon=(ImageView)itemView.findViewById(R.id.right_icon);

        }
    }

    /**
     * Replaces the list reference but notifies only row pos, so pos must index the new list and
     * other rows change only when next bound. For example, a new list with step 1 done and pos 1
     * runs the check animation on row 1 alone.
     */
    public void refreshData(List<ProccessListBean> data,int pos){
        if(data!=null){
            Log.e("===", "refreshData: "+data.size());
            this.data=data;
            Log.e("===", "refreshData: "+this.data.size()+":"+pos);
            notifyItemChanged(pos);
        }
    }

    /**
     * Rebinds every visible row, which restarts the check animation on each finished step.
     */
    public void setRresource(List<ProccessListBean> data){
        if(data!=null){
            this.data=data;
            notifyDataSetChanged();
        }
    }


}
