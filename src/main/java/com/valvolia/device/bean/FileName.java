package com.valvolia.device.bean;

import java.util.HashMap;

/**
 * One file of a device's file list, {fileType, timestamp}; the timestamp is the id that the file requests take. A Map,
 * so that the list the plugin puts into its event reaches Dart as maps.
 */
public class FileName extends HashMap<String, Object> {
    public FileName(int fileType, int timestamp) {
        put("fileType", fileType);
        put("timestamp", timestamp);
    }
}
