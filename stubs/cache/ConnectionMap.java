// Stand-in for the BLE library SoakBle is written against (not served): connected links by device key.
package cache;

import java.util.LinkedHashMap;

import bluetooth.BleConnection;

public class ConnectionMap extends LinkedHashMap<String, BleConnection> {
}
