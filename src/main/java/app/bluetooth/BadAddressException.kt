package app.bluetooth

import expo.modules.kotlin.exception.CodedException

/** The given string is not a Bluetooth address. */
internal class BadAddressException(address: String) :
    CodedException("ERR_BAD_ADDRESS", "\"$address\" is not a Bluetooth address.", null)
