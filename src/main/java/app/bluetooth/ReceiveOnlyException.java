package app.bluetooth;

import expo.modules.kotlin.exception.CodedException;

// The radio is receive only in APRS Connect, so nothing is sent to it
final class ReceiveOnlyException extends CodedException {
    public ReceiveOnlyException() {
        // The message assures the caller that nothing was sent to the radio.
        super(
                "ERR_RECEIVE_ONLY",
                "This radio is receive only in APRS Connect, so nothing was sent to it.",
                null);
    }
}
