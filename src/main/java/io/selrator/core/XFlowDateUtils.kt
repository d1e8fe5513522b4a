/*
 * Turns loosely typed date values into formatted text, shifted timestamps, countdowns and
 * localized month or day names. Almost every public entry point first calls parseDate, which
 * accepts a Date, epoch milliseconds, a signed relative offset such as "+3d", or one of several
 * fixed text patterns. From there, formatDate walks a strftime-style pattern through token,
 * dateAdd and dateSubtract shift a Calendar and render it with isoString, and the countdown
 * functions split a difference in seconds into TimeRemaining. Every call builds its own Calendar
 * and SimpleDateFormat in the default zone, so no mutable state is shared between calls. Input
 * that cannot be parsed never throws; it falls back to five minutes from now.
 */
package io.selrator.core

import android.text.format.DateUtils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object XFlowDateUtils {
    /**
     * Calendar is mutable, so each caller gets a fresh instance; a shared one would let one
     * method's set calls leak into another's.
     */
    private fun calendar(): Calendar = Calendar.getInstance()

    /**
     * The sign is required, so "3d" does not match here. Lowercase m means minutes and uppercase M
     * means months, as in "-2M".
     */
    private val RELATIVE_REGEX = Regex("""^([+-])(\d+)([smhdwMy])$""")
    /**
     * Unlike RELATIVE_REGEX, this allows a bare negative sign, decimals and spaces before the
     * unit, for example "1.5 h".
     */
    private val MS_STRING_REGEX = Regex("""^(-?\d+(?:\.\d+)?)\s*([smhdwMy])$""")
    /**
     * DateFormat.parse(String) may stop before the end of the text, so more specific patterns come
     * first; otherwise "yyyy-MM-dd" would accept the date prefix of a full timestamp and drop the
     * time. Patterns without an offset are read in the default zone.
     */
    private val ISO_FORMATS = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd",
        "MM/dd/yyyy",
    )

    /**
     * Any format name not listed here is passed through unchanged and used as a raw pattern.
     */
    private val PRESET_FORMATS = mapOf(
        "iso" to "%Y-%m-%dT%H:%M:%S",
        "date" to "%Y-%m-%d",
        "time" to "%H:%M:%S",
        "datetime" to "%Y-%m-%d %H:%M:%S",
        "short" to "%m/%d/%Y",
        "long" to "%B %e, %Y",
        "full" to "%A, %B %e, %Y",
        "time12" to "%I:%M %p",
        "time24" to "%H:%M",
    )

    fun parseDate(value: Any?): Date {
        if (value is Date) return value
        if (value is Number) return Date(value.toLong())
        // A value that is not a Date, Number or String, or is null, becomes the empty string and
        // falls through to the default.
        val s = (value as? String ?: "").trim()
        val m = RELATIVE_REGEX.matchEntire(s)
        if (m != null) {
            val sign = if (m.groupValues[1] == "+") 1L else -1L
            val n = m.groupValues[2].toLong()
            val ms = unitMillis(m.groupValues[3])
            // The offset uses fixed-length units added to the wall clock. For example, "+2h" gives
            // now plus 7,200,000 ms, and "+1M" is always exactly 30 days.
            return Date(System.currentTimeMillis() + sign * n * ms)
        }
        if (s.isNotEmpty()) {
            for (fmt in ISO_FORMATS) {
                try {
                    val dfmt = SimpleDateFormat(fmt, Locale.US).apply { isLenient = false }
                    // A null result moves on to the next pattern, the same as a thrown parse
                    // error.
                    return dfmt.parse(s) ?: continue
                } catch (e: Exception) {
                    // try next format
                }
            }
        }
        // The fallback is 300,000 ms after the current time.
        return Date(System.currentTimeMillis() + 5 * 60_000)
    }

    /**
     * Units have fixed lengths: a month is 30 days and a year is 365. Anything unrecognised counts
     * as one day.
     */
    private fun unitMillis(unit: String): Long = when (unit) {
        "s" -> 1000L
        "m" -> 60_000L
        "h" -> 3_600_000L
        "d" -> 86_400_000L
        "w" -> 7L * 86_400_000L
        "M" -> 30L * 86_400_000L
        "y" -> 365L * 86_400_000L
        else -> 86_400_000L
    }

    // ── formatDate ────────────────────────────────────────────────────────────

    /** Subset of strftime-style format specifiers.
     *  Single-pass to avoid re-substitution. */
    fun formatDate(value: Any?, format: String): String {
        // For example, preset "date" with a value of 2024-03-07 expands to "%Y-%m-%d" and yields
        // "2024-03-07".
        val date = parseDate(value)
        val f = PRESET_FORMATS.getOrDefault(format, format)
        val cal = calendar()
        cal.time = date

        val out = StringBuilder()
        var i = 0
        while (i < f.length) {
            val ch = f[i]
            // A lone '%' at the end has no specifier after it, so it is copied literally. Text
            // returned by token is appended and never rescanned.
            if (ch == '%' && i + 1 < f.length) {
                val tok = "%" + f[i + 1]
                out.append(token(tok, cal, date))
                i += 2
            } else {
                out.append(ch)
                i += 1
            }
        }
        return out.toString()
    }

    /**
     * Width is a minimum, so pad(2024) stays "2024". Negative values lose their sign.
     */
    private fun pad(n: Int, width: Int = 2): String = Math.abs(n).toString().padStart(width, '0')

    private fun token(tok: String, cal: Calendar, date: Date): String {
        val year = cal.get(Calendar.YEAR)
        // Calendar months run from zero, so adding 1 gives 1..12 for pad and monthName.
        val month = cal.get(Calendar.MONTH) + 1
        val day = cal.get(Calendar.DAY_OF_MONTH)
        val hour = cal.get(Calendar.HOUR_OF_DAY)
        val minute = cal.get(Calendar.MINUTE)
        val second = cal.get(Calendar.SECOND)
        // Calendar.DAY_OF_WEEK: 1=Sunday … 7=Saturday.
        val dow = cal.get(Calendar.DAY_OF_WEEK)
        val doy = cal.get(Calendar.DAY_OF_YEAR)
        return when (tok) {
            "%Y" -> "$year"
            "%y" -> pad(year % 100)
            "%m" -> pad(month)
            "%d" -> pad(day)
            "%e" -> "$day"
            "%H" -> pad(hour)
            "%I" -> pad(if (hour % 12 == 0) 12 else hour % 12)
            "%l" -> "${if (hour % 12 == 0) 12 else hour % 12}"
            "%M" -> pad(minute)
            "%S" -> pad(second)
            "%k" -> "$hour"
            "%p" -> if (hour >= 12) "PM" else "AM"
            "%P" -> if (hour >= 12) "pm" else "am"
            "%j" -> pad(doy, 3)
            "%a" -> dayNameByDow(dow, "short")
            "%A" -> dayNameByDow(dow, "long")
            "%b" -> monthName(month, "short")
            "%B" -> monthName(month, "long")
            "%F" -> "$year-${pad(month)}-${pad(day)}"
            "%T" -> "${pad(hour)}:${pad(minute)}:${pad(second)}"
            "%R" -> "${pad(hour)}:${pad(minute)}"
            "%u" -> "${if (dow == 1) 7 else dow - 1}" // ISO 1=Mon … 7=Sun
            "%w" -> "${dow - 1}" // 0=Sun … 6=Sat
            "%z", "%Z" -> {
                val tz = TimeZone.getDefault()
                if (tok == "%Z") tz.id
                else {
                    // getOffset includes daylight saving at that instant. For example, -19,800,000
                    // ms is 330 minutes, which renders as "-0530".
                    val off = tz.getOffset(date.time)
                    val sign = if (off >= 0) "+" else "-"
                    val absMin = Math.abs(off) / 60000
                    "$sign${pad(absMin / 60)}${pad(absMin % 60)}"
                }
            }
            "%%" -> "%"
            else -> tok
        }
    }

    // ── dateAdd / dateSubtract ────────────────────────────────────────────────

    fun dateAdd(value: Any?, amount: Any?, unit: String?): String {
        // A suffixed string amount overrides unit. Calendar clamps the day, so adding 1 month to
        // "2024-01-31" gives "2024-02-29T00:00:00".
        val (amt, u) = resolveAmount(amount, unit)
        return isoString(applyOffset(parseDate(value), amt, u))
    }

    fun dateSubtract(value: Any?, amount: Any?, unit: String?): String {
        val (amt, u) = resolveAmount(amount, unit)
        return isoString(applyOffset(parseDate(value), -amt, u))
    }

    private fun resolveAmount(amount: Any?, unit: String?): Pair<Int, String> {
        if (amount is String) {
            val m = MS_STRING_REGEX.matchEntire(amount)
            if (m != null) {
                val n = m.groupValues[1].toDouble().toInt()
                return Pair(n, longUnit(m.groupValues[2]))
            }
            val n = amount.toDoubleOrNull()?.toInt() ?: 0
            return Pair(n, unit ?: "days")
        }
        return Pair(ValueUtils.toDouble(amount).toInt(), unit ?: "days")
    }

    private fun longUnit(s: String): String = when (s) {
        "s" -> "seconds"
        "m" -> "minutes"
        "h" -> "hours"
        "d" -> "days"
        "w" -> "weeks"
        "M" -> "months"
        "y" -> "years"
        else -> "days"
    }

    /**
     * Calendar field arithmetic is used here, so months and years follow real calendar lengths,
     * unlike unitMillis. An unrecognised unit string such as "day" is treated as days.
     */
    private fun applyOffset(date: Date, amount: Int, unit: String): Date {
        val c = calendar()
        c.time = date
        when (unit) {
            "seconds" -> c.add(Calendar.SECOND, amount)
            "minutes" -> c.add(Calendar.MINUTE, amount)
            "hours" -> c.add(Calendar.HOUR_OF_DAY, amount)
            "days" -> c.add(Calendar.DAY_OF_MONTH, amount)
            "weeks" -> c.add(Calendar.DAY_OF_MONTH, amount * 7)
            "months" -> c.add(Calendar.MONTH, amount)
            "years" -> c.add(Calendar.YEAR, amount)
            else -> c.add(Calendar.DAY_OF_MONTH, amount)
        }
        return c.time
    }

    /**
     * The result is local wall time in the default zone, with no milliseconds or offset, and the
     * year is not padded.
     */
    private fun isoString(date: Date): String {
        val c = calendar()
        c.time = date
        return "${c.get(Calendar.YEAR)}-${pad(c.get(Calendar.MONTH) + 1)}-${pad(c.get(Calendar.DAY_OF_MONTH))}T" +
               "${pad(c.get(Calendar.HOUR_OF_DAY))}:${pad(c.get(Calendar.MINUTE))}:${pad(c.get(Calendar.SECOND))}"
    }

    // ── countdown ─────────────────────────────────────────────────────────────

    private data class TimeRemaining(val days: Int, val hours: Int, val minutes: Int, val seconds: Int, val totalSeconds: Int)

    /**
     * A null start means now, and an end in the past clamps to zero. Integer division drops
     * milliseconds; for example, 90,061 s splits into 1 day, 1 hour, 1 minute and 1 second.
     */
    private fun timeRemaining(end: Any?, start: Any?): TimeRemaining {
        val endDate = parseDate(end)
        val startDate = if (start == null) Date() else parseDate(start)
        val total = maxOf(0L, (endDate.time - startDate.time) / 1000).toInt()
        return TimeRemaining(
            days = total / 86_400,
            hours = (total % 86_400) / 3_600,
            minutes = (total % 3_600) / 60,
            seconds = total % 60,
            totalSeconds = total,
        )
    }

    /**
     * Each unit is floored, and any unrecognised unit returns whole seconds.
     */
    fun countdownTotal(end: Any?, start: Any?, unit: String): Int {
        val t = timeRemaining(end, start)
        return when (unit) {
            "days" -> t.totalSeconds / 86_400
            "hours" -> t.totalSeconds / 3_600
            "minutes" -> t.totalSeconds / 60
            else -> t.totalSeconds
        }
    }

    /**
     * The order is clamp, then the maxUnit fold, then the alias lookup before formatting.
     */
    fun countdownFrom(end: Any?, start: Any?, format: String, maxUnit: String?): String {
        var t = timeRemaining(end, start)
        if (maxUnit != null) t = applyMaxUnit(t, maxUnit)
        val fmt = resolveFormatAlias(format)
        return formatCountdown(t, fmt)
    }

    /**
     * Larger units are folded into the cap. For example, 90,061 s with "hours" becomes 25 h 1 m 1
     * s, while "days" or an unknown name leaves the split unchanged.
     */
    private fun applyMaxUnit(t: TimeRemaining, maxUnit: String): TimeRemaining {
        val s = t.totalSeconds
        return when (maxUnit) {
            "hours" -> TimeRemaining(0, s / 3_600, (s % 3_600) / 60, s % 60, s)
            "minutes" -> TimeRemaining(0, 0, s / 60, s % 60, s)
            "seconds" -> TimeRemaining(0, 0, 0, s, s)
            else -> t
        }
    }

    private fun resolveFormatAlias(format: String): String = when (format) {
        "wide" -> "long"
        "narrow" -> "short"
        "wide_most_significant" -> "long_most_significant"
        "narrow_most_significant" -> "short_most_significant"
        else -> format
    }

    /**
     * Only exactly 1 is singular, so zero reads "0 seconds".
     */
    private fun plural(n: Int, word: String): String = "$n $word${if (n != 1) "s" else ""}"

    /**
     * The digital and default forms show total hours, so 90,061 s gives "25:01:01". Because pad
     * never truncates, 100 or more hours shows three digits.
     */
    private fun formatCountdown(t: TimeRemaining, format: String): String = when (format) {
        "column" -> {
            val parts = mutableListOf<String>()
            // Leading zero units are omitted, but once a larger unit appears every smaller one
            // follows even if zero. For example, 3,600 s gives "1h\n0m\n0s".
            if (t.days > 0) parts += "${t.days}d"
            if (t.hours > 0 || t.days > 0) parts += "${t.hours}h"
            if (t.minutes > 0 || t.hours > 0 || t.days > 0) parts += "${t.minutes}m"
            parts += "${t.seconds}s"
            parts.joinToString("\n")
        }
        "short_most_significant" -> when {
            t.days > 0 -> "${t.days}d"
            t.hours > 0 -> "${t.hours}h"
            t.minutes > 0 -> "${t.minutes}m"
            else -> "${t.seconds}s"
        }
        "minutes_only" -> plural(t.totalSeconds / 60, "minute")
        "long" -> {
            val parts = mutableListOf<String>()
            // Zero parts are skipped, so 3,601 s reads "1 hour, 1 second". Seconds still appear
            // when nothing else did, so zero reads "0 seconds".
            if (t.days > 0) parts += plural(t.days, "day")
            if (t.hours > 0) parts += plural(t.hours, "hour")
            if (t.minutes > 0) parts += plural(t.minutes, "minute")
            if (t.seconds > 0 || parts.isEmpty()) parts += plural(t.seconds, "second")
            parts.joinToString(", ")
        }
        "short" -> {
            val parts = mutableListOf<String>()
            // This follows the same inclusion rules as "long", joined with spaces, for example "1h
            // 1s".
            if (t.days > 0) parts += "${t.days}d"
            if (t.hours > 0) parts += "${t.hours}h"
            if (t.minutes > 0) parts += "${t.minutes}m"
            if (t.seconds > 0 || parts.isEmpty()) parts += "${t.seconds}s"
            parts.joinToString(" ")
        }
        "digital_full" -> "${pad(t.days)}:${pad(t.hours)}:${pad(t.minutes)}:${pad(t.seconds)}"
        "seconds_only" -> plural(t.totalSeconds, "second")
        "days_only" -> plural(t.days, "day")
        "compact" -> "${t.days}:${pad(t.hours)}:${pad(t.minutes)}:${pad(t.seconds)}"
        "long_most_significant" -> when {
            t.days > 0 -> plural(t.days, "day")
            t.hours > 0 -> plural(t.hours, "hour")
            t.minutes > 0 -> plural(t.minutes, "minute")
            else -> plural(t.seconds, "second")
        }
        "hours_only" -> plural(t.days * 24 + t.hours, "hour")
        "digital" -> "${pad(t.hours + t.days * 24)}:${pad(t.minutes)}:${pad(t.seconds)}"
        else -> "${pad(t.hours + t.days * 24)}:${pad(t.minutes)}:${pad(t.seconds)}"
    }

    // ── toOrdinal / toMonthName / toDayName ───────────────────────────────────

    fun toOrdinal(num: Int): String {
        // The 11..13 check runs first, so 11, 12, 113 and 212 all get "th" rather than "st", "nd"
        // or "rd".
        val suffix = when {
            (num % 100) in 11..13 -> "th"
            num % 10 == 1 -> "st"
            num % 10 == 2 -> "nd"
            num % 10 == 3 -> "rd"
            else -> "th"
        }
        return "$num$suffix"
    }

    fun toMonthName(month: Int, format: String): String = monthName(month, format)

    /**
     * Day 0 maps to Calendar's 1, so input runs from 0 for Sunday to 6 for Saturday, and 7 wraps
     * back to Sunday.
     */
    fun toDayName(day: Int, format: String): String =
        dayNameByDow(((day % 7) + 1), format)

    // ── relativeTime ──────────────────────────────────────────────────────────

    fun relativeTime(value: Any?): String {
        // The result is an abbreviated relative phrase in the device locale with one-second
        // resolution. Unparseable input reads as roughly five minutes ahead, because of the
        // parseDate fallback.
        val date = parseDate(value)
        return DateUtils.getRelativeTimeSpanString(
            date.time,
            System.currentTimeMillis(),
            DateUtils.SECOND_IN_MILLIS,
            DateUtils.FORMAT_ABBREV_RELATIVE,
        ).toString()
    }

    // ── internal helpers ──────────────────────────────────────────────────────

    private fun monthName(month: Int, format: String): String {
        // Values outside 1..12 are returned as plain digits instead of throwing.
        if (month < 1 || month > 12) return "$month"
        val cal = calendar()
        cal.set(Calendar.MONTH, month - 1)
        // Both fields are set before any read, so resolution lands on the first of the month.
        // Otherwise a current day of 31 would roll February into March.
        cal.set(Calendar.DAY_OF_MONTH, 1)
        val pattern = if (format == "short") "MMM" else "MMMM"
        // The default locale localizes names here, while parsing uses Locale.US.
        return SimpleDateFormat(pattern, Locale.getDefault()).format(cal.time)
    }

    private fun dayNameByDow(dow: Int, format: String): String {
        val cal = calendar()
        // Only the weekday field matters to the pattern, so the week that the current date falls
        // in is irrelevant.
        cal.set(Calendar.DAY_OF_WEEK, dow)
        val pattern = if (format == "short") "EEE" else "EEEE"
        return SimpleDateFormat(pattern, Locale.getDefault()).format(cal.time)
    }
}
