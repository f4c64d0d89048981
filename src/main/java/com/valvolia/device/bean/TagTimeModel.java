package com.valvolia.device.bean;

import java.util.HashMap;

/**
 * One tag set during a recording, {tag, time} (time in seconds from the start). A Map, so that the list the plugin
 * puts into its event reaches Dart as maps.
 */
public class TagTimeModel extends HashMap<String, Object> {
    public TagTimeModel(int tag, int time) {
        put("tag", tag);
        put("time", time);
    }
}
