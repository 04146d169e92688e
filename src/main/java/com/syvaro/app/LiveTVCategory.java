/*
 * Holds one category's display name, item count and selection flag; the constructor starts
 * categoryId as an empty string and the locked and held flags as false.
 */
package com.syvaro.app;

public class LiveTVCategory {
    public String categoryId;
    public boolean isHeld;
    public boolean isLocked;
    public boolean isSelected;
    public String name;
    public int total;

    public LiveTVCategory(String name, int total, boolean selected) {
        this.name = name;
        this.total = total;
        this.isSelected = selected;
        this.categoryId = "";
        this.isLocked = false;
        this.isHeld = false;
    }
}
