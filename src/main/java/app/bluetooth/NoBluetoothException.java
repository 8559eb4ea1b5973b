package app.bluetooth;

import expo.modules.kotlin.exception.CodedException;

// The device has no Bluetooth LE adapter
final class NoBluetoothException extends CodedException {
    public NoBluetoothException() {
        // JavaScript tells this case apart by its code, and no cause is attached.
        super("ERR_NO_BLUETOOTH", "This device has no Bluetooth LE adapter.", null);
    }
}
