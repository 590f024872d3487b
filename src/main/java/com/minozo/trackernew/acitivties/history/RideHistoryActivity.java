/*
 * Lists saved ride records as swipeable rows, newest first. A worker thread loads the rows and
 * hands them to the handler. Tapping a row opens the detail screen with the row's position, mac
 * and start time. When that screen returns RESULT_OK, the row at the returned position is dropped
 * without reloading. The per-row delete and the delete-all confirmation both delete from the
 * database on the UI thread, then remove from the in-memory list and refresh the adapter. The
 * confirmation dialog's buttons route back to this activity's onClick.
 */
package com.minozo.trackernew.acitivties.history;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minozo.trackernew.R;
import com.minozo.trackernew.acitivties.BaseActivity;
import com.minozo.trackernew.databases.DbRideRecord;
import com.minozo.trackernew.entry.RideHistory;
import com.minozo.trackernew.utils.DateUtil;
import com.minozo.trackernew.utils.UtilTools;
import com.minozo.trackernew.views.SlideListView2;
import com.minozo.trackernew.views.SlideView2;

import java.util.ArrayList;
import java.util.List;

public class RideHistoryActivity extends BaseActivity implements AdapterView.OnItemClickListener ,View.OnClickListener{

    private SlideListView2 listView;
    /**
     * Backing data for the adapter. The handler replaces it as a whole, and the delete paths
     * mutate it in place.
     */
    private List<RideHistory> listHistory = new ArrayList<RideHistory>();
    private MyAdapter myAdapter;
    /**
     * Built on the first delete-all and reused after that.
     */
    private Dialog dialog_confirm_cancel;

