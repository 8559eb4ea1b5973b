package app.bluetooth;

import expo.modules.kotlin.exception.CodedException;

// The radio dropped the connection as soon as it was made, e.g. when it still has to be paired
final class RadioHungUpException extends CodedException {
    public RadioHungUpException() {
        // No cause is chained, because the drop is seen directly, not through another exception.
        super(
                "ERR_HUNG_UP",
                "The radio ended the connection as soon as it was made. If it has to be paired, put it in pairing mode and reconnect.",
                null);
    }
}
