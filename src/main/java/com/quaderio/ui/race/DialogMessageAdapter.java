/*
 * Fills a dialog's list from strings. Positions 0 and 4 are styled as bold headers that cannot be
 * clicked, and positions 1 to 3 get a call, email and edit icon. Rows are recycled, with a
 * ViewHolder kept in each row's tag.
 */
package com.quaderio.ui.race;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobapps.driver.flow.R;

import java.util.List;

public class DialogMessageAdapter extends ArrayAdapter<String> {

    Context context;
    LayoutInflater inflater;


    public DialogMessageAdapter(Context context, int resource, List<String> objects) {
        super(context, resource, objects);
        this.context = context;
        // The inflater is fetched once here and reused for every new row.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        // A recycled row already carries its ViewHolder in its tag, so findViewById runs only when
        // a row is first inflated.
        if (convertView == null){
            convertView = inflater.inflate(R.layout.item_dialog_msg,parent,false);
            viewHolder = new ViewHolder();
            viewHolder.textView = (TextView) convertView.findViewById(R.id.textItem);
            viewHolder.iconView = (ImageView) convertView.findViewById(R.id.iconItem);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        String msg = getItem(position);

        viewHolder.textView.setText(msg);

        // Each icon position sets and shows its image. Because rows are recycled, the header
        // branch below hides the icon again for positions 0 and 4.
        if (position == 1) {
            viewHolder.iconView.setImageResource(R.drawable.ic_call_black_24dp);
            viewHolder.iconView.setVisibility(View.VISIBLE);
        }

        if (position == 2) {
            viewHolder.iconView.setImageResource(R.drawable.ic_email_black);
            viewHolder.iconView.setVisibility(View.VISIBLE);
        }
        if (position == 3) {
            viewHolder.iconView.setImageResource(R.drawable.ic_mode_edit_black_24dp);
            viewHolder.iconView.setVisibility(View.VISIBLE);
        }

        // Positions 0 and 4 are section headers
        if (position == 0 || position == 4) {
            // Headers are 18 sp, bold and black, with the icon hidden. Other rows are reset to 16
            // sp, regular and black_principal, which undoes header styling on a recycled view.
            viewHolder.textView.setTextSize(18);
            viewHolder.textView.setTextColor(Color.BLACK);
            viewHolder.textView.setTypeface(Typeface.DEFAULT_BOLD);
            viewHolder.iconView.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.textView.setTextSize(16);
            viewHolder.textView.setTypeface(Typeface.DEFAULT);
            viewHolder.textView.setTextColor(context.getResources().getColor(R.color.black_principal));
        }

        return convertView;
    }

    /**
     * Uses the same header positions as getView, so the list ignores taps on 0 and 4.
     */
    @Override
    public boolean isEnabled(int position) {
        if (position == 0 || position == 4) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Holds the two child views, looked up once for each inflated row.
     */
    public class ViewHolder{
        TextView textView;
        ImageView iconView;
    }
}
