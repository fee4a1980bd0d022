/*
 * Lists regions for a RegionFragment2 with no header row, so row n shows region n directly. On
 * each bind the row whose index equals the static UserCenterActivity.mRegionChoosePos is
 * highlighted, with -1 meaning none chosen. Every tap is passed to the fragment with the row
 * index, and refRec replaces the model and redraws all rows.
 */
package com.seldavia.sell.aftersalesregister.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldavia.sell.aftersalesregister.R;
import com.seldavia.sell.aftersalesregister.UserCenterActivity;
import com.seldavia.sell.aftersalesregister.beans.RegionModel;
import com.seldavia.sell.aftersalesregister.fragments.RegionFragment2;

public class RegionListAdapter2 extends RecyclerView.Adapter<RegionListAdapter2.ViewHolder> {
    /**
     * Not null after construction: a null model, or one with no data, is replaced by an empty
     * RegionModel.
     */
    private RegionModel data;// 用来自动拼接数据，防止空指针
    private LayoutInflater inflater;
    private UserCenterActivity activity;
    private Context context;
    private RegionFragment2 fragment;

    public RegionListAdapter2(Context context, RegionModel data, RegionFragment2 fragment) {
        if (data != null && data.getData() != null) {
            this.data = data;
        } else {
            this.data = new RegionModel();
        }
        inflater = LayoutInflater.from(context);
        // The context must be a UserCenterActivity, or construction throws ClassCastException.
        activity = (UserCenterActivity) context;
        this.context = context;
        this.fragment = fragment;
    }   

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.region_station_item_layout, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Both branches set the color and the visibility, because reused holders would otherwise
        // keep the previous row's highlight.
        if (UserCenterActivity.mRegionChoosePos != -1 && UserCenterActivity.mRegionChoosePos == position) {
            holder.name.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            holder.choose_status.setVisibility(View.VISIBLE);
        } else {
            holder.name.setTextColor(context.getResources().getColor(R.color.item_color_nor));
            holder.choose_status.setVisibility(View.INVISIBLE);
        }
        // The row index is used directly as the region index, since this list has no header.
        holder.name.setText(data.getData().getRegions().get(position).getName());
        holder.item_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The second argument is always false here, because every row is a region.
                fragment.regionItemClickListener(position, false);
            }
        });
    }

    @Override
    public int getItemCount() {
        int count = 0;
        // Zero rows when the model has no data, for example the empty model created by the
        // constructor.
        if (data.getData() != null && data != null ) {
            count = data.getData().getRegions().size();
        }
        return count;
    }

    /**
     * A null argument is ignored; otherwise the model is swapped and every row rebinds with the
     * current chosen position.
     */
    public void refRec(RegionModel data) {
        if (data != null) {
            this.data = data;
            notifyDataSetChanged();
        }
    }


    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView name;
        ImageView choose_status;
        LinearLayout item_container;
        public ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            choose_status = itemView.findViewById(R.id.choose_status);
            item_container = itemView.findViewById(R.id.item_container);
        }
    }

    /**
     * Callback that takes the index of the tapped region.
     */
    public interface RegionItemClickInterface {
        void regionItemClickListener(int position);
    }
}
