/*
 * Lists date and amount pairs in a ListView. Each StringPair's first string is shown as the date
 * unchanged, and its second string is parsed as a number and shown as a Brazilian real amount with
 * two decimals. setReleases swaps in the caller's list, and clear() empties that same list.
 */
package com.quaderio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mobapps.driver.flow.R;
import com.quaderio.ui.StringPair;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

public class ReleaseAdapter extends BaseAdapter {
    private LayoutInflater inflater;

    private List<StringPair> releases = new ArrayList<>();

    private double total = 0;
    private class ReleaseViewHolder {
        TextView dateView;
        TextView amountView;
    }

    public void setReleases(List<StringPair> releases) {
        this.releases = releases;
        notifyDataSetChanged();
    }

    public void clear() {
        this.releases.clear();
        notifyDataSetChanged();
    }

    public ReleaseAdapter(Context pContext) {
        inflater = LayoutInflater.from(pContext);
    }

    @Override
    public int getCount() {
        return releases.size();
    }

    @Override
    public Object getItem(int position) {
        return releases.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ReleaseViewHolder viewHolder;
        if (convertView == null) {
            // Views are looked up only for fresh rows and kept in the tag for recycled ones.
            convertView = inflater.inflate(R.layout.item_future_release, null);
            viewHolder = new ReleaseViewHolder();
            viewHolder.dateView = (TextView) convertView.findViewById(R.id.dateRelease);
            viewHolder.amountView = (TextView) convertView.findViewById(R.id.amountRelease);
            convertView.setTag(viewHolder);


        } else {
            viewHolder = (ReleaseViewHolder) convertView.getTag();
        }
        StringPair entry = releases.get(position);
        viewHolder.dateView.setText(entry.getFirst());
        DecimalFormat df = new DecimalFormat("0.00");
        // For example, "1234.5" parses to 1234.5 and becomes the real's symbol in the default
        // locale, a space, then 1234.50 with the locale's decimal sign and no grouping; text that
        // is not a number makes parseDouble throw NumberFormatException.
        String amountText = Currency.getInstance(new Locale("pt", "BR")).getSymbol() + " "  + df.format(Double.parseDouble(entry.getSecond()));
        viewHolder.amountView.setText(amountText);

        return convertView;
    }
}
