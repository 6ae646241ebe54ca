/*
 * Adapts a list of WorkTime entries for a list view. getView fills one row layout per entry with
 * its day, start time and hours, and reuses the rows the list passes back.
 */
package com.ixtevex.dayeapp.ViewAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixtevex.dayeapp.R;

import java.util.ArrayList;

/**
 * Shows each WorkTime as a row of day, start time and hours.
 */
public class WorkTimeAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final ArrayList<WorkTime> list;

    public WorkTimeAdapter(Context context, ArrayList<WorkTime> list) {
        this.inflater = LayoutInflater.from(context);
        // The caller's list is stored, not copied, so changes to it show once notifyDataSetChanged
        // is called.
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public WorkTime getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an entry's id changes when entries before it are added
        // or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row has all three of its fields set again below, so no text from its earlier
        // entry remains.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.work_time_item, parent, false);
        }
        WorkTime workTime = list.get(position);
        ((TextView) convertView.findViewById(R.id.work_day)).setText(workTime.getDayOfWeek());
        ((TextView) convertView.findViewById(R.id.work_time)).setText(workTime.getStartTime());
        ((TextView) convertView.findViewById(R.id.work_hours)).setText(workTime.getWorkHours());
        return convertView;
    }
}
