/*
 * Lists regions below a fixed top row that shows the current location, and forwards taps to a
 * RegionFragment. Row 0 is the top row and row n shows region n - 1, so the item count is the
 * number of regions plus one. The chosen region is read from the static
 * ScalesMainActivity.mRegionChoosePos on every bind, with -1 meaning none. That value has to
 * change, and the list has to be refreshed, before the highlight moves. refRec replaces the whole
 * model.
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
import com.seldavia.sell.aftersalesregister.ScalesMainActivity;
import com.seldavia.sell.aftersalesregister.beans.RegionModel;
import com.seldavia.sell.aftersalesregister.fragments.RegionFragment;
import com.seldavia.test.commonlibrary.BaseParameter.BaseParameter;

public class RegionListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Not null after construction: a null model, or one with no data, is replaced by an empty
     * RegionModel.
     */
    private RegionModel data;// 用来自动拼接数据，防止空指针
    private LayoutInflater inflater;
    private ScalesMainActivity activity;
    private Context context;
    private RegionFragment fragment;

    public RegionListAdapter(Context context, RegionModel data, RegionFragment fragment) {
        if (data != null && data.getData() != null) {
            this.data = data;
        } else {
            this.data = new RegionModel();
        }
        inflater = LayoutInflater.from(context);
        // The context must be a ScalesMainActivity, or construction throws ClassCastException.
        activity = (ScalesMainActivity) context;
        this.context = context;
        this.fragment = fragment;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 selects the top-row layout and type 1 the region-row layout; onCreateViewHolder
        // treats every type other than 0 as a region row.
        return position == 0 ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == 0) {
            View view = inflater.inflate(R.layout.region_station_item_top_layout, parent, false);
            viewHolder = new TopViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.region_station_item_layout, parent, false);
            viewHolder = new ViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Position 0 always holds a TopViewHolder because getItemViewType gives it type 0, which
        // makes the cast safe.
        if (position == 0) {
            ((TopViewHolder) holder).location.setTextColor(context.getResources().getColor(R.color.bg_text));
            // Drops the last character of the city name, so a five-character name shows its first
            // four. An empty name shows only the prefix, which avoids a substring with a negative
            // end.
            if (BaseParameter.city.length() >= 1) {
                ((TopViewHolder) holder).location.setText("当前定位: " + BaseParameter.city.substring(0, BaseParameter.city.length() - 1));
            } else {
                ((TopViewHolder) holder).location.setText("当前定位: ");
            }
            ((TopViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The top row reports position 0 with istop true. This separates it from the
                    // first region, which also reports 0 but with istop false.
                    fragment.regionItemClickListener(position, true);
                }
            });
        } else {
            // The row index is shifted back by one to match the stored region index. Both branches
            // set the color and the visibility, so a recycled row drops an earlier highlight.
            if (ScalesMainActivity.mRegionChoosePos != -1 && ScalesMainActivity.mRegionChoosePos == position - 1) {
                ((ViewHolder) holder).name.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                ((ViewHolder) holder).choose_status.setVisibility(View.VISIBLE);
            } else {
                ((ViewHolder) holder).name.setTextColor(context.getResources().getColor(R.color.item_color_nor));
                ((ViewHolder) holder).choose_status.setVisibility(View.INVISIBLE);
            }
            ((ViewHolder) holder).name.setText(data.getData().getRegions().get(position - 1).getName());
            ((ViewHolder) holder).item_container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the region index, not the row index: tapping row 3 sends 2.
                    fragment.regionItemClickListener(position - 1, false);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // When the model has no data, only the top row remains.
        return (data.getData() != null && data != null) ? data.getData().getRegions().size() + 1 : 1;
    }

    /**
     * A null argument is ignored. Otherwise the model is replaced and all rows are rebound, which
     * also reapplies the highlight from the static chosen position.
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
    public class TopViewHolder extends RecyclerView.ViewHolder {

        TextView location;
        public TopViewHolder(View itemView) {
            super(itemView);
            location = itemView.findViewById(R.id.location);
        }
    }
    /**
     * Tap callback: position is the region index, or 0 for the top row with istop set to true.
     */
    public interface RegionItemClickInterface {
        void regionItemClickListener(int position,boolean istop);
    }
}
