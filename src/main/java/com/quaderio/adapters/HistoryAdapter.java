/*
 * Lists past rides, given as Parse objects, in a ListView. setItems swaps in the list and a
 * hide-status flag, and getView fills each row with the creation date, the origin address, the
 * formatted total and, unless hidden, a status label taken from the ride's linked status object. A
 * running total sits beside the list: getTotal adds each non-null "total" number to it, so a fresh
 * sum needs resetTotal first.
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
import com.quaderio.utils.AppUtils;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class HistoryAdapter extends BaseAdapter {
    private LayoutInflater inflater;

    private List<ParseObject> items = new ArrayList<>();

    /**
     * Accumulator fed by getTotal; setItems and clear leave it alone, so only resetTotal puts it
     * back to zero.
     */
    private double total = 0;

    private boolean hideStatus = false;

    public void resetTotal() {
        this.total = 0;
    }

    /**
     * Cached on each inflated row through the view tag, so recycled rows skip findViewById and
     * reuse their formatters.
     */
    private class HistoryViewHolder {
        /**
         * Currency format of the device's default locale, used for the ride's total.
         */
        NumberFormat formato = NumberFormat.getCurrencyInstance();
        SimpleDateFormat dateFormat;
        TextView dateView;
        TextView addressView;
        TextView valueView;
        TextView statusView;
    }

    /**
     * Null totals are skipped; any other value is converted to a double before it is added.
     */
    private void addToTotal(Number t) {
        if (t == null) {
            return;
        }
        Double n = t.doubleValue();
        if (n > 1 || n < 50) {
            total += n;
        }
    }

    // Adds the totals of all items to the running total without resetting it
    public double getTotal() {
        List<ParseObject> items = this.items;
        for (ParseObject po : items) {
            addToTotal(po.getNumber("total"));
        }
        return total;
    }

    /**
     * Stores the caller's list itself rather than a copy, so a later clear() empties that same
     * list.
     */
    public void setItems(List<ParseObject> items,boolean hideStatus) {
        this.items = items;
        this.hideStatus = hideStatus;
        notifyDataSetChanged();
    }

    public void clear() {
        this.items.clear();
        notifyDataSetChanged();
    }

    public HistoryAdapter(Context pContext) {
        inflater = LayoutInflater.from(pContext);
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
        HistoryViewHolder viewHolder;
        if (convertView == null) {
            // The row is inflated with no parent and the holder is built only here; the else
            // branch relies on the tag set below.
            convertView = inflater.inflate(R.layout.item_historico, null);
            viewHolder = new HistoryViewHolder();
            viewHolder.dateView = (TextView) convertView.findViewById(R.id.dataCorrida);
            viewHolder.addressView = (TextView) convertView.findViewById(R.id.textEndereco);
            viewHolder.valueView = (TextView) convertView.findViewById(R.id.valorCorrida);
            viewHolder.statusView = (TextView) convertView.findViewById(R.id.textStatus);
            // "H" counts hours 0-23, so half past midnight shows as 0:30.
            viewHolder.dateFormat = new SimpleDateFormat("dd MMM H:mm");
            viewHolder.dateFormat.setTimeZone(TimeZone.getDefault());
            convertView.setTag(viewHolder);


        } else {
            viewHolder = (HistoryViewHolder) convertView.getTag();
        }
        ParseObject race = items.get(position);

        // With hideStatus the status view keeps its space but is invisible; otherwise it is shown,
        // and its text comes from the status object's id mapped through AppUtils.getStatusLabel.
        if (hideStatus)
            viewHolder.statusView.setVisibility(View.INVISIBLE);
        else{
            viewHolder.statusView.setVisibility(View.VISIBLE);
            try {
                ParseObject status = race.getParseObject(AppConstants.status);
                // If only a pointer is held, this loads the status object and can block until it
                // arrives. On failure the error is logged and the status text is cleared.
                status.fetchIfNeeded();
                viewHolder.statusView.setText(AppUtils.getStatusLabel(status.getObjectId()));
            } catch (ParseException e) {
                viewHolder.statusView.setText("");
                e.printStackTrace();
            }
        }


        // Rows without a total hide the value view.
        if (race.getNumber("total") != null) {
            viewHolder.valueView.setVisibility(View.VISIBLE);
            // A total of 12.5 becomes currency text with the locale's symbol and that currency's
            // usual number of decimals.
            viewHolder.valueView.setText(viewHolder.formato.format(race.getNumber("total").doubleValue()));
        } else {
            viewHolder.valueView.setVisibility(View.GONE);
        }
        // The date is the Parse creation time shown in the device's time zone; the address is the
        // ride's origin string.
        viewHolder.dateView.setText(viewHolder.dateFormat.format(race.getCreatedAt()));
        viewHolder.addressView.setText(race.getString(AppConstants.origin));
        return convertView;
    }
}
