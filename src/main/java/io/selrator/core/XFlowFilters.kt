package io.selrator.core

import java.net.URLDecoder
import java.net.URLEncoder
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToLong

/**
 * Holds no mutable state; the filter registry is built once when the object initializes and is
 * only read afterwards.
 */
object XFlowFilters {

    /**
     * One parsed chain step: the filter name as written and its arguments already converted by
     * parseArgValue into String, Boolean, Int, Double or null.
     */
    data class ParsedFilter(val name: String, val args: List<Any?>)

    @JvmStatic
    fun applyFilterChain(value: Any?, filterChain: String): Any? {
        var result = value
        for (filter in parseFilterChain(filterChain)) {
            // Unknown filter names are skipped rather than failing, so "upcase | nosuch | strip"
            // applies only upcase and then strip.
            val fn = ALL_FILTERS[filter.name] ?: continue
            result = fn(result, filter.args)
        }
        return result
    }

    @JvmStatic
    fun replaceVariablesWithFilters(text: String, variables: Map<String, Any?>): String {
        // Empty text is returned as is, without running the regex.
        if (text.isEmpty()) return text
        return BRACE_REGEX.replace(text) { match ->
            val path = match.groupValues[1].trim()
            val chain = match.groupValues[2].trim()
            // Unknown variable: leave the {{...}} placeholder (incl. filters) untouched.
            // Check the literal path first — dotted keys.
            if (!containsKeyPath(variables, path)) return@replace match.value
            // Raw lookup — do NOT drop falsy values, so default/default_if_none see null.
            val raw = lookup(path, variables)
            val value = if (chain.isEmpty()) raw else applyFilterChain(raw, chain)
            // The value is turned into text only after all filters, so a present-but-null result
            // renders as an empty string, while a missing path keeps its placeholder.
            jsString(value)
        }
    }

    // Matches {{ path }} or {{ path | filter: args | ... }}
    private val BRACE_REGEX = Regex("\\{\\{\\s*([\\w.]+)(?:\\s*\\|\\s*(.+?))?\\s*\\}\\}")

    /** True when the data contains the key exactly, or reachable via dot path. */
    private fun containsKeyPath(variables: Map<String, Any?>, path: String): Boolean {
        // A literal key containing dots, such as "a.b", wins before nested traversal is tried.
        if (variables.containsKey(path)) return true
        var current: Any? = variables
        for (segment in path.split(".")) {
            // Every segment needs the current value to be a map; for "user.name" with user =
            // "bob", the second step fails the cast and returns false.
            current = (current as? Map<*, *>) ?: return false
            // containsKey rather than get, so a key present with a null value still counts as
            // found.
            if (!current.containsKey(segment)) return false
            current = current[segment]
        }
        return true
    }

    /** Dot-path lookup: direct key first, then the nested path. Returns the value (possibly null). */
    private fun lookup(path: String, variables: Map<String, Any?>): Any? {
        if (variables.containsKey(path)) return variables[path]
        var current: Any? = variables
        for (segment in path.split(".")) {
            // A missing segment and a null value both end in null here, which is why
            // containsKeyPath runs first to tell absent from present-but-null.
            current = (current as? Map<*, *>)?.get(segment) ?: return null
        }
        return current
    }

    /**
     * Null becomes "", whole numbers drop their fraction, and lists are joined with bare commas,
     * each element converted recursively.
     */
    fun jsString(value: Any?): String = when (value) {
        null -> ""
        is Boolean -> if (value) "true" else "false"
        is Number -> {
            val d = value.toDouble()
            // 3.0 gives "3" and 2.5 gives "2.5"; 1e20 fails the round-trip through Long and prints
            // as "1.0E20".
            if (d == d.toLong().toDouble() && !d.isInfinite()) d.toLong().toString() else value.toString()
        }
        is String -> value
        is List<*> -> value.joinToString(",") { jsString(it) }
        else -> value.toString()
    }

    // ---------------- Coercion helpers ----------------

    private fun num(value: Any?): Double = ValueUtils.toDouble(value)

    // Whole numbers that fit an Int come back as Int, everything else as Double.
    private fun numberValue(d: Double): Any =
        if (d.isInfinite() || d.isNaN() || d != d.toLong().toDouble() ||
            d < Int.MIN_VALUE || d > Int.MAX_VALUE
        ) d else d.toLong().toInt()

    /**
     * A missing or null argument uses the fallback; any other value is stringified, so truncate:
     * 10, 5 gets the ellipsis "5".
     */
    private fun argStr(args: List<Any?>, index: Int, fallback: String): String =
        if (index < args.size && args[index] != null) jsString(args[index]) else fallback

