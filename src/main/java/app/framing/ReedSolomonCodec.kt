package app.framing

/**
 * Reed-Solomon codec over GF(2^8) as FX.25 uses it: field polynomial x^8+x^4+x^3+x^2+1 (0x11D),
 * primitive element alpha = 2, first consecutive root alpha^1, [nroots] check bytes.
 *
 * A block is its data bytes followed by its check bytes; byte 0 is the coefficient of the highest
 * power. A shortened block (fewer than 255 bytes) is the full block with its leading zero bytes
 * left out. Instances hold only tables and are shared, so calls keep no state.
 */
class ReedSolomonCodec(private val nroots: Int) {
    /** Generator coefficients, gen[i] of x^i: the product of (x - alpha^(FCR + i)). */
    private val gen = IntArray(nroots + 1).also { g ->
        g[0] = 1
        for (i in 0 until nroots) {
            val root = EXP[FCR + i]
            // Multiplies by (x + root), from the highest coefficient down.
            for (j in i + 1 downTo 1) g[j] = g[j - 1] xor mul(g[j], root)
            g[0] = mul(g[0], root)
        }
    }

    /** The [nroots] check bytes for the [k] data bytes at [off] of [buf]. */
    fun encode(buf: ByteArray, off: Int, k: Int): ByteArray {
        // Remainder of data(x) * x^nroots divided by the generator, highest power first.
        val parity = IntArray(nroots + 1)
        for (i in 0 until k) {
            val feedback = (buf[off + i].toInt() and 0xFF) xor parity[0]
            for (j in 0 until nroots) parity[j] = parity[j + 1] xor mul(feedback, gen[nroots - 1 - j])
        }
        return ByteArray(nroots) { parity[it].toByte() }
    }

    /** Corrects the [n]-byte block in [buf] in place; returns the bytes corrected, or -1. */
    fun decode(buf: ByteArray, n: Int): Int = decodeWithErasures(buf, n, IntArray(0), 0)

    /**
     * As [decode], with the first [count] of [positions] (byte indices into [buf]) known to be
     * unreliable. Each erasure costs one check byte, each unknown error two.
     */
    fun decodeWithErasures(buf: ByteArray, n: Int, positions: IntArray, count: Int): Int {
        if (n > 255 || n <= nroots || count > nroots) return -1
        // Syndromes S_j = block(alpha^(FCR + j)), by Horner's rule.
        val syndromes = IntArray(nroots)
        for (j in 0 until nroots) {
            val root = EXP[FCR + j]
            var s = 0
            for (i in 0 until n) s = mul(s, root) xor (buf[i].toInt() and 0xFF)
            syndromes[j] = s
        }
        if (syndromes.all { it == 0 }) return 0

        // The locator starts as the erasure locator: the product of (1 - X x), X = alpha^power.
        val lambda = IntArray(nroots + 1)
        lambda[0] = 1
        for (e in 0 until count) {
            val x = EXP[n - 1 - positions[e]]
            for (j in e + 1 downTo 1) lambda[j] = lambda[j] xor mul(x, lambda[j - 1])
        }

        // Berlekamp-Massey, continued from the erasures.
        var b = lambda.copyOf()
        var length = count
        for (r in count + 1..nroots) {
            var discrepancy = 0
            for (i in 0 until r) discrepancy = discrepancy xor mul(lambda[i], syndromes[r - 1 - i])
            if (discrepancy == 0) {
                b = shift(b)
                continue
            }
            val next = IntArray(nroots + 1) { lambda[it] xor if (it > 0) mul(discrepancy, b[it - 1]) else 0 }
            if (2 * length <= r + count - 1) {
                length = r + count - length
                val inverse = inv(discrepancy)
                b = IntArray(nroots + 1) { mul(lambda[it], inverse) }
            } else {
                b = shift(b)
            }
            next.copyInto(lambda)
        }
        val degree = lambda.indexOfLast { it != 0 }

        // Omega = S(x) * Lambda(x) mod x^nroots, the error evaluator.
        val omega = IntArray(nroots)
        for (i in 0 until nroots) for (j in 0..minOf(i, degree)) omega[i] = omega[i] xor mul(lambda[j], syndromes[i - j])

        // Chien search over the positions the block holds, then Forney for each root found.
        val found = IntArray(degree)
        val values = IntArray(degree)
        var roots = 0
        for (i in 0 until n) {
            val power = n - 1 - i
            val xInverse = EXP[(255 - power) % 255]
            if (eval(lambda, degree, xInverse) != 0) continue
            // Lambda'(x) keeps the odd terms only, in characteristic 2.
            var derivative = 0
            for (j in 1..degree step 2) derivative = derivative xor mul(lambda[j], pow(xInverse, j - 1))
            if (derivative == 0) return -1
            // e = X^(1 - FCR) * Omega(X^-1) / Lambda'(X^-1), and X^(1 - FCR) is 1 for FCR 1.
            found[roots] = i
            values[roots] = mul(eval(omega, nroots - 1, xInverse), inv(derivative))
            roots++
        }
        // Roots that fall in the left-out part of a shortened block leave too few here.
        if (roots != degree) return -1
        var corrected = 0
        for (e in 0 until roots) {
            if (values[e] == 0) continue
            buf[found[e]] = (buf[found[e]].toInt() xor values[e]).toByte()
            corrected++
        }
        return corrected
    }

    private fun shift(poly: IntArray) = IntArray(nroots + 1) { if (it > 0) poly[it - 1] else 0 }

    companion object {
        private const val FCR = 1

        /** alpha^i for i in 0..509, so a sum of two logs needs no modulo. */
        private val EXP = IntArray(510)
        private val LOG = IntArray(256)

        init {
            var x = 1
            for (i in 0 until 255) {
                EXP[i] = x
                LOG[x] = i
                x = x shl 1
                if (x and 0x100 != 0) x = x xor 0x11D
            }
            for (i in 255 until 510) EXP[i] = EXP[i - 255]
        }

        private fun mul(a: Int, b: Int): Int = if (a == 0 || b == 0) 0 else EXP[LOG[a] + LOG[b]]
        private fun inv(a: Int): Int = EXP[255 - LOG[a]]
        private fun pow(a: Int, e: Int): Int = EXP[LOG[a] * e % 255]

        private fun eval(poly: IntArray, degree: Int, x: Int): Int {
            var y = 0
            for (i in degree downTo 0) y = mul(y, x) xor poly[i]
            return y
        }
    }
}
