package com.melbeno.forza.model;

/**
 * Describes one list item. It is either an entry carrying an id, a name and an icon resource id,
 * or a title-only item.
 */
public class DrawerItem {

    private int mId, mIconId;
    private String mItemName, mTitle, mDetail;
    /**
     * Starts false and changes only through setHidden.
     */
    private boolean isHidden;

    public DrawerItem(int id, String itemName, int imgResID) {
        mId = id;
        mItemName = itemName;
        mIconId = imgResID;
    }

    /**
     * Marks title items with id -1. Name and detail stay null and the icon id stays 0.
     */
    public DrawerItem(String title) {
        mTitle = title;
        mId = -1;
    }

    public int getId() {
        return mId;
    }

    public String getItemName() {
        return mItemName;
    }

    public void setItemName(String itemName) {
        this.mItemName = itemName;
    }

    public int getImgResID() {
        return mIconId;
    }

    public void setImgResID(int imgResID) {
        this.mIconId = imgResID;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public boolean isHidden() {
        return isHidden;
    }

    public void setHidden(boolean val) {
        this.isHidden = val;
    }

    public String getDetail() {
        return mDetail;
    }

    public void setDetail(String detail) {
        this.mDetail = detail;
    }
}
