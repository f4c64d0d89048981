/*
 * Holds one shared CodeHolder, built once at class load and run by ThreadTask.
 */
package ble;

import holder.CodeHolder;

public abstract class ScanConstants {
    public static final CodeHolder SENTINEL = new CodeHolder(18);
}
