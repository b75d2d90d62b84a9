/*
 * Shows the locally stored upload drafts in a pull-to-refresh list and lets the user reopen or
 * delete them. Every reload goes through readQueue, which cancels the current QueueTask and starts
 * a new one. The task reads all upload rows on a background thread, turns each into a map from
 * column name to string, and on the UI thread swaps that list into QueueAdapter. Reloads start in
 * onCreate, on pull-down, on later resumes and on the upload-success broadcast. A tap opens
 * PostFood with the row map; a long press asks for confirmation, removes the row from the adapter,
 * then deletes it from the database on a separate thread.
 */
package com.dalrivik.goldcoupon.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.base.BaseListActivity;
import com.dalrivik.goldcoupon.db.DatabaseHelper;
import com.dalrivik.goldcoupon.db.DbMetaData;
import com.dalrivik.goldcoupon.task.BaseAsyncTask;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.DatetimeHelper;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class UploadQueueList extends BaseListActivity {

  /**
   * Kept so that readQueue and onDestroy can cancel the previous load before it is replaced or the
   * screen goes away.
   */
  private QueueTask queueTask;
  /**
   * True until the first QueueTask finishes. Only that first run shows the loading view, and only
   * its result decides whether the long-press hint toast appears.
   */
  private boolean isFirstTask = true;

  private PullToRefreshListView mListView;
  private View loadingView;
  /**
   * Attached to the list only when the first load completes and then set to null, so it is
   * attached once. Until then an empty list shows no empty message.
   */
  private View emptyView;
  private QueueAdapter queueAdapter;

  /**
   * Opened in QueueTask.doInBackground and closed in onPostExecute; onDestroy also closes it.
   */
  private SQLiteDatabase sqliteDatabase;

  private BroadcastReceiver uploadedReceiver;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.upload_queue_list);

    loadingView = findViewById(R.id.loading);
    initListviews();
    readQueue();
    initUploadedReceiver();
  }

  /**
   * Reloads the list whenever the upload-success action arrives, so the list follows the database
   * after an upload. The receiver is unregistered in onDestroy.
   */
  private void initUploadedReceiver() {

    uploadedReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        readQueue();
      }
    };
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(this.getString(R.string.action_upload_success));
    this.registerReceiver(uploadedReceiver, intentFilter);
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {

    AzkHelper.showLog("postion: " + position);
    // Positions reported by the list include the pull-to-refresh header rows, so they are shifted
    // to adapter indexes. With one header, a tap at position 1 opens item 0.
    int curPos = position - l.getHeaderViewsCount();
    HashMap<String, String> postHashMap = queueAdapter.getItem(curPos);
    Intent intent = new Intent(getActivity(), PostFood.class);
    // The whole row map is sent as the data extra. Its keys are the DbMetaData column names that
    // QueueTask fills.
    intent.putExtra("from_draft", true);
    intent.putExtra("data", postHashMap);
    this.startActivity(intent);
  }

  private void initListviews() {
    mListView = (PullToRefreshListView) findViewById(R.id.list);
    emptyView = findViewById(R.id.empty);
    queueAdapter = new QueueAdapter(new ArrayList<HashMap<String, String>>());
    mListView.setAdapter(queueAdapter);
    mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
    mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
      @Override
      public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

        readQueue();
      }

      @Override
      public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
      }
    });
    mListView.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        // Header views shift the positions reported by the list
        final int curPos = position - mListView.getRefreshableView().getHeaderViewsCount();
        final HashMap<String, String> postHashMap = queueAdapter.getItem(curPos);

        new AlertDialog.Builder(getActivity())
            .setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
            .setTitle("删除")
            .setMessage("确定要删除吗？")
            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // The row leaves the adapter before the database delete runs, so the list updates
                // at once. The delete is keyed by the row's image path.
                queueAdapter.remove(curPos);
                new Thread(new Runnable() {

                  @Override
                  public void run() {

                    try {
                      // A handle of its own: the sqliteDatabase field belongs to QueueTask, which
                      // may be reloading at the same time.
                      SQLiteDatabase sqliteDatabase = DatabaseHelper.getDatabase(getApplicationContext());
                      int rowId =
                          DatabaseHelper.deleteUpload(sqliteDatabase, postHashMap.get(
                              DbMetaData.IMAGE_PATH).toString());
                      // A positive result from deleteUpload counts as success. The toast is posted
                      // back with runOnUiThread because this code runs on the worker thread.
                      if (rowId > 0) {
                        runOnUiThread(new Runnable() {

                          @Override
                          public void run() {
                            AzkHelper.showToast(getActivity(), "删除成功");
                          }
                        });
                      }
                      DatabaseHelper.closeDatabase(sqliteDatabase);
                    } catch (Exception e) {
                      AzkHelper.showErrorLog(e);
                    }

                  }
                }).start();
              }
            })
            .setNegativeButton("取消", null)
            .show();

        // Returning true consumes the long press, so it is not also handled as a click.
        return true;
      }
    });
  }

  /**
   * A pull, a broadcast and a resume that arrive together each cancel the previous task and start
   * a fresh load, instead of stacking tasks.
   */
  private void readQueue() {
    BaseAsyncTask.cancelTask(queueTask);
    queueTask = new QueueTask();
    queueTask.execute("");
  }

  /**
   * Reloads when the activity comes back, so changes saved elsewhere appear. onCreate has already
   * started the first load.
   */
  @Override
  protected void notFirstResume() {
    super.notFirstResume();

    readQueue();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Cancels the running load, closes its database handle and releases the upload receiver,
    // undoing what onCreate and QueueTask set up.
    BaseAsyncTask.cancelTask(queueTask);
    DatabaseHelper.closeDatabase(sqliteDatabase);
    unregisterReceiver(uploadedReceiver);
  }

  /**
   * Backs the list with the row maps produced by QueueTask. replaceAll swaps in a whole list and
   * remove drops one index; both then call notifyDataSetChanged.
   */
  private class QueueAdapter extends BaseAdapter {

    private ArrayList<HashMap<String, String>> dataList =
        new ArrayList<HashMap<String, String>>();

    public QueueAdapter(ArrayList<HashMap<String, String>> dataList) {
      // The caller's list is kept by reference, so remove changes that same list in place.
      this.dataList = dataList;
    }

    @Override
    public int getCount() {
      return dataList.size();
    }

    @Override
    public HashMap<String, String> getItem(int position) {
      return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
      // Ids are only positions, so they shift whenever a row above is removed.
      return position;
    }

    public void replaceAll(ArrayList<HashMap<String, String>> data) {

      this.dataList = data;
      notifyDataSetChanged();
    }

    public void remove(int position) {
      this.dataList.remove(position);
      notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      ViewHolder viewHolder = null;
      HashMap<String, String> hashMap = this.getItem(position);
      if (convertView == null) {
        convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_queue, null);
        viewHolder = new ViewHolder();
        viewHolder.imageView = (ImageView) convertView.findViewById(R.id.image);
        viewHolder.shopNameTextView = (TextView) convertView.findViewById(R.id.shop_name);
        viewHolder.foodNameTextView = (TextView) convertView.findViewById(R.id.food_name);
        viewHolder.timeTextView = (TextView) convertView.findViewById(R.id.created_time);
        viewHolder.statusTextView = (TextView) convertView.findViewById(R.id.status);

        convertView.setTag(viewHolder);
      } else {

        viewHolder = (ViewHolder) convertView.getTag();
      }

      // A recycled row is cleared of the names of the draft it showed before.
      if (hashMap.get(DbMetaData.FOOD_NAME) != null) {
        viewHolder.foodNameTextView.setText("" + hashMap.get(DbMetaData.FOOD_NAME));
      } else {
        viewHolder.foodNameTextView.setText("");
      }

      if (hashMap.get(DbMetaData.SHOP_NAME) != null) {
        viewHolder.shopNameTextView.setText("" + hashMap.get(DbMetaData.SHOP_NAME));
      } else {
        viewHolder.shopNameTextView.setText("");
      }

      // The status follows the first missing field. A missing shop name shows the shop prompt even
      // if the food name is also missing, then a missing food name shows its prompt, and otherwise
      // the draft shows as unpublished.
      if (hashMap.get(DbMetaData.SHOP_NAME) == null) {
        viewHolder.statusTextView.setText("待编辑(未填写店名)");
      } else if (hashMap.get(DbMetaData.FOOD_NAME) == null) {

        viewHolder.statusTextView.setText("待编辑(未填写菜名)");
      } else {

        viewHolder.statusTextView.setText("未发布");
      }

      // Times are stored as yyyy-MM-dd HH:mm:ss text and shown in DatetimeHelper's readable form.
      // A parse failure is logged, and the row is still returned.
      if (hashMap.get(DbMetaData.CREATED_TIME) != null) {
        try {

          SimpleDateFormat dateFormat =
              new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
          Date postDate = dateFormat.parse(hashMap.get(DbMetaData.CREATED_TIME).toString());
          viewHolder.timeTextView.setText(DatetimeHelper.formatDateUsingReadable(postDate));
        } catch (Exception e) {

          AzkHelper.showErrorLog(e);
        }
      }

      if (hashMap.get(DbMetaData.IMAGE_PATH) != null) {

        // IMAGE_PATH holds a URI string, which the image view loads directly.
        Uri imageUri = Uri.parse(hashMap.get(DbMetaData.IMAGE_PATH).toString());
        viewHolder.imageView.setImageURI(imageUri);
      }

      return convertView;
    }

    class ViewHolder {
      TextView timeTextView;
      TextView foodNameTextView;
      TextView shopNameTextView;
      TextView statusTextView;
      ImageView imageView;
    }
  }

  /**
   * Loads every upload row off the UI thread, then applies the result on the UI thread.
   */
  private class QueueTask extends AsyncTask<String, Double, ArrayList<HashMap<String, String>>> {

    @Override
    protected ArrayList<HashMap<String, String>> doInBackground(String... params) {

      ArrayList<HashMap<String, String>> dataList =
          new ArrayList<HashMap<String, String>>();

      // Stores the handle in the activity field so that onPostExecute and onDestroy can close it.
      sqliteDatabase = DatabaseHelper.getDatabase(getApplicationContext());
      Cursor cursor = DatabaseHelper.queryAllUpload(sqliteDatabase);

      // Each row becomes a map of the eight DbMetaData columns to their string values. Null
      // columns stay null, and getView treats those as missing fields.
      while (cursor.moveToNext()) {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put(DbMetaData.FOOD_NAME, cursor.getString(cursor
            .getColumnIndex(DbMetaData.FOOD_NAME)));

        hashMap.put(DbMetaData.FOOD_PRICE, cursor.getString(cursor
            .getColumnIndex(DbMetaData.FOOD_PRICE)));

        hashMap.put(DbMetaData.SHOP_NAME, cursor.getString(cursor
            .getColumnIndex(DbMetaData.SHOP_NAME)));

        hashMap.put(DbMetaData.SHOP_ID, cursor.getString(cursor
            .getColumnIndex(DbMetaData.SHOP_ID)));

        hashMap.put(DbMetaData.CREATED_TIME, cursor.getString(cursor
            .getColumnIndex(DbMetaData.CREATED_TIME)));

        hashMap.put(DbMetaData.IMAGE_PATH, cursor.getString(cursor
            .getColumnIndex(DbMetaData.IMAGE_PATH)));

        hashMap.put(DbMetaData.TEXT, cursor.getString(cursor
            .getColumnIndex(DbMetaData.TEXT)));

        hashMap.put(DbMetaData.TO_WEIBO, cursor.getString(cursor
            .getColumnIndex(DbMetaData.TO_WEIBO)));
        dataList.add(hashMap);
      }
      cursor.close();
      return dataList;
    }

    @Override
    protected void onPostExecute(ArrayList<HashMap<String, String>> dataList) {

      loadingView.setVisibility(View.GONE);

      // The hint toast can show only once, after the first load, and only if that load found at
      // least one draft.
      if (isFirstTask) {
        isFirstTask = false;
        if (dataList != null && dataList.size() > 0) {

          AzkHelper.showToast(getActivity(), "长按可删除草稿");
        }
      }

      queueAdapter.replaceAll(dataList);
      // This runs only on the first completed load, because emptyView is then set to null.
      if (emptyView != null) {
        mListView.setEmptyView(emptyView);

        emptyView = null;
      }
      mListView.onRefreshComplete();
      // Closes the handle opened in doInBackground after the data has been applied.
      DatabaseHelper.closeDatabase(sqliteDatabase);
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();

      // Later reloads rely on the pull-to-refresh header rather than the full loading view.
      if (isFirstTask) {
        loadingView.setVisibility(View.VISIBLE);
      }
    }
  }
}
