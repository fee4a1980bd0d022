/*
 * Renders a list of product binding records below a fixed first row whose tap starts a scanning
 * activity. Row 0 always uses the header layout, and every later row shows record position - 1, so
 * there is one more row than there are records. A record flagged with isShow opens a date group
 * and shows its year, month, day and record count above it. Each record row then shows model,
 * serial, location, a type icon and one line per bind result. refreshData swaps in a new model and
 * addData appends records, and both redraw every row.
 */
package com.seldavia.sell.aftersalesregister.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seldavia.sell.aftersalesregister.R;
import com.seldavia.sell.aftersalesregister.activitys.BindedActivity;
import com.seldavia.sell.aftersalesregister.beans.BindListModel;
import com.seldavia.test.commonlibrary.Utils.DateUtil;

import java.util.List;

public class BindedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Not null after construction: a null argument is replaced by an empty model, and refreshData
     * only assigns non-null models, so methods can call getData() on it directly.
     */
    private BindListModel data;// 用来自动拼接数据，防止空指针
    private LayoutInflater inflater;
    private BindedActivity activity;
    private Context context;
    /**
     * Reassigned on each bind of a group-start row, so its value only matters within that bind.
     */
    String dateToString;
    public BindedAdapter(Context context, BindListModel data) {
        if (data != null) {
            this.data = data;
        } else {
            this.data = new BindListModel();
        }
        inflater = LayoutInflater.from(context);
        // The context must be a BindedActivity; any other Context throws ClassCastException here,
        // during construction.
        activity = (BindedActivity) context;
        this.context = context;
    }
    String priTimetamp = "";
    @Override
    public int getItemViewType(int position) {
        // Type 0 marks the header row and type 1 every record row; onCreateViewHolder inflates by
        // these two values, and only these two are ever returned.
        if (position == 0) {
            return 0;
        }
        return 1;
    }

    boolean addIs = false;
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == 0) {
            View view = inflater.inflate(R.layout.bind_list_first_item, parent, false);
            viewHolder = new WorkOrderFirstViewHolder(view);
        } else if (viewType == 1) {
            View view = inflater.inflate(R.layout.bind_list_item, parent, false);
            viewHolder = new WorkOrderViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        Log.e("---", "onBindViewHolder: "+position );
        if (holder instanceof WorkOrderFirstViewHolder) {
            ((WorkOrderFirstViewHolder) holder).add_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // setClassName with a Context takes the package name from that context, so the
                    // activity is looked up by this class name within this app's package.
                    intent.setClassName(context,"com.rock.qrcodelibrary.CaptureActivity");
                    context.startActivity(intent);

                }
            });
        } else if (holder instanceof WorkOrderViewHolder) {
            ((WorkOrderViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            // Records are offset by one because row 0 is the header: with three records there are
            // four rows, and rows 1 to 3 show records 0 to 2. A record that is not a group start
            // hides the heading with GONE, so it takes no space.
            if (data.getData().getRecords().get(position - 1).isShow()) {
                Log.e("---", "getRecords show onBindViewHolder: "+position );
                // 展示年、月、日
                dateToString = DateUtil.getDateToString(data.getData().getRecords().get(position - 1).getDate(), "yyyy-MM-dd");

                // The fixed offsets depend on the yyyy-MM-dd pattern requested above. Characters 0
                // to 3 are the year, 5 and 6 the month and 8 and 9 the day, and the dashes at 4
                // and 7 are skipped.
                String year =dateToString.substring(0,4);
                String month =dateToString.substring(5,7);
                String day =dateToString.substring(8,10);
                ((WorkOrderViewHolder) holder).year.setText(year);
                ((WorkOrderViewHolder) holder).month.setText(month);
                ((WorkOrderViewHolder) holder).day.setText(day);
                ((WorkOrderViewHolder) holder).top_tishi_layout.setVisibility(View.VISIBLE);
                ((WorkOrderViewHolder) holder).bind_number.setText(data.getData().getRecords().get(position - 1).getCount() + "条绑定记录");
            } else {
                ((WorkOrderViewHolder) holder).top_tishi_layout.setVisibility(View.GONE);
            }
            ((WorkOrderViewHolder) holder).name.setText( "" + data.getData().getRecords().get(position - 1).getProductModel());
            ((WorkOrderViewHolder) holder).code_number.setText("" + data.getData().getRecords().get(position - 1).getProductSn());
            ((WorkOrderViewHolder) holder).location.setText(data.getData().getRecords().get(position - 1).getBindLoc());

            // Product type 1 and type 2 select different mipmap icons; any other value leaves the
            // ImageView as it is.
            if (data.getData().getRecords().get(position - 1).getProductType() == 1) {
                ((WorkOrderViewHolder) holder).img.setImageResource(R.mipmap.dianre_icon);
            } else if (data.getData().getRecords().get(position - 1).getProductType() == 2) {
                ((WorkOrderViewHolder) holder).img.setImageResource(R.mipmap.ranre_icon);
            }

            List<BindListModel.DataBean.RecordsBean.ResultsBean> resultsBeans = data.getData().getRecords().get(position - 1).getResults();
            if (resultsBeans != null) {
                ((WorkOrderViewHolder) holder).bind_staus_layout.removeAllViews();
                for (int i = 0; i < resultsBeans.size(); i++) {
                    // Each result gets its own formatted update time, which goes into the date
                    // text of its status line.
                    String timeToString = DateUtil.getTimeToString(resultsBeans.get(i).getUpdateDateX());
                    // 根据BindStatus的状态值展示不同的布局
                    if (resultsBeans.get(i).getBindStatus() == 1) {
                        // Status 1 inflates the success line and status 0 the failure line, and
                        // any other status adds no line. Because the view is inflated with a null
                        // root, addView applies the container's default layout params.
                        View view = inflater.inflate(R.layout.bind_time_item_success, null);
                        ((TextView)view.findViewById(R.id.date)).setText(timeToString);
                        ((WorkOrderViewHolder) holder).bind_staus_layout.addView(view);
                    } else if (resultsBeans.get(i).getBindStatus() == 0){
                        View view = inflater.inflate(R.layout.bind_time_item_fail, null);
                        ((TextView)view.findViewById(R.id.date)).setText(timeToString);
                        ((WorkOrderViewHolder) holder).bind_staus_layout.addView(view);
                    }
                }

            }

        }

    }

    @Override
    public int getItemCount() {
        int count = 0;
        // The header row always counts. Without data or a record list the count is 1, so the scan
        // entry still shows on an empty list; otherwise it is the number of records plus one.
        if ( data.getData() != null &&  data != null && data.getData().getRecords()!= null) {
            count = data.getData().getRecords().size()+1;
        }else {
            count = 1 ;
        }
        return count;
    }

    /**
     * A null argument is ignored and the old model stays; otherwise the model is replaced whole
     * and every row is rebound.
     */
    public void refreshData(BindListModel data) {
        if (data != null) {
            this.data = data;
            notifyDataSetChanged();
        }
    }

    /**
     * Appends the incoming records to the current record list in place, then rebinds every row.
     * Both the current model and the argument must already have data with a record list. A null
     * argument is ignored.
     */
    public void addData(BindListModel data) {
        if (data != null) {
            addIs = true;
            this.data.getData().getRecords().addAll(data.getData().getRecords());
            notifyDataSetChanged();
        }
    }


    /**
     * Holder for record rows. Its views are looked up once here so that binding does no
     * findViewById calls, except inside the status lines.
     */
    public class WorkOrderViewHolder extends RecyclerView.ViewHolder {

        ImageView img;
        TextView year,month,day,name,number,bind_number;
        LinearLayout top_tishi_layout;
        TextView code_number ;
        TextView location ;
        LinearLayout bind_staus_layout;
        public WorkOrderViewHolder(View itemView) {
            super(itemView);
            month = itemView.findViewById(R.id.month);
            img = itemView.findViewById(R.id.img);
            year = itemView.findViewById(R.id.year);
            code_number = itemView.findViewById(R.id.code_number);
            location = itemView.findViewById(R.id.location);
            day = itemView.findViewById(R.id.day);
            name = itemView.findViewById(R.id.name);
            // number and code_number look up the same view id, so both fields refer to the same
            // TextView.
            number = itemView.findViewById(R.id.code_number);
            bind_number = itemView.findViewById(R.id.bind_number);
            top_tishi_layout = itemView.findViewById(R.id.top_tishi_layout);
            bind_staus_layout = itemView.findViewById(R.id.bind_staus_layout);
        }
    }

    /**
     * Holder for row 0, which only exposes the clickable add area.
     */
    public class WorkOrderFirstViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout add_layout;
        public WorkOrderFirstViewHolder(View itemView) {
            super(itemView);
            add_layout = itemView.findViewById(R.id.add_layout);
        }
    }

    public class FooterViewHolder extends RecyclerView.ViewHolder {
        TextView loading ;
        public FooterViewHolder(View itemView) {
            super(itemView);
            loading = itemView.findViewById(R.id.loading);
        }
    }

}
