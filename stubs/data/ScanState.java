// Stand-in for the BLE library SoakBle is written against (not served): the scanner's state.
package data;

public enum ScanState {
    STATE_IDLE, STATE_SCANNING
}
