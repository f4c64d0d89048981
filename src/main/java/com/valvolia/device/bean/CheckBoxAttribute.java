package com.valvolia.device.bean;

/**
 * On/off attribute (type 2).
 */
public class CheckBoxAttribute extends DeviceAttribute {
}
