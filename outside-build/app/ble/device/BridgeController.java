/*
 * Declares a final class with no members of its own; it inherits everything from its superclass.
 */
package app.ble.device;

public final class BridgeController extends V1.c_2 {
}