    /**
     * Numeric arguments are truncated toward zero, so 2.9 becomes 2.
     */
    private fun argInt(args: List<Any?>, index: Int, fallback: Int): Int =
        if (index < args.size && args[index] != null) ValueUtils.toDouble(args[index]).toInt() else fallback

    // ---------------- Filter registry ----------------

    private val ALL_FILTERS: Map<String, (Any?, List<Any?>) -> Any?> = buildMap {
        // String filters
        put("upcase") { v, _ -> jsString(v).uppercase() }
        put("downcase") { v, _ -> jsString(v).lowercase() }
        // The rest of the string is lowercased: "hELLO" gives "Hello".
        put("capitalize") { v, _ ->
            val s = jsString(v)
            if (s.isEmpty()) s else s[0].uppercase() + s.substring(1).lowercase()
        }
        // Splits on single spaces, so runs of spaces survive as empty words and are rejoined
        // unchanged.
        put("titlecase") { v, _ ->
            jsString(v).split(" ").joinToString(" ") { word ->
                if (word.isEmpty()) word else word[0].uppercase() + word.substring(1).lowercase()
            }
        }
        put("strip") { v, _ -> jsString(v).trim() }
        put("lstrip") { v, _ -> jsString(v).trimStart() }
        put("rstrip") { v, _ -> jsString(v).trimEnd() }
        put("truncate") { v, args ->
            val s = jsString(v)
            val length = argInt(args, 0, 50)
            val ellipsis = argStr(args, 1, "...")
            // The ellipsis counts toward the length: "Hello world" with length 8 gives "Hello...".
            // When length is below the ellipsis size, maxOf keeps the cut at zero and only the
            // ellipsis remains.
            if (s.length <= length) s else s.substring(0, maxOf(0, length - ellipsis.length)) + ellipsis
        }
        put("truncatewords") { v, args ->
            val s = jsString(v)
            val limit = argInt(args, 0, 15)
            val ellipsis = argStr(args, 1, "...")
            // Whitespace runs split words, and a shortened result is rejoined with single spaces
            // with the ellipsis attached directly: "a b c" with limit 2 gives "a b...".
            val words = s.split(Regex("\\s+"))
            if (words.size <= limit) s else words.take(limit).joinToString(" ") + ellipsis
        }
        put("append") { v, args -> jsString(v) + argStr(args, 0, "") }
        put("prepend") { v, args -> argStr(args, 0, "") + jsString(v) }
        // Replaces every occurrence; replace_first below changes only the first.
        put("replace") { v, args -> jsString(v).replace(argStr(args, 0, ""), argStr(args, 1, "")) }
        put("replace_first") { v, args ->
            val s = jsString(v)
            val search = argStr(args, 0, "")
            // An empty search string leaves the input unchanged.
            if (search.isEmpty()) {
                s
            } else {
                val idx = s.indexOf(search)
                if (idx == -1) s else s.substring(0, idx) + argStr(args, 1, "") + s.substring(idx + search.length)
            }
        }
        put("remove") { v, args -> jsString(v).replace(argStr(args, 0, ""), "") }
        put("remove_first") { v, args ->
            val s = jsString(v)
            val search = argStr(args, 0, "")
            if (search.isEmpty()) {
                s
            } else {
                val idx = s.indexOf(search)
                if (idx == -1) s else s.substring(0, idx) + s.substring(idx + search.length)
            }
        }
        // Lists report their element count; anything else reports the length of its string form,
        // so null gives 0.
        put("size") { v, _ -> if (v is List<*>) v.size else jsString(v).length }
        // The ampersand is replaced first so the entities added afterwards are not escaped again.
        put("escape") { v, _ ->
            jsString(v).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;")
        }
        // URLEncoder uses form encoding, which turns spaces into "+"; these become %20.
        put("url_encode") { v, _ ->
            URLEncoder.encode(jsString(v), "UTF-8").replace("+", "%20")
        }
        // URLDecoder turns "+" into a space and throws IllegalArgumentException on a malformed
        // percent sequence, which propagates to the caller.
        put("url_decode") { v, _ ->
            URLDecoder.decode(jsString(v), "UTF-8")
        }

        // Math filters
        put("plus") { v, args -> numberValue(num(v) + num(args.getOrNull(0))) }
        put("minus") { v, args -> numberValue(num(v) - num(args.getOrNull(0))) }
        put("times") { v, args -> numberValue(num(v) * num(args.getOrNull(0))) }
        // Division is floating point: 7 divided_by 2 gives 3.5, while 6 divided_by 3 comes back as
        // Int 2 through numberValue.
        put("divided_by") { v, args -> numberValue(num(v) / num(args.getOrNull(0))) }
        put("modulo") { v, args -> numberValue(num(v) % num(args.getOrNull(0))) }
        put("round") { v, args ->
            val decimals = argInt(args, 0, 0)
            val factor = Math.pow(10.0, decimals.toDouble())
            // With 3.14159 and 2 decimals the factor is 100, 314.159 rounds to 314, and dividing
            // gives 3.14.
            numberValue((num(v) * factor).roundToLong() / factor)
        }
        put("floor") { v, _ -> numberValue(floor(num(v))) }
        put("ceil") { v, _ -> numberValue(ceil(num(v))) }
        put("abs") { v, _ -> numberValue(abs(num(v))) }
        put("number_with_delimiter") { v, args ->
            val delimiter = argStr(args, 0, ",")
            // The US locale fixes comma grouping and a period decimal mark; 1234567 formats as
            // "1,234,567" and 1234.56789 as "1,234.568" under NumberFormat's default three
            // fraction digits.
            val nf = NumberFormat.getNumberInstance(Locale.US)
            nf.isGroupingUsed = true
            val s = nf.format(num(v))
            // Swap default groupings to the provided delimiter.
            if (delimiter == ",") s else s.replace(",", delimiter)
        }
        put("currency") { v, args ->
            val symbol = argStr(args, 0, "$")
            val decimals = argInt(args, 1, 2)
            // The decimals value is spliced into the pattern: 12.5 with defaults uses "%.2f" and
            // gives "$12.50".
            symbol + String.format(Locale.US, "%." + decimals + "f", num(v))
        }
        put("percentage") { v, args ->
            val decimals = argInt(args, 0, 0)
            // 0.256 with 1 decimal gives "25.6%".
            String.format(Locale.US, "%." + decimals + "f", num(v) * 100) + "%"
        }
        put("at_least") { v, args -> numberValue(maxOf(num(v), num(args.getOrNull(0)))) }
        put("at_most") { v, args -> numberValue(minOf(num(v), num(args.getOrNull(0)))) }

        // Array filters
        put("first") { v, _ -> if (v is List<*>) (v.firstOrNull() ?: v) else v }
        // An empty list, or one whose end element is null, returns the list itself rather than
        // null; first behaves the same.
        put("last") { v, _ -> if (v is List<*>) (v.lastOrNull() ?: v) else v }
        put("join") { v, args ->
            if (v is List<*>) v.joinToString(argStr(args, 0, ", ")) { jsString(it) } else jsString(v)
        }
        put("reverse") { v, _ -> if (v is List<*>) v.reversed() else v }
        // Elements are compared by their string form, so [10, 9] stays [10, 9] because "10" sorts
        // before "9".
        put("sort") { v, _ -> if (v is List<*>) v.sortedBy { jsString(it) } else v }
        // Keeps the first element of each string form, so 1 and "1" collapse into one.
        put("uniq") { v, _ -> if (v is List<*>) v.distinctBy { jsString(it) } else v }
        put("compact") { v, _ -> if (v is List<*>) v.filterNotNull() else v }

        // Utility filters
        put("default") { v, args ->
            val fallback = args.getOrNull(0)
            // Null, "" and false count as missing; 0 and empty lists are kept.
            when {
                v == null -> fallback
                v is String && v.isEmpty() -> fallback
                v is Boolean && v == false -> fallback
                else -> v
            }
        }
        // Only null is replaced; "" and false pass through.
        put("default_if_none") { v, args -> v ?: args.getOrNull(0) }

        // Date filters
        put("date") { v, args -> XFlowDateUtils.formatDate(v, argStr(args, 0, "iso")) }
        // The unit argument is optional and passed as null when absent.
        put("date_add") { v, args -> XFlowDateUtils.dateAdd(v, args.getOrNull(0), if (args.size > 1) jsString(args[1]) else null) }
        put("date_subtract") { v, args -> XFlowDateUtils.dateSubtract(v, args.getOrNull(0), if (args.size > 1) jsString(args[1]) else null) }
        // The format argument defaults to "digital"; the third argument is passed as null when
        // absent.
        put("countdown_from") { v, args ->
            XFlowDateUtils.countdownFrom(
                v, args.getOrNull(0),
                if (args.size > 1) jsString(args[1]) else "digital",
                if (args.size > 2) jsString(args[2]) else null
            )
        }
        put("countdown_days_total") { v, args -> XFlowDateUtils.countdownTotal(v, args.getOrNull(0), "days") }
        put("countdown_hours_total") { v, args -> XFlowDateUtils.countdownTotal(v, args.getOrNull(0), "hours") }
        put("countdown_minutes_total") { v, args -> XFlowDateUtils.countdownTotal(v, args.getOrNull(0), "minutes") }
        put("countdown_seconds_total") { v, args -> XFlowDateUtils.countdownTotal(v, args.getOrNull(0), "seconds") }
        // The value is truncated to Int before lookup, so 3.7 is treated as 3.
        put("to_ordinal") { v, _ -> XFlowDateUtils.toOrdinal(num(v).toInt()) }
        put("to_month_name") { v, args -> XFlowDateUtils.toMonthName(num(v).toInt(), argStr(args, 0, "long")) }
        put("to_day_name") { v, args -> XFlowDateUtils.toDayName(num(v).toInt(), argStr(args, 0, "long")) }
        put("relative_time") { v, _ -> XFlowDateUtils.relativeTime(v) }
    }

