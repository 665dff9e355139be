/*
 * Feeds chat messages to a RecyclerView and draws every message with one layout that holds both a
 * sent card and a received card. onCreateViewHolder and onBindViewHolder only pass through to
 * inflateViewHolder and bindMessage. bindMessage picks the card by the message's sent flag, sets
 * the text and the HH:mm time, and dims sent messages that have no reads. The message list is the
 * caller's own, so the caller has to notify the adapter after changing it.
 */
package com.quaderio.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.mobapps.driver.flow.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class MessageAdapter extends RecyclerView.Adapter {
    public static final int TYPE_SEND = 0;
    public static final int TYPE_RECEIVE = 1;


    /**
     * Both cards are looked up because the layout carries both, and binding decides which one
     * shows.
     */
    public class MessageViewHolder extends RecyclerView.ViewHolder {
        private CardView sendCard;
        private TextView sendText;
        private TextView sendTime;
        private CardView receiveCard;
        private TextView receiveText;
        private TextView receiveTime;
        public MessageViewHolder(View itemView) {
            super(itemView);

            sendCard = (CardView) itemView.findViewById(R.id.cardview_send_messsage);
            sendText = (TextView) itemView.findViewById(R.id.textview_msg_send);
            sendTime = (TextView) itemView.findViewById(R.id.textview_send_time);

            receiveCard = (CardView) itemView.findViewById(R.id.cardview_receive_messsage);
            receiveText = (TextView) itemView.findViewById(R.id.textview_msg_receive);
            receiveTime = (TextView) itemView.findViewById(R.id.textview_receive_time);

        }
    }
    private ArrayList<ChatMessage> messages = null;

    public MessageAdapter(ArrayList<ChatMessage> messages){

        this.messages = messages;
    }


    @NonNull
    public MessageViewHolder inflateViewHolder(@NonNull ViewGroup parent, int viewType){
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());


        View v = inflater.inflate(R.layout.card_message_item , parent , false);
        MessageViewHolder holder = new MessageViewHolder(v);
        return holder;
    }

    public void bindMessage(@NonNull MessageViewHolder holder, int position){
        // "HH" is the 24-hour clock, so a 14:05 timestamp shows as 14:05.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        if (messages.get(position).isSent()){
            holder.sendCard.setVisibility(View.VISIBLE);
            holder.sendText.setText(messages.get(position).getText());
            // Sent messages stay dimmed until they have been read
            holder.sendCard.setAlpha(.5f);
            // readCount is set by id through ChatMessage.setReadCount; any count of 1 or more,
            // such as 2, restores full opacity.
            if (messages.get(position).getReadCount()>=1){
                holder.sendCard.setAlpha(1.0f);
            }
            // The Calendar is read directly, so a null timestamp would throw here.
            Calendar c = messages.get(position).getTimestamp();
            holder.sendTime.setText(sdf.format(c.getTime()));
        }
        else{
            holder.receiveCard.setVisibility(View.VISIBLE);
            holder.receiveText.setText(messages.get(position).getText());
            Calendar c = messages.get(position).getTimestamp();
            holder.receiveTime.setText(sdf.format(c.getTime()));
        }
        // Binding only ever makes one card visible and never hides the other, so marking the
        // holder non-recyclable keeps a row from showing a card left over from an earlier message.
        holder.setIsRecyclable(false);

    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the view can be attached before any messages exist.
        return messages != null ? messages.size() : 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return inflateViewHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindMessage((MessageViewHolder)holder,position);

    }
}
