package ir.valnelor.basina.otp

import java.util.regex.Pattern

/**
 * Utility to extract OTP codes from SMS message bodies.
 * Prioritizes the Web OTP format `#1234`.
 * Supports localized formats (Persian/Farsi) keywords and Arabic/Persian-Indic digit conversions.
 */
object SmsOtpParser {

    // Web OTP format: a `#` followed by the code, e.g. "#1234"
    private val WEB_OTP_PATTERN = Pattern.compile("(?:^|\\s)#([0-9]{4,8})\\b")

    // Keywords in Persian/English. \D{0,15}? allows up to 15 non-digit characters between keyword and code.
    private val KEYWORD_OTP_PATTERN = Pattern.compile(
        "(?:\u06a9\u062f|\u0631\u0645\u0632|\u062a\u0627\u06cc\u06cc\u062f|\u062a\u0623\u06cc\u06cc\u062f|\u0648\u0631\u0648\u062f|otp|code|pin|verification)\\D{0,15}?([0-9]{4,8})\\b",
        Pattern.CASE_INSENSITIVE
    )

    // Generic standalone 4-8 digit match
    private val GENERIC_OTP_PATTERN = Pattern.compile("\\b([0-9]{4,8})\\b")

    /**
     * Parses out a 4-8 digit numeric code from the given SMS body.
     */
    fun parseOtp(message: String?): String? {
        // Null, empty or whitespace-only bodies return null.
        if (message.isNullOrBlank()) return null

        // 1. Normalize Indic/Arabic digits to Latin digits
        val normalized = normalizeDigits(message)

        // 2. Try matching Web OTP standard (#1234)
        val webMatcher = WEB_OTP_PATTERN.matcher(normalized)
        // The # format takes priority over keywords and bare numbers. "code 5555 #1234" yields
        // 1234.
        if (webMatcher.find()) {
            return webMatcher.group(1)
        }

        // 3. Try matching keyword-preceded numbers (e.g. کد تایید: 1234)
        val keywordMatcher = KEYWORD_OTP_PATTERN.matcher(normalized)
        // Only non-digits may sit between keyword and code, and \b rejects longer digit runs.
        // "code 123456789" does not match here.
        if (keywordMatcher.find()) {
            return keywordMatcher.group(1)
        }

        // 4. Fallback to first standalone 4-8 digit group
        val genericMatcher = GENERIC_OTP_PATTERN.matcher(normalized)
        // Word boundaries on both sides limit this to whole runs of 4 to 8 digits. "Ref 123456789,
        // 4821" yields 4821.
        if (genericMatcher.find()) {
            return genericMatcher.group(1)
        }

        return null
    }

    /**
     * Converts Eastern Arabic / Persian Indic digits to Western Latin digits.
     */
    private fun normalizeDigits(input: String): String {
        val builder = StringBuilder(input.length)
        for (char in input) {
            val c = char.code
            when {
                c in 0x06F0..0x06F9 -> { // Persian / Eastern Arabic
                    // append(Int) writes the decimal value. U+06F5 minus 0x06F0 gives 5, which is
                    // appended as "5".
                    builder.append(c - 0x06F0)
                }
                c in 0x0660..0x0669 -> { // Standard Arabic
                    builder.append(c - 0x0660)
                }
                else -> {
                    builder.append(char)
                }
            }
        }
        return builder.toString()
    }
}
