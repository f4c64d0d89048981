package com.selteren.ble2;

/**
 * The result of one write without the queue: -1 while none has come, 0 success, 1 failure.
 */
public class CountPlus {
    public volatile int ret = -1;
}