    // ---------------- Filter chain parsing ----------------

    fun parseFilterChain(filterChain: String): List<ParsedFilter> {
        // Splits the chain on pipes outside quotes, then separates each piece into a name and
        // arguments.
        val parts = ArrayList<String>()
        val current = StringBuilder()
        var inQuote = false
        var quoteChar: Char? = null
        var prev: Char? = null

        for (ch in filterChain) {
            when {
                (ch == '"' || ch == '\'') && (prev == null || prev != '\\') -> {
                    // An unescaped quote opens a quoted run that only the same quote character
                    // closes, so 'it"s' stays together. Quotes are kept in the text for
                    // parseArgValue to strip.
                    if (!inQuote) {
                        inQuote = true
                        quoteChar = ch
                    } else if (ch == quoteChar) {
                        inQuote = false
                    }
                    current.append(ch)
                }
                // 'append: "a|b" | upcase' splits into the append step with its quoted argument
                // intact and the upcase step.
                ch == '|' && !inQuote -> {
                    val trimmed = current.toString().trim()
                    // Blank segments, such as those from "||", are dropped.
                    if (trimmed.isNotEmpty()) parts.add(trimmed)
                    current.setLength(0)
                }
                else -> current.append(ch)
            }
            prev = ch
        }
        val tail = current.toString().trim()
        if (tail.isNotEmpty()) parts.add(tail)

        return parts.map { part ->
            val colon = part.indexOf(':')
            if (colon == -1) {
                ParsedFilter(part.trim(), emptyList())
            } else {
                val name = part.substring(0, colon).trim()
                val argsString = part.substring(colon + 1).trim()
                ParsedFilter(name, parseFilterArgs(argsString))
            }
        }
    }

