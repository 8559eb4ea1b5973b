package app.bluetooth;

import expo.modules.kotlin.exception.CodedException;

// The device has no Nordic UART service for plain-text mode
final class NoTextServiceException extends CodedException {
    public NoTextServiceException() {
        // Applies to plain-text mode; the message steers KISS devices to KISS or Automatic.
        super(
                "ERR_NO_TEXT_SERVICE",
                "That device does not offer plain-text (Nordic UART) Bluetooth. If it is set to KISS, set this channel to KISS or Automatic.",
                null);
    }
}
