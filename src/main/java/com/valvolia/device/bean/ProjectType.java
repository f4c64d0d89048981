package com.valvolia.device.bean;

/**
 * The app a CFDLinkHidManager serves; it picks which USB devices are bound and how the handshake
 * is recognised.
 */
public enum ProjectType {
    SARAMONIC,
    BOYA_CENTRAL
}
