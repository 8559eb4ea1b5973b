/*
 * Converts single symbols between text and Morse dot-dash strings. A fixed table covers uppercase
 * letters, digits, punctuation and two bracketed prosigns. encode looks symbols up in it directly,
 * and decode uses a reverse map built once from the same table. Unknown input returns null in both
 * directions.
 */
package morse

object MorseCode {
    private val textToMorse = mapOf(
        "A" to ".-",      "B" to "-...",    "C" to "-.-.",
        "D" to "-..",     "E" to ".",       "F" to "..-.",
        "G" to "--.",     "H" to "....",    "I" to "..",
        "J" to ".---",    "K" to "-.-",     "L" to ".-..",
        "M" to "--",      "N" to "-.",      "O" to "---",
        "P" to ".--.",    "Q" to "--.-",    "R" to ".-.",
        "S" to "...",     "T" to "-",       "U" to "..-",
        "V" to "...-",    "W" to ".--",     "X" to "-..-",
        "Y" to "-.--",    "Z" to "--..",
        "1" to ".----",   "2" to "..---",   "3" to "...--",
        "4" to "....-",   "5" to ".....",   "6" to "-....",
        "7" to "--...",   "8" to "---..",   "9" to "----.",
        "0" to "-----",   "." to ".-.-.-",  "," to "--..--",
        ":" to "---...",  "?" to "..--..",  "'" to ".----.",
        "-" to "-....-",  "/" to "-..-.",   "(" to "-.--.",
        ")" to "-.--.-",  "\"" to ".-..-.", "=" to "-...-",
        "+" to ".-.-.",   "@" to ".--.-.",  "!" to "-.-.--",
        "&" to ".-...",   ";" to "-.-.-.",  "_" to "..--.-",
        "$" to "...-..-",
        "<SK>" to "...-.-", "<KN>" to "-.--."
    )

    /**
     * For example, "(" and "<KN>" both map to "-.--.", and "(" is stored first, so decode("-.--.")
     * returns "<KN>".
     */
    private val morseToText: Map<String, String> = run {
        val result = mutableMapOf<String, String>()
        for ((key, value) in textToMorse) {
            // Where several keys share a code, the first one wins,
            // except that "<KN>" takes over the code it shares.
            if (!(value in result && key != "<KN>")) {
                result[value] = key
            }
        }
        result.toMap()
    }

    /**
     * The input must be exactly one symbol's code. A space-separated sequence such as ".- -..."
     * finds no entry and returns null.
     */
    fun decode(morse: String): String? = morseToText[morse]

    /**
     * Uppercasing makes encode("a") return ".-" and encode("<sk>") return "...-.-". A multi-symbol
     * string such as "AB" has no entry and returns null.
     */
    fun encode(text: String): String? = textToMorse[text.uppercase()]
}
