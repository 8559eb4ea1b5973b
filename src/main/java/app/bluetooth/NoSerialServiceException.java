package app.bluetooth;

import expo.modules.kotlin.exception.CodedException;

// The device offers neither the BLE KISS service nor a Nordic UART one
final class NoSerialServiceException extends CodedException {
    public NoSerialServiceException() {
        // Keep the code fixed for JavaScript callers, even if the message changes.
        super(
                "ERR_NO_SERIAL_SERVICE",
                "That device offers neither the BLE KISS service nor a Nordic UART one, so it is not a TNC this app can talk to.",
                null);
    }
}
