package app.bluetooth;

import expo.modules.kotlin.exception.CodedException;

/**
 * Thrown when the app lacks the permission to scan for or connect to Bluetooth devices.
 */
final class BluetoothPermissionException extends CodedException {
    public BluetoothPermissionException() {
        // A single code covers both scanning and connecting, whichever permission is missing.
        super(
                "ERR_BLUETOOTH_PERMISSION",
                "The app does not have permission to scan for or connect to Bluetooth devices.",
                null);
    }
}
