/*
 * Holds one award's id, icon name and two flags, all set only by the constructor.
 */
package com.calnedex.model;

public class AwardItem {

    int id;
    String imageName;
    boolean highlighted = false;
    boolean unlocked = false;

    public AwardItem (int id, String imageName, boolean highlighted, boolean unlocked) {
        this.id = id;
        this.imageName = imageName;
        this.highlighted = highlighted;
        this.unlocked = unlocked;
    }

    public int getId() {
        return id;
    }

    /**
     * The award grid looks this name up as a drawable resource.
     */
    public String getImageName() {
        return imageName;
    }

    public boolean isUnlocked() {
        return unlocked;
    }


}
