/*
 * Static settings read by MainActivity: the station data sources, the station ID to pick, and
 * whether the background animation runs.
 */
package com.soltevex.hardataradio;

public class Settings {
    public static String stationDataFilename = "stations.json";
    public static String stationDataURL = "http://www.radio-vendor.example/radioapp/radiolist/json/stations.json";
    public static int stationId = 16;
    public static Boolean supportAnimation = true;
}
