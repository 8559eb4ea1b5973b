package app.bluetooth

import expo.modules.kotlin.exception.CodedException

/** The device has to be paired before it can be used; the message names it. */
internal class PairingNeededException(name: String) :
    CodedException(
        "ERR_PAIRING_NEEDED",
        "$name has to be paired with this phone first. Accept the pairing request when Android " +
            "shows it, or pair the radio in the phone's Bluetooth settings, then reconnect.",
        null,
    )
