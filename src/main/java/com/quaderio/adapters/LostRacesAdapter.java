/*
 * Shows a list of ride records as Parse objects in a ListView, with each row giving the creation
 * date and the origin address. The list comes once through the constructor and is read live by
 * getCount and getView, so changes the owner makes to it appear after the owner notifies the
 * adapter.
 */
package com.quaderio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mobapps.driver.flow.R;
import com.quaderio.utils.AppConstants;
import com.parse.ParseObject;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

public class LostRacesAdapter extends BaseAdapter {
    private LayoutInflater inflater;

    /**
     * Held by reference and never replaced; a null list would fail in getCount.
     */
    private List<ParseObject> items;

    private class LostRacesViewHolder {
        TextView dateView;
        TextView addressView;

        SimpleDateFormat dateFormat;
    }

    public LostRacesAdapter(Context pContext, List<ParseObject> items) {
        inflater = LayoutInflater.from(pContext);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LostRacesViewHolder viewHolder;
        // Only a fresh row gets its views looked up and a formatter built; recycled rows take both
        // back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.items_list_lostraces, null);
            viewHolder = new LostRacesViewHolder();
            viewHolder.dateView = (TextView) convertView.findViewById(R.id.dataCorrida);
            viewHolder.addressView = (TextView) convertView.findViewById(R.id.textEndereco);
            // "H" counts hours 0-23, as in the history, so 14:05 and 02:05 show apart.
            viewHolder.dateFormat = new SimpleDateFormat("dd MMM H:mm");
            viewHolder.dateFormat.setTimeZone(TimeZone.getDefault());
            convertView.setTag(viewHolder);


        } else {
            viewHolder = (LostRacesViewHolder) convertView.getTag();
        }
        ParseObject race = items.get(position);
        // The creation time is formatted in the device's default time zone; for example, the 5th
        // of March at 14:05 shows as 05 Mar 14:05 in an English locale.
        viewHolder.dateView.setText(viewHolder.dateFormat.format(race.getCreatedAt()));
        viewHolder.addressView.setText(race.getString(AppConstants.origin));
        return convertView;
    }
}
