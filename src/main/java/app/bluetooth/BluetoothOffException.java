/*
 * A coded error with the fixed code ERR_BLUETOOTH_OFF and a fixed message, passing null for the
 * cause.
 */
package app.bluetooth;

import expo.modules.kotlin.exception.CodedException;

// Bluetooth is switched off
final class BluetoothOffException extends CodedException {
    public BluetoothOffException() {
        super("ERR_BLUETOOTH_OFF", "Bluetooth is switched off.", null);
    }
}
