/*
 * Static, non-final string settings shared across the app; Token and User build their request URLs
 * by appending query parameters to api.
 */
package net.evnemex.tvteam.io;

public class Config {

    public static String api = "https://tv.team/api/";
    public static String previewImgBase = "https://tv.team/images/previews/archive/";
    public static String imgNone = "undefined";
    public static String profileUrl = "https://tv.team/profile/?sessionId=";

}
