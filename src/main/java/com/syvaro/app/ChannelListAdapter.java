/*
 * Builds the channel rows of a list: name, quality, a display number, a logo loaded with Glide or
 * a text fallback, favourite and playing icons, and a resume progress bar taken from
 * VodResumeManager. Click, long-click and focus events go back to the caller through three
 * listener interfaces given to the constructor. The caller owns the channel list and must notify
 * the adapter after changing it. Stable ids come from streamId, or from the name when streamId is
 * empty, and logo loads are cleared when a row is recycled so a late image never lands in a reused
 * row.
 */
package com.syvaro.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.syvaro.app.utils.VodResumeManager;

import java.util.List;

public class ChannelListAdapter extends RecyclerView.Adapter<ChannelListAdapter.ViewHolder> {
    private Context context;
    private List<LiveTVChannel> channels;
    private OnChannelClickListener clickListener;
    private OnChannelLongClickListener longClickListener;
    private OnChannelFocusListener focusListener;

    @Override
    public long getItemId(int position) {
        // The streamId hash is used when streamId is non-empty, otherwise the name hash; channels
        // with the same name and no streamId get the same id.
        if (channels.get(position).streamId != null && !channels.get(position).streamId.isEmpty()) {
            return channels.get(position).streamId.hashCode();
        }
        return channels.get(position).name.hashCode();
    }

    public interface OnChannelClickListener {
        void onChannelClick(LiveTVChannel channel, int position);
    }

    public interface OnChannelLongClickListener {
        void onChannelLongClick(LiveTVChannel channel, int position);
    }

    public interface OnChannelFocusListener {
        void onChannelFocus(LiveTVChannel channel, int position);
    }

    public ChannelListAdapter(Context context, List<LiveTVChannel> channels, 
                             OnChannelClickListener clickListener, 
                             OnChannelLongClickListener longClickListener,
                             OnChannelFocusListener focusListener) {
        this.context = context;
        this.channels = channels;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.focusListener = focusListener;
        // Must run before the adapter is attached so RecyclerView uses getItemId to track rows.
        setHasStableIds(true);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_channel, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final LiveTVChannel channel = channels.get(position);

        holder.nameText.setText(channel.name);
        holder.qualityText.setText(channel.quality);
        
        // Use actual channel number if available (for global search)
        int displayNum = channel.channelNumber > 0 ? channel.channelNumber : (position + 1);
        // A channel with channelNumber 0 at position 4 shows "5"; a positive channelNumber, e.g.
        // 120, is shown as is.
        holder.numberText.setText(String.valueOf(displayNum));

        if (holder.favIcon != null) {
            // The optional icons are null-checked because findViewById returns null when the
            // layout lacks them.
            holder.favIcon.setVisibility(channel.isFavorite ? View.VISIBLE : View.GONE);
        }
        
        // Load channel logo
        if (channel.streamIcon != null && !channel.streamIcon.isEmpty()) {
            holder.logoImage.setVisibility(View.VISIBLE);
            holder.logoText.setVisibility(View.GONE);
            
            // Loads the logo at 48x48 pixels with no fade and caches it on disk; the same drawable
            // is shown while loading and on failure.
            Glide.with(context)
                .load(channel.streamIcon)
                .override(48, 48)
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.sidebar_icon_bg)
                .error(R.drawable.sidebar_icon_bg)
                .into(holder.logoImage);
        } else {
            // use fallback text logo
            holder.logoImage.setVisibility(View.GONE);
            // The fallback branch resets both views' visibility because the holder may have shown
            // an image for an earlier channel.
            holder.logoText.setVisibility(View.VISIBLE);
            setupFallbackLogo(channel, holder.logoText);
        }

