/*
 * A coded error with the fixed code ERR_SUBSCRIBE_IGNORED and a fixed message, passing null for
 * the cause.
 */
package app.bluetooth;

import expo.modules.kotlin.exception.CodedException;

// The radio ignored a subscribe
final class SubscribeIgnoredException extends CodedException {
    public SubscribeIgnoredException() {
        super("ERR_SUBSCRIBE_IGNORED", "The radio ignored the subscribe.", null);
    }
}
