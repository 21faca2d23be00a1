package com.selnofen.connect;

/**
 * The video information mode
 */
public class VodInfo {

    /** The name of the video*/
    public String name;

    /** The resource URL*/
    public String url;

    /** The resource's unique identification*/
    public String id;

    /** The last watched position*/
    public int position;

    /** Background image*/
    public String imageUrl;

    /** The product code*/
    public String productCode;

    /** Sequence number*/
    public int sequence;

}