        // Resume progress bar
        if (holder.pbProgress != null) {
            // Show progress only for series, or items with a non-"ts" container extension
            boolean hasExtension = channel.containerExtension != null && !channel.containerExtension.isEmpty();
            
            // A channel tagged "SERIES" shows progress whatever its extension.
            boolean isSeries = "SERIES".equals(channel.tag);

            // An extension of "mkv" qualifies, while "ts" or "TS" (case is ignored) and an empty
            // or missing extension do not, unless the channel is a series.
            if (isSeries || (hasExtension && !"ts".equalsIgnoreCase(channel.containerExtension))) {
                // Check saved progress for this item
                VodResumeManager.ResumeData data = VodResumeManager.getProgress(context, channel.streamId);
                // A stored percent of zero hides the bar, so only started items show progress.
                if (data.percent > 0) {
                    holder.pbProgress.setVisibility(View.VISIBLE);
                    holder.pbProgress.setProgress(data.percent);
                } else {
                    holder.pbProgress.setVisibility(View.GONE);
                }
            } else {
                // Hidden explicitly so a reused holder never keeps the bar of an earlier channel.
                holder.pbProgress.setVisibility(View.GONE);
            }
        }

        // The activated state drives the row background for the channel now playing.
        holder.itemView.setActivated(channel.isPlaying);
        if (holder.playingIcon != null) {
            holder.playingIcon.setVisibility(channel.isPlaying ? View.VISIBLE : View.GONE);
        }

        holder.itemView.setOnClickListener(v -> {
            // The position passed is the one captured at bind time.
            if (clickListener != null) clickListener.onChannelClick(channel, position);
        });

        holder.itemView.setOnLongClickListener(v -> {
            if (longClickListener != null) {
                longClickListener.onChannelLongClick(channel, position);
                // Returns true to consume the press so a click does not also fire.
                return true;
            }
            return false;
        });
        
        // Focused rows grow to 102% in both directions and return to 100% when focus leaves; only
        // gaining focus is reported.
        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            v.setScaleX(hasFocus ? 1.02f : 1.0f);
            v.setScaleY(hasFocus ? 1.02f : 1.0f);
            if (hasFocus && focusListener != null) {
                focusListener.onChannelFocus(channel, position);
            }
        });
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder.logoImage != null) {
            // Cancels any pending or finished Glide request for this view so the recycled row
            // starts empty.
            Glide.with(context).clear(holder.logoImage);
        }
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    /**
     * Matches keywords in the upper-cased name in a fixed order and the first hit wins, so "FOX
     * SPORTS" gets the fox and not the sports ball; a name matching nothing gets the TV with white
     * text. Colours are ARGB with full alpha.
     */
    private void setupFallbackLogo(LiveTVChannel channel, TextView logoText) {
        if (channel.name.toUpperCase().contains("FOX")) {
            logoText.setText("🦊");
            logoText.setTextColor(0xFFFFA500);
        } else if (channel.name.toUpperCase().contains("SPORT")) {
            logoText.setText("⚽");
            logoText.setTextColor(0xFF00FF00);
        } else if (channel.name.toUpperCase().contains("MOVIE") || channel.name.toUpperCase().contains("CINEMA")) {
            logoText.setText("🎬");
            logoText.setTextColor(0xFFFF4444);
        } else if (channel.name.toUpperCase().contains("NEWS")) {
            logoText.setText("📰");
            logoText.setTextColor(0xFF00AAFF);
        } else if (channel.name.toUpperCase().contains("CRIC") || channel.name.toUpperCase().contains("WILLOW")) {
            logoText.setText("🏏");
            logoText.setTextColor(0xFFCCAA00);
        } else if (channel.name.toUpperCase().contains("MUSIC")) {
            logoText.setText("🎵");
            logoText.setTextColor(0xFFFF00FF);
        } else if (channel.name.toUpperCase().contains("KID") || channel.name.toUpperCase().contains("CARTOON")) {
            logoText.setText("👶");
            logoText.setTextColor(0xFFFFFF00);
        } else {
            logoText.setText("📺");
            logoText.setTextColor(0xFFFFFFFF);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView nameText, qualityText, numberText, logoText;
        ImageView logoImage, favIcon, playingIcon;
        ProgressBar pbProgress;

        /**
         * The lookups happen once per holder; views missing from the layout stay null.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.channelNameText);
            qualityText = itemView.findViewById(R.id.channelQualityText);
            numberText = itemView.findViewById(R.id.channelNumberText);
            logoText = itemView.findViewById(R.id.channelLogoText);
            logoImage = itemView.findViewById(R.id.channelLogoImage);
            favIcon = itemView.findViewById(R.id.channelFavIcon);
            playingIcon = itemView.findViewById(R.id.channelPlayingIcon);
            pbProgress = itemView.findViewById(R.id.pbChannelProgress);
        }
    }
}
