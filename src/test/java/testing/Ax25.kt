package testing

/** An AX.25 address field: the call sign padded to six letters, each shifted left, then the SSID byte. */
fun ax25Address(call: String, ssid: Int) =
    ByteArray(7) { if (it < 6) (call.padEnd(6)[it].code shl 1).toByte() else ssid.toByte() }
