/*
 * Binds a list of search keys to plain text rows and reports a tapped key to the owning screen
 * through its Handler, as message what=20 with the key as obj. setData swaps the list and
 * refreshes, and a null list shows no rows.
 */
package com.norrevan.android.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The search history rows; tapping a row sends message what=20 with the key to the handler.
 */
public class SPSearchkeyListAdapter extends BaseAdapter {
    private final Context mContext;
    private final Handler mHandler;
    private List<String> mKeys;

    public SPSearchkeyListAdapter(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    public void setData(List<String> keys) {
        mKeys = keys;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mKeys == null ? 0 : mKeys.size();
    }

    @Override
    public Object getItem(int position) {
        return mKeys.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled. Padding is applied only when a new TextView is made, but the text and
        // click listener are reset on every bind, so a reused row never reports the key it showed
        // before.
        TextView row = (TextView) convertView;
        if (row == null) {
            row = new TextView(mContext);
            // 12dp converted to pixels for this screen's density, e.g. 24 px at density 2.0.
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, mContext.getResources().getDisplayMetrics());
            row.setPadding(pad, pad, pad, pad);
        }
        final String key = mKeys.get(position);
        row.setText(key);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = mHandler.obtainMessage(20, key);
                mHandler.sendMessage(msg);
            }
        });
        return row;
    }
}