    /**
     * Created on the main thread, so messages from the loader thread run here and the loaded list
     * is swapped in and the adapter refreshed on the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The cast is unchecked. loadData always sends a non-null List as the message object.
            listHistory = (List<RideHistory>) msg.obj;
            myAdapter.notifyDataSetChanged();
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride_history);
        findViewById(R.id.text_back).setOnClickListener(this);
        findViewById(R.id.text_delete).setOnClickListener(this);
        listView = (SlideListView2) findViewById(R.id.list_history);
        myAdapter = new MyAdapter();
        listView.setAdapter(myAdapter);
        listView.setOnItemClickListener(this);
        // Starts empty so getCount returns 0 until the loader's list arrives.
        listHistory = new ArrayList<RideHistory>();
        loadData();
    }

    /**
     * Queries on a worker thread, then hands the list to the handler. The message code carries no
     * meaning.
     */
    private void loadData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Ordered by the date column passed through SQLite's datetime(), descending, so
                // the latest ride is the first row.
                List<RideHistory> list = DbRideRecord.getInstance(RideHistoryActivity.this).findAll(null, null, null, null, "datetime("+DbRideRecord.COLUMN_DATE+") DESC");
                // A null result becomes an empty list, so the handler never stores null into
                // listHistory.
                if (list == null) {
                    list = new ArrayList<RideHistory>();
                }
                handler.sendMessage(handler.obtainMessage(1, list));

            }
        }).start();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }




    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The click position indexes listHistory directly; there are no header rows to offset.
        RideHistory rideHistory = listHistory.get(position);

        Intent intent = new Intent(RideHistoryActivity.this, RideHistoryDetailActivity.class);
        // Echoed back by the detail screen after a delete, so this list can drop the same row.
        intent.putExtra("index", position);
        intent.putExtra("mac", rideHistory.getMac());
        // This "yyyy-MM-dd HH:mm:ss" string is what the detail screen matches against the date
        // column to query and delete the record.
        intent.putExtra("date", DateUtil.dataToString(DateUtil.longToDate(rideHistory.getStartDate()), "yyyy-MM-dd HH:mm:ss"));
        // Request code 1 is the one onActivityResult checks.
        startActivityForResult(intent, 1);


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // getIntExtra returns an int, so remove(int) drops by position. For example, a detail
            // opened from position 3 returns 3 and the fourth row goes. The fallback is 0.
            listHistory.remove(data.getIntExtra("index", 0));
            myAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_back:
                finish();
                break;
            case R.id.text_delete:
                deleteAllData();
                break;
            case R.id.text_cancel:
                dismissDialog();
                break;
            // Delete-all confirm: passes no selection or args to delete, then empties the whole
            // in-memory list to match.
            case R.id.text_confirm:
                DbRideRecord.getInstance(RideHistoryActivity.this).delete(null, null);
                listHistory.clear();
                myAdapter.notifyDataSetChanged();
                dismissDialog();
                break;
        }
    }

    private void dismissDialog() {
        if (dialog_confirm_cancel != null && dialog_confirm_cancel.isShowing()) {
            dialog_confirm_cancel.dismiss();
        }
    }

    private void deleteAllData() {
        // With nothing listed, no confirmation dialog is shown.
        if (listHistory == null || listHistory.size() <= 0) {
            return;
        }
        if (dialog_confirm_cancel == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.dialog_ride_confirm_cancel, null);
            TextView text_msg = (TextView) view.findViewById(R.id.text_msg);
            text_msg.setText(getString(R.string.ride_delete_all_record));

            TextView text_confirm = (TextView) view.findViewById(R.id.text_confirm);
            TextView text_cancel = (TextView) view.findViewById(R.id.text_cancel);
            text_confirm.setOnClickListener(this);
            text_cancel.setOnClickListener(this);
            dialog_confirm_cancel = new Dialog(this, R.style.dialog_transparent);
            dialog_confirm_cancel.setContentView(view);
            dialog_confirm_cancel.show();
            // Touching outside the dialog dismisses it, which is the same as cancel.
            dialog_confirm_cancel.setCanceledOnTouchOutside(true);
        } else {
            dialog_confirm_cancel.show();
        }
    }

    /**
     * Reads the listHistory field on every call, so replacing the list in the handler is picked up
     * without re-setting the adapter.
     */
    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return listHistory.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows read listHistory directly, so no item object is exposed here.
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as the id; onItemClick ignores it.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Row = swipeable container holding the content view and a delete button revealed on slide
                SlideView2 slideView2 = (SlideView2) LayoutInflater.from(RideHistoryActivity.this).inflate(R.layout.item_slideview, null);
                View itemView = LayoutInflater.from(RideHistoryActivity.this).inflate(R.layout.view_history_item, null);
                slideView2.setContentView(itemView);

                View delete = LayoutInflater.from(RideHistoryActivity.this).inflate(R.layout.slide_view_merge, null);
                // The revealed delete button is 50dp wide and as tall as the row.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(UtilTools.dp2px(RideHistoryActivity.this, 50), ViewGroup.LayoutParams.MATCH_PARENT);
               delete.setLayoutParams(params);

                slideView2.setMergeView(delete);
                Holder holder = new Holder();
                holder.tvDate = (TextView) itemView.findViewById(R.id.text_datetime);
                holder.imgDelete = (ImageView) delete.findViewById(R.id.delete);

                convertView = slideView2;

                convertView.setTag(holder);
            }
            // Recycled rows arrive with their holder already tagged, so only the date and listener
            // need rebinding.
            Holder holder = (Holder) convertView.getTag();
            final RideHistory rideHistory = listHistory.get(position);
            String date = DateUtil.dataToString(DateUtil.longToDate(rideHistory.getStartDate()), "yyyy/MM/dd HH:mm:ss");
            holder.tvDate.setText(date);

            // Reassigned on every bind so the listener captures this row's record, not the one the
            // view showed when it was first inflated.
            holder.imgDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Matches the mac and the start time, formatted the same way as the string
                    // sent to the detail screen.
                    DbRideRecord.getInstance(RideHistoryActivity.this).delete(DbRideRecord.COLUMN_MAC + "=? and " + DbRideRecord.COLUMN_DATE + " = ?", new String[]{rideHistory.getMac(), DateUtil.dataToString(DateUtil.longToDate(rideHistory.getStartDate()), "yyyy-MM-dd HH:mm:ss")});
                    // Removes by object rather than position, so the captured record is dropped
                    // even if positions have shifted since binding.
                    listHistory.remove(rideHistory);
                    myAdapter.notifyDataSetChanged();
                }
            });

            return convertView;

        }
    }

    private class Holder {
        TextView tvDate;
        ImageView imgDelete;
    }


}
