package app.bluetooth;

import expo.modules.kotlin.exception.CodedException;

/**
 * The connected device has no control service.
 */
final class NoVendorServiceException extends CodedException {
    public NoVendorServiceException() {
        // No cause is chained; JavaScript identifies this case by its code alone.
        super("ERR_NO_VENDOR_SERVICE", "This device has no control service.", null);
    }
}
