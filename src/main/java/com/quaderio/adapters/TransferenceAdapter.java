/*
 * Lists transfers in a ListView, each row showing its date string, a Portuguese label for its
 * status and its amount in Brazilian reals with two decimals. setItems swaps in the caller's list,
 * clear() empties that same list, and getView maps each TransferItem onto a row that may be
 * recycled.
 */
package com.quaderio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mobapps.driver.flow.R;
import com.quaderio.ui.TransferItem;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

public class TransferenceAdapter extends BaseAdapter {
    private LayoutInflater inflater;

    private List<TransferItem> items = new ArrayList<>();

    private double total = 0;

    private class TransferenceViewHolder {
        TextView createdView;
        TextView statusView;
        TextView amountView;
    }


    public void setItems(List<TransferItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Clears the list object given to setItems, so the caller's own list is emptied too.
     */
    public void clear() {
        this.items.clear();
        notifyDataSetChanged();
    }

    public TransferenceAdapter(Context pContext) {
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
        TransferenceViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.transference_item, null);
            viewHolder = new TransferenceViewHolder();
            viewHolder.createdView = (TextView) convertView.findViewById(R.id.createdTransference);
            viewHolder.statusView = (TextView) convertView.findViewById(R.id.statusTransference);
            viewHolder.amountView = (TextView) convertView.findViewById(R.id.amountTransference);
            convertView.setTag(viewHolder);


        } else {
            viewHolder = (TransferenceViewHolder) convertView.getTag();
        }
        TransferItem entry = items.get(position);
        viewHolder.createdView.setText(entry.getDate());

        String status = entry.getStatus();
        // Five known codes map to Portuguese labels, and any other code is shown unchanged; a null
        // status makes the String switch throw NullPointerException.
        switch (status){
            case "pending":
                status = "Pendente";
                break;
            case "provisioned":
                status = "Em Processamento";
                break;
            case "approved":
                status = "Aprovado";
                break;
            case "reproved":
                status = "Reprovado";
                break;
            // This is the last case, so no break is needed.
            case "canceled":
                status = "Cancelado";
        }
        DecimalFormat df = new DecimalFormat("0.00");
        // For example, an amount of "250" becomes the real's symbol, a space and 250.00 in the
        // default locale's decimal style; text that is not a number throws NumberFormatException.
        String amountText = Currency.getInstance(new Locale("pt", "BR")).getSymbol() + " "  + df.format(Double.parseDouble(entry.getAmount()));
        viewHolder.statusView.setText(status);
        viewHolder.amountView.setText(amountText);

        return convertView;
    }
}
