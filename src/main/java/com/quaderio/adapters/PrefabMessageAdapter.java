/*
 * Lists the canned chat replies from the prefab_messages string array and sends the tapped one
 * through ChatActivity.sendMessage. The strings are copied into an ArrayList once in the
 * constructor, so the list stays fixed for the adapter's life. Each bind sets a row's text and
 * replaces its click listener.
 */
package com.quaderio.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mobapps.driver.flow.R;
import com.quaderio.ui.race.ChatActivity;

import java.util.ArrayList;
import java.util.Arrays;

public class PrefabMessageAdapter extends RecyclerView.Adapter {

    public class PrefabViewHolder extends RecyclerView.ViewHolder {
        public final View root;
        public final TextView prefabText;

        public PrefabViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            prefabText = (TextView) itemView.findViewById(R.id.prefabText);
        }
    }

    private ChatActivity chatActivity;
    private final ArrayList<String> messages;

    public PrefabMessageAdapter(ChatActivity chatActivity){
        // Reading resources needs the activity, which is also kept for sending.
        String[] s = chatActivity.getResources().getStringArray(R.array.prefab_messages);
        this.messages = new ArrayList<String>(Arrays.asList(s));
        this.chatActivity = chatActivity;
    }

    public PrefabViewHolder inflateViewHolder(ViewGroup parent, int viewType){
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.prefab_item , parent , false);
        PrefabViewHolder holder = new PrefabViewHolder(v);
        return holder;
    }

    public void bindPrefab(PrefabViewHolder holder, final int position){
        // A null holder is skipped without binding.
        if (holder!=null) {
            holder.prefabText.setText(messages.get(position));
            // The listener reads the text shown at tap time, not the bound position, so a reused
            // holder sends whatever it now displays.
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chatActivity.sendMessage(holder.prefabText.getText().toString());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPrefab((PrefabViewHolder)holder,position);
    }
}
