package com.norrevan.android.model.person;

/**
 * One row of the region table: a province (level 1) or a region under its parent.
 */
public class SPRegionModel {
    public String regionID;
    public String name;
    /**
     * Holds the regionID of the row above this one.
     */
    public String parentID;
    public int level;
}
