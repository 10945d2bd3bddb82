/*
 * Holds one station's record: ID, enabled flag, texts, stream URL, and social and store links, all
 * public and mutable. parseStation builds one from a JSON object. If any key is missing or has the
 * wrong type, it returns a default record with ID -1, empty strings and enabled false instead of
 * throwing, so callers never get null.
 */
package com.soltevex.hardataradio;

import org.json.JSONException;
import org.json.JSONObject;

public class Station {

    /**
     * These defaults are what the no-argument constructor produces; ID -1 does not match
     * Settings.stationId's 16.
     */
    public int stationId = -1;
    public boolean enabled = false;
    public String name = "";
    public String desc = "";
    public String longDesc = "";
    public String streamURL = "";
    public String facebookURL = "";
    public String twitterURL = "";
    public String youTubeURL = "";
    public String instagramURL = "";
    public String webSiteURL = "";
    public String appStoreAppURL = "";
    public String playStoreAppURL = "";

    Station() { }

    Station(int stationId, boolean enabled, String name, String desc, String longDesc, String streamURL, String facebookURL, String twitterURL, String youTubeURL, String instagramURL, String webSiteURL, String appStoreAppURL, String playStoreAppURL) {
        this.stationId = stationId;
        this.enabled = enabled;
        this.name = name;
        this.desc = desc;
        this.longDesc = longDesc;
        this.streamURL = streamURL;
        this.facebookURL = facebookURL;
        this.twitterURL = twitterURL;
        this.youTubeURL = youTubeURL;
        this.instagramURL = instagramURL;
        this.webSiteURL = webSiteURL;
        this.appStoreAppURL = appStoreAppURL;
        this.playStoreAppURL = playStoreAppURL;
    }

    /**
     * Every key is required, because getInt, getBoolean and getString throw on a missing key; one
     * absent link makes the whole entry fall back to the default record. getString also turns
     * non-string values such as numbers into text.
     */
    static Station parseStation (JSONObject jsonObject) {
        try {
            return new Station(
                    jsonObject.getInt("stationId"),
                    jsonObject.getBoolean("enabled"),
                    jsonObject.getString("name"),
                    jsonObject.getString("desc"),
                    jsonObject.getString("longDesc"),
                    jsonObject.getString("streamURL"),
                    jsonObject.getString("facebookURL"),
                    jsonObject.getString("twitterURL"),
                    jsonObject.getString("youTubeURL"),
                    jsonObject.getString("instagramURL"),
                    jsonObject.getString("webSiteURL"),
                    jsonObject.getString("appStoreAppURL"),
                    jsonObject.getString("playStoreAppURL"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new Station();
    }

    /**
     * Debug text listing every field in declaration order, with the boolean and string values
     * quoted alike.
     */
    @Override
    public String toString() {
        return "Station{" +
                "stationId=" + stationId +
                ", enabled='" + enabled + '\'' +
                ", name='" + name + '\'' +
                ", desc='" + desc + '\'' +
                ", lognDesc='" + longDesc + '\'' +
                ", streamURL='" + streamURL + '\'' +
                ", facebookURL='" + facebookURL + '\'' +
                ", twitterURL='" + twitterURL + '\'' +
                ", youTubeURL='" + youTubeURL + '\'' +
                ", instagramURL='" + instagramURL + '\'' +
                ", webSiteURL='" + webSiteURL + '\'' +
                ", appStoreAppURL='" + appStoreAppURL + '\'' +
                ", playStoreAppURL='" + playStoreAppURL + '\'' +
                '}';
    }
}
