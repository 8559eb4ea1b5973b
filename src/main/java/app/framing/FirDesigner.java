package app.framing;

/**
 * @brief Windowed-sinc FIR filter design.
 *
 * @details
 * Low-pass and band-pass FIR coefficient generation using a Hamming-windowed
 * ideal sinc.
 *
 * Hamming window (taps N, index n):
 * \f[
 *   w(n) = 0.54 - 0.46\cos\!\left(\frac{2\pi n}{N-1}\right)
 * \f]
 *
 * Windowed-sinc low-pass with cutoff \f$f_c\f$ (normalised to sample rate):
 * \f[
 *   h(n) = w(n)\,\frac{\sin\!\big(2\pi f_c (n - (N-1)/2)\big)}{\pi (n - (N-1)/2)}
 * \f]
 * evaluating the \f$n=(N-1)/2\f$ centre tap as \f$2 f_c\f$ to avoid 0/0. The
 * low-pass kernel is normalised to unity DC gain. The band-pass kernel is
 * \f$h_{bp} = h_{lp}(f_{high}) - h_{lp}(f_{low})\f$, then normalised to unity
 * gain at the centre of the passband.
 */
public final class FirDesigner {

    /** Shared instance. */
    public static final FirDesigner INSTANCE = new FirDesigner();

    private FirDesigner() {
    }

    /**
     * @brief Low-pass FIR kernel.
     *
     * @param taps        odd tap count (an even value is bumped to the next odd).
     * @param cutoffNorm  cutoff as a fraction of the sample rate, in (0,0.5).
     * @return unity-DC-gain kernel of length {@code taps}.
     */
    public float[] lowPass(int taps, double cutoffNorm) {
        // An odd length puts the centre on a whole index, so 64 taps become 65 with the centre at
        // 32.
        int n = (taps % 2 == 0) ? taps + 1 : taps;
        float[] h = new float[n];
        double centre = (n - 1) / 2.0;
        double dc = 0.0;
        for (int i = 0; i < n; i++) {
            double x = i - centre;
            double sinc;
            // With an odd length only the centre gives x of exactly zero, and 2*cutoff is the
            // limit of the sinc there.
            if (x == 0.0) {
                sinc = 2.0 * cutoffNorm;
            } else {
                sinc = Math.sin(2.0 * Math.PI * cutoffNorm * x) / (Math.PI * x);
            }
            // Hamming weight is 0.08 at both ends and 1.0 at the centre.
            double window = 0.54 - 0.46 * Math.cos(2.0 * Math.PI * i / (n - 1));
            double value = sinc * window;
            h[i] = (float) value;
            // Summing the double values rather than the float copies keeps the divisor exact.
            dc += value;
        }
        // Dividing by the sum makes the coefficients add up to 1, which is unity gain at DC.
        for (int i = 0; i < n; i++) {
            h[i] = (float) (h[i] / dc);
        }
        return h;
    }

    /**
     * @brief Band-pass FIR kernel.
     *
     * @param taps     odd tap count.
     * @param lowNorm  lower edge as a fraction of the sample rate.
     * @param highNorm upper edge as a fraction of the sample rate (&gt; low).
     * @return kernel normalised to unity gain at the centre of the passband.
     */
    public float[] bandPass(int taps, double lowNorm, double highNorm) {
        // The negated test also rejects equal edges and NaN.
        if (!(highNorm > lowNorm)) {
            throw new IllegalArgumentException("band-pass edges are reversed");
        }
        // Both kernels get the same odd length, so the subtraction lines up index by index.
        float[] hHigh = lowPass(taps, highNorm);
        float[] hLow = lowPass(taps, lowNorm);
        int n = hHigh.length;
        float[] h = new float[n];
        for (int i = 0; i < n; i++) {
            h[i] = hHigh[i] - hLow[i];
        }
        // Normalise to unity gain at the passband centre.
        double centreFreq = 0.5 * (lowNorm + highNorm);
        double d = (n - 1) / 2.0;
        double gain = 0.0;
        for (int i = 0; i < n; i++) {
            // For this symmetric kernel the response at the centre frequency is this real cosine
            // sum.
            gain += h[i] * Math.cos(2.0 * Math.PI * centreFreq * (i - d));
        }
        // When the gain is tiny or negative, the kernel is returned without normalisation so it is
        // not scaled up or sign-flipped.
        if (gain > 1e-9) {
            for (int i = 0; i < n; i++) {
                h[i] = (float) (h[i] / gain);
            }
        }
        return h;
    }

}
