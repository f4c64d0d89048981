/*
 * Singleton access to native Opus encode and decode methods from the "opus" library, loaded when
 * the class initializes.
 */
package com.valvolia.device.utils;

public final class OpusUtils {

    public static final OpusUtils INSTANCE;

    public final native short[] decodeOpus(byte[] opusBytes);

    public final native byte[] encodeOpus(short[] shortArray);

    public final native void release();

    public final native int initDecoder(int sampleRate, int frameDuration);

    public final native int initEncoder(int sampleRate, int frameDuration, int mBitrate);

    private OpusUtils() {
    }

    static {
        // Runs before INSTANCE is created, so the native methods resolve before any call.
        System.loadLibrary("opus");

        INSTANCE = new OpusUtils();
    }
}
