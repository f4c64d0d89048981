package com.valvolia.device.bean;

/**
 * Time attribute (type 4), e.g. "SyncTime".
 */
public class TimeAttribute extends DeviceAttribute {
}
