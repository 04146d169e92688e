/*
 * Parses M3U playlist text into live TV categories and the channels in each. The string overload
 * turns the text into a UTF-8 stream and hands it to the stream overload, which reads line by
 * line. An #EXTINF line starts a pending channel with its name, logo, number and guide id read
 * through extractAttr, and an #EXTGRP line can change its group. The next non-comment line
 * supplies the URL that completes the channel. Completed channels are filed under their group,
 * creating the category on first use, so categories keep the order in which their first channel
 * appears.
 */
package com.syvaro.app.utils;

import android.util.Log;

import com.syvaro.app.LiveTVCategory;
import com.syvaro.app.LiveTVChannel;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class M3UParser {

    /**
     * channelsByCategory is keyed by category id, which for parsed groups is the group name
     * itself, so channelsByCategory.get(category.categoryId) finds a category's channels.
     */
    public static class M3UParseResult {
        public List<LiveTVCategory> categories = new ArrayList<>();
        public Map<String, List<LiveTVChannel>> channelsByCategory = new HashMap<>();
    }

    public static M3UParseResult parseM3U(String m3uContent) {
        // Null or empty text, and any failure while encoding, give an empty result instead of an
        // exception.
        if (m3uContent == null || m3uContent.isEmpty()) {
            return new M3UParseResult();
        }
        try {
            InputStream is = new ByteArrayInputStream(m3uContent.getBytes("UTF-8"));
            return parseM3U(is);
        } catch (Exception e) {
            return new M3UParseResult();
        }
    }

    private static final Pattern GROUP_TITLE_PATTERN = Pattern.compile("(?i)group-title=[\"']([^\"']*)[\"']");
    private static final Pattern TVG_LOGO_PATTERN = Pattern.compile("(?i)tvg-logo=[\"']([^\"']*)[\"']");
    private static final Pattern TVG_CHNO_PATTERN = Pattern.compile("(?i)tvg-chno=[\"']([^\"']*)[\"']");
    private static final Pattern TVG_NAME_PATTERN = Pattern.compile("(?i)tvg-name=[\"']([^\"']*)[\"']");

    /**
     * Looks for attrName followed by = and a double quote, then a single quote, and returns the
     * trimmed text up to the matching closing quote. It returns an empty string when the attribute
     * is absent or unclosed. Matching is case-sensitive and takes the first occurrence. For
     * tvg-logo="a.png" found at index 10, the value starts at 10+8+2=20.
     */
    private static String extractAttr(String line, String attrName) {
        String[] prefixes = {attrName + "=\"", attrName + "='"};
        for (String prefix : prefixes) {
            char quote = prefix.charAt(prefix.length() - 1);
            int start = line.indexOf(prefix);
            if (start != -1) {
                start += attrName.length() + 2; // +2 for = and quote
                int end = line.indexOf(String.valueOf(quote), start);
                if (end != -1) {
                    return line.substring(start, end).trim();
                }
            }
        }
        return "";
    }

    public static M3UParseResult parseM3U(InputStream is) {
        M3UParseResult result = new M3UParseResult();
        Map<String, LiveTVCategory> categoryMap = new HashMap<>();
        if (is == null) return result;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 65536)) {
            String line;
            // Default group, used again whenever an #EXTINF line has no group-title.
            String currentCategory = "All Channels";
            // Set by #EXTINF and cleared after the next URL line, so each #EXTINF yields at most
            // one channel and a URL line without a preceding #EXTINF is skipped.
            LiveTVChannel currentChannel = null;
            // Counts channels actually added; it drives fallback names, sequential channel numbers
            // and the fallback stream id suffix.
            int count = 0;
            boolean isFirstLine = true;

            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;

                // Handle BOM (\ufeff) on the very first line
                if (isFirstLine) {
                    // Empty lines are skipped before this check, so the byte-order mark is looked
                    // for only on the first non-empty line.
                    if (line.startsWith("\ufeff")) {
                        line = line.substring(1).trim();
                    }
                    isFirstLine = false;
                }

                // The uppercased copy lets tags such as #extinf match regardless of case, while
                // attribute values are still read from the original line.
                String upperLine = line.toUpperCase();

                // Every #EXTINF resets the group from its own group-title, so an #EXTGRP line only
                // takes effect when it sits between the #EXTINF and the URL.
                if (upperLine.startsWith("#EXTINF")) {
                    // Parse group-title — must be re-extracted per channel (not just per category)
                    // Supports both double and single quoted values
                    currentCategory = extractAttr(line, "group-title");

                    // Extract logo if present
                    String logo = extractAttr(line, "tvg-logo");
                    
                    // Parse tvg-chno if present
                    int chno = 0;
                    String chnoStr = extractAttr(line, "tvg-chno");
                    if (!chnoStr.isEmpty()) {
                        try {
                            // An unparsable number leaves chno at 0, which later means a
                            // sequential number is assigned.
                            chno = Integer.parseInt(chnoStr);
                        } catch (Exception ignored) {}
                    }

                    // Name follows the comma that separates metadata from name
                    String name = "";
                    // Uses the first comma in the line: #EXTINF:-1 tvg-id="x",News HD gives News
                    // HD. A trailing comma with nothing after it leaves the name empty for the
                    // fallbacks.
                    int commaIndex = line.indexOf(',');
                    if (commaIndex != -1 && commaIndex < line.length() - 1) {
                        name = line.substring(commaIndex + 1).trim();
                    }
                    
                    if (name.isEmpty()) {
                        name = extractAttr(line, "tvg-name");
                    }

                    // Ultimate fallback for name if still empty
                    if (name.isEmpty()) {
                        // count+1 is the position this channel will take if its URL is accepted,
                        // e.g. Channel 4 after three added channels.
                        name = "Channel " + (count + 1);
                    }

                    if (currentCategory.isEmpty()) currentCategory = "All Channels";
                    
                    // Parse tvg-id for EPG mapping
                    String epgId = extractAttr(line, "tvg-id");
                    // Falls back to tvg-name so channels without tvg-id can still be matched to
                    // guide data; when both are missing the id stays empty.
                    if (epgId.isEmpty()) epgId = extractAttr(line, "tvg-name");

                    currentChannel = new LiveTVChannel(name, "HD", 0);
                    // Put logo in streamIcon
                    currentChannel.streamIcon = logo;
                    // Store tvg-id (or tvg-name) for EPG lookup
                    currentChannel.epgChannelId = epgId;
                    currentChannel.channelNumber = chno;

                } else if (upperLine.startsWith("#EXTGRP:")) {
                    // 8 is the length of #EXTGRP:, so the rest of the line is the group; a blank
                    // group keeps the current one.
                    String group = line.substring(8).trim();
                    if (!group.isEmpty()) currentCategory = group;

                } else if (!line.startsWith("#")) {
                    // Only lines outside # tags get here, and they count only while an #EXTINF is
                    // pending; other # lines such as #EXTM3U have no effect.
                    if (currentChannel != null) {
                        // Strip surrounding quotes or whitespace from URL
                        String url = line.trim();
                        // The length check keeps a bare pair of quotes from being cut down, while
                        // "a" of length 3 becomes a.
                        if (url.startsWith("\"") && url.endsWith("\"") && url.length() > 2) {
                            url = url.substring(1, url.length() - 1).trim();
                        }
                        
                        // A URL that is empty after stripping drops the pending channel without
                        // counting it.
                        if (!url.isEmpty()) {
                            currentChannel.streamUrl = url;
                            count++;
                            
                            // Re-use chno if we had one, else use sequential count
                            if (currentChannel.channelNumber <= 0) {
                                // A tvg-chno of 0 or below is replaced by count, so the third
                                // added channel without a number gets 3.
                                currentChannel.channelNumber = count;
                            }
                            
                            // Extract numeric stream ID from the URL's file name
                            String extractedId = null;
                            try {
                                int lastSlash = url.lastIndexOf('/');
                                int lastDot = url.lastIndexOf('.');
                                if (lastSlash != -1 && lastDot > lastSlash) {
                                    extractedId = url.substring(lastSlash + 1, lastDot);
                                    if (!extractedId.matches("\\d+")) extractedId = null;
                                }
                            } catch (Exception ignored) {}
                            
                            if (extractedId != null) {
                                currentChannel.streamId = extractedId;
                            } else {
                                // Fallback streamId from hash of name+category and the running count
                                int hash = (currentChannel.name + "_" + currentCategory).hashCode();
                                // Channels with the same name and group hash alike, so the count
                                // suffix keeps these fallback ids distinct within one parse.
                                currentChannel.streamId = "m3u_" + Math.abs(hash) + "_" + count;
                            }
                            
                            // A category starts at total 0 and gains one per channel added to its
                            // list, so total matches that list's size.
                            LiveTVCategory category = categoryMap.get(currentCategory);
                            if (category == null) {
                                category = new LiveTVCategory(currentCategory, 0, false);
                                category.categoryId = currentCategory;
                                categoryMap.put(currentCategory, category);
                                result.categories.add(category);
                                result.channelsByCategory.put(currentCategory, new ArrayList<>());
                            }
                            
                            result.channelsByCategory.get(currentCategory).add(currentChannel);
                            category.total++;
                        }
                        currentChannel = null;
                    }
                }
            }
        } catch (Exception e) {
            // Errors are only logged, so a failure mid-file returns the channels parsed up to that
            // point.
            Log.e("M3UParser", "parse error", e);
        }
        // Fallback: if no categories were created but we have channels (flat list)
        if (result.categories.isEmpty() && !result.channelsByCategory.isEmpty()) {
            LiveTVCategory cat = new LiveTVCategory("All Content", 0, false);
            cat.categoryId = "Default";
            result.categories.add(cat);
            result.channelsByCategory.put("Default", new ArrayList<>());
            for (List<LiveTVChannel> list : result.channelsByCategory.values()) {
                result.channelsByCategory.get("Default").addAll(list);
            }
        }
        
        return result;
    }
}
