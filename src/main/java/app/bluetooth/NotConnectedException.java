package app.bluetooth;

import expo.modules.kotlin.exception.CodedException;

// The method needs a connected device and none is connected
final class NotConnectedException extends CodedException {
    public NotConnectedException() {
        // JavaScript can match on this code to prompt the user to connect first.
        super("ERR_NOT_CONNECTED", "No Bluetooth LE device is connected.", null);
    }
}
