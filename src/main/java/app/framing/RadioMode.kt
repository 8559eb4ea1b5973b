package app.framing

/**
 * Per-link physical-layer parameters: the minimum a demodulator needs to know about
 * the carrier to find it and clock it.
 */
class RadioMode private constructor(
    val name: String,
    /** Symbol rate in baud. */
    val baudRate: Double,
    val markHz: Double,
    val spaceHz: Double,
    /** Target rate the receiver decimates to. */
    val sampleRate: Double,
    /** Anti-aliasing low-pass cutoff used while decimating. */
    val decimationCutoffHz: Double,
    /** Tap count of the decimation low-pass. */
    val decimationTaps: Int,
    val lowCutHz: Double,
    val highCutHz: Double,
    /** Tap count of the receive band-pass run at the decimated rate. */
    val bandpassTaps: Int,
) {
    /**
     * Whole bytes sent in [centiseconds] hundredths of a second at this baud rate,
     * rounded up and at least one.
     */
    fun byteCapacity(centiseconds: Int): Int {
        // Rounded bits per hundredth of a second: 1200 baud gives 12, 300 baud gives 3.
        val bitsPerCentisecond = Math.round(baudRate / 100.0).toInt()
        // At 300 baud, 10 cs gives 30 bits, so (30 + 7) / 8 = 4 bytes. Negative input counts as 0
        // and still returns 1.
        return ((centiseconds.coerceAtLeast(0) * bitsPerCentisecond + 7) / 8).coerceAtLeast(1)
    }

    override fun toString(): String = name

    companion object {
        /** VHF FM packet radio: 1200 bd Bell-202 tones. sampleRate 12 kHz. */
        val vhf1200 = RadioMode(
            name = "vhf1200",
            baudRate = 1200.0,
            markHz = 1200.0,
            spaceHz = 2200.0,
            sampleRate = 12000.0,
            decimationCutoffHz = 3200.0,
            decimationTaps = 33,
            lowCutHz = 900.0,
            highCutHz = 2700.0,
            bandpassTaps = 33,
        )

        /** HF: 300 bd with a 200 Hz shift. sampleRate 6 kHz. */
        val hf300 = RadioMode(
            name = "hf300",
            baudRate = 300.0,
            markHz = 1600.0,
            spaceHz = 1800.0,
            sampleRate = 6000.0,
            decimationCutoffHz = 2500.0,
            decimationTaps = 121,
            lowCutHz = 1250.0,
            highCutHz = 2150.0,
            bandpassTaps = 65,
        )

        val all = listOf(vhf1200, hf300)

        /** The mode with [name], or [vhf1200] when none matches. */
        fun findByName(name: String): RadioMode = all.firstOrNull { it.name == name } ?: vhf1200
    }
}