    fun parseFilterArgs(argsString: String): List<Any?> {
        // A blank argument string yields no arguments.
        if (argsString.trim().isEmpty()) return emptyList()

        val args = ArrayList<Any?>()
        val current = StringBuilder()
        var inQuote = false
        var quoteChar: Char? = null
        var depth = 0
        var prev: Char? = null

        for (ch in argsString) {
            when {
                (ch == '"' || ch == '\'') && (prev == null || prev != '\\') -> {
                    if (!inQuote) {
                        inQuote = true
                        quoteChar = ch
                    } else if (ch == quoteChar) {
                        inQuote = false
                    }
                    current.append(ch)
                }
                // Depth tracking keeps commas inside [1,2] or {a,b} from splitting; the bracketed
                // text later becomes a bare string through parseArgValue.
                (ch == '[' || ch == '{') && !inQuote -> {
                    depth++
                    current.append(ch)
                }
                (ch == ']' || ch == '}') && !inQuote -> {
                    depth--
                    current.append(ch)
                }
                // '"a, b", 3' yields the string "a, b" and the Int 3.
                ch == ',' && !inQuote && depth == 0 -> {
                    args.add(parseArgValue(current.toString().trim()))
                    current.setLength(0)
                }
                else -> current.append(ch)
            }
            prev = ch
        }

        val tail = current.toString().trim()
        if (tail.isNotEmpty()) args.add(parseArgValue(tail))

        return args
    }

    /**
     * Tries, in order, quoted string, boolean, null, Int, then Double.
     */
    fun parseArgValue(value: String): Any? {
        // String literal -> strip quotes.
        if (value.length >= 2 &&
            ((value.startsWith("\"") && value.endsWith("\"")) ||
                (value.startsWith("'") && value.endsWith("'")))
        ) {
            // Only the outer quotes are removed; any backslashes inside stay in the value.
            return value.substring(1, value.length - 1)
        }

        if (value == "true") return true
        if (value == "false") return false
        if (value == "null" || value == "nil") return null

        // Int is tried before Double, so "3" gives Int 3, "3.5" gives 3.5, and "3000000000"
        // overflows Int and becomes 3.0E9.
        value.toIntOrNull()?.let { return it }
        value.toDoubleOrNull()?.let { return it }

        // A bare word is kept as literal text and is not looked up in the variables.
        return value // Bare identifier string.
    }
}
