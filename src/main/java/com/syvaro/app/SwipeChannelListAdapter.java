/*
 * Binds a list of LiveTVChannel entries into RecyclerView rows showing name, number, logo and a
 * status label, and reports taps back by row position through OnItemClickListener. The adapter
 * keeps the list reference the caller passed in rather than a copy.
 */
package com.syvaro.app;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

public class SwipeChannelListAdapter extends RecyclerView.Adapter<SwipeChannelListAdapter.ViewHolder> {

    private Context context;
    private List<LiveTVChannel> channels;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public SwipeChannelListAdapter(Context context, List<LiveTVChannel> channels, OnItemClickListener listener) {
        this.context = context;
        this.channels = channels;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_swipe_channel, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        LiveTVChannel channel = channels.get(position);

        holder.name.setText(channel.name);

        // Show channel number, or position as fallback
        if (holder.number != null) {
            // Numbers of zero or less fall back to the one-based row position: row 0 with
            // channelNumber 0 shows "1", and channelNumber 12 shows "12".
            String numText = String.valueOf(channel.channelNumber > 0 ? channel.channelNumber : position + 1);
            holder.number.setText(numText);
        }

        // Load logo with Glide
        Glide.with(context)
                .load(channel.streamIcon)
                .override(64, 64)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.sidebar_icon_bg)
                .error(R.drawable.sidebar_icon_bg)
                .into(holder.logo);

        // Now-playing indicator
        if (channel.isPlaying) {
            holder.playing.setText("NOW PLAYING");
            holder.playing.setTextColor(Color.parseColor("#00E676"));
            // The dot and number views may be absent from the row layout, so they are
            // null-checked; the other views are used without a check.
            if (holder.dot != null) {
                holder.dot.setTextColor(Color.parseColor("#00E676"));
            }
        } else {
            holder.playing.setText("LIVE");
            holder.playing.setTextColor(Color.parseColor("#FF8C00"));
            if (holder.dot != null) {
                holder.dot.setTextColor(Color.parseColor("#FF8C00"));
            }
        }

        holder.container.setOnClickListener(v -> {
            if (listener != null) {
                // Reports the position passed to this bind call.
                listener.onItemClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of throwing.
        return channels != null ? channels.size() : 0;
    }

    /**
     * Each row's views are looked up once when the holder is created, so rebinding on scroll does
     * not search the view tree again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView logo;
        TextView name;
        TextView playing;
        TextView dot;
        TextView number;
        View container;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            logo = itemView.findViewById(R.id.swipeChannelLogo);
            name = itemView.findViewById(R.id.swipeChannelName);
            playing = itemView.findViewById(R.id.swipeChannelPlaying);
            dot = itemView.findViewById(R.id.swipeChannelDot);
            number = itemView.findViewById(R.id.swipeChannelNumber);
            container = itemView.findViewById(R.id.swipeChannelContainer);
        }
    }
}
