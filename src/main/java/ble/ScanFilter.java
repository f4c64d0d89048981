/*
 * Mutable scan filter holding a single service UUID, null until assigned.
 */
package ble;

import java.util.UUID;

public final class ScanFilter {
    public UUID serviceUuid = null;
}
