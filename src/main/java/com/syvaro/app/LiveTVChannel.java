/*
 * Holds one channel's stream, guide and archive fields as public mutable data; the constructor
 * sets the name and icon resource and copies quality into both quality and tag, leaving the
 * numeric fields at zero and epgChannelId empty.
 */
package com.syvaro.app;

public class LiveTVChannel {
    public long addedTimestamp = 0;
    public String categoryId;
    public int channelNumber = 0;
    public String containerExtension;
    public String customSid;
    public String epgChannelId = "";
    public boolean isFavorite = false;
    public boolean isPlaying = false;
    public int iconRes;
    public String name;
    public String quality;
    public String streamIcon;
    public String streamId;
    public String streamUrl;
    public String tag;
    public String tmdbId;
    public int tvArchive = 0;
    public int tvArchiveDuration = 0;

    public LiveTVChannel(String name, String quality, int iconRes) {
        this.name = name;
        this.quality = quality;
        this.tag = quality;
        this.iconRes = iconRes;
    }
}
