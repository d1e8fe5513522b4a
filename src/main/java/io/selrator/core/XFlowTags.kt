/*
 * Renders Liquid-style control tags by first splitting the text into literal-text and tag tokens,
 * then walking those tokens once with a mutable copy of the caller's variables. Assign tags write
 * into that copy. If, unless and case tags gather the tokens up to their matching closing tag,
 * pick a branch by evaluating conditions against the copy, and render that branch recursively with
 * the same token walker. An assign inside a chosen branch therefore stays visible to later text.
 * Values are resolved as quoted literals, booleans, nil, numbers or variable lookups, and are
 * mostly compared through their string forms.
 */
package io.selrator.core

/**
 * XFlow Control Tags — processes `{% ... %}` Liquid-style control tags.
 */

private enum class TokenType { TEXT, TAG }

/**
 * content is the trimmed text between the delimiters and is used for dispatch, while raw keeps the
 * delimiters so an unrecognised tag can be echoed unchanged.
 */
private data class Token(val type: TokenType, val content: String, val raw: String)

/**
 * Process all `{% %}` tags in [text], applying `assign` tags to a copy of [variables].
 *
 * @return The rendered text (tags removed/evaluated) and the updated variables map.
 */
fun processXFlowTags(text: String, variables: Map<String, Any?>): XFlowTagResult {
    /**
     * This shortcut returns the caller's own map rather than a copy, and the text is returned
     * untouched.
     */
    if (text.isEmpty() || "{%" !in text) {
        return XFlowTagResult(text, variables)
    }

    /**
     * Working on a copy means assigns never change the map the caller passed in.
     */
    val vars = variables.toMutableMap()
    val tokens = tokenize(text)
    val output = processTokens(tokens, vars)
    return XFlowTagResult(output, vars)
}

// ─── Tokenizer ───────────────────────────────────────────────

private fun tokenize(text: String): List<Token> {
    val tokens = mutableListOf<Token>()
    var pos = 0

    while (pos < text.length) {
        // Each pass consumes one text run and at most one tag, and pos always moves past the
        // closing delimiter, so the loop ends.
        val tagStart = text.indexOf("{%", pos)
        if (tagStart == -1) {
            // Remaining text
            tokens.add(Token(TokenType.TEXT, text.substring(pos), text.substring(pos)))
            break
        }

        // Text before the tag
        if (tagStart > pos) {
            val t = text.substring(pos, tagStart)
            tokens.add(Token(TokenType.TEXT, t, t))
        }

        // Find closing %}
        val tagEnd = text.indexOf("%}", tagStart)
        if (tagEnd == -1) {
            // No closing — emit rest as text
            tokens.add(Token(TokenType.TEXT, text.substring(tagStart), text.substring(tagStart)))
            break
        }

        val raw = text.substring(tagStart, tagEnd + 2)
        // For "{%  assign a = 1 %}", content becomes "assign a = 1" and raw keeps the whole tag.
        val content = text.substring(tagStart + 2, tagEnd).trim()
        tokens.add(Token(TokenType.TAG, content, raw))
        pos = tagEnd + 2
    }

    return tokens
}

// ─── Token Processing ────────────────────────────────────────

private fun processTokens(tokens: List<Token>, vars: MutableMap<String, Any?>): String {
    val output = StringBuilder()
    var i = 0

    // The block handlers return the index of their closing tag, and i is set one past it so the
    // block's inner tokens are not walked again here.
    while (i < tokens.size) {
        val token = tokens[i]
        if (token.type == TokenType.TEXT) {
            output.append(token.content)
            i++
            continue
        }

        val tagContent = token.content

        // Dispatch uses prefixes with a trailing space, so bare tags such as endif, else or when
        // found outside a block fall through to the preserve-as-is branch.
        when {
            tagContent.startsWith("assign ") -> {
                processAssign(tagContent, vars)
                i++
            }
            tagContent.startsWith("if ") -> {
                val result = processIfBlock(tokens, i, vars)
                output.append(result.output)
                i = result.endIndex + 1
            }
            tagContent.startsWith("unless ") -> {
                // unless → if !(...)
                val condition = tagContent.removePrefix("unless ").trim()
                // A copy of the token list is rewritten so processIfBlock can read its condition
                // after "if ". For example, "unless a == 1" becomes "if !(a == 1)", which
                // evaluateCondition unwraps and negates.
                val rebuiltTokens = tokens.toMutableList()
                rebuiltTokens[i] = Token(TokenType.TAG, "if !($condition)", token.raw)
                val result = processIfBlock(rebuiltTokens, i, vars)
                output.append(result.output)
                i = result.endIndex + 1
            }
            tagContent.startsWith("case ") -> {
                val result = processCaseBlock(tokens, i, vars)
                output.append(result.output)
                i = result.endIndex + 1
            }
            else -> {
                // Unknown tag — preserve as-is
                output.append(token.raw)
                i++
            }
        }
    }

    return output.toString()
}

// ─── Assign ──────────────────────────────────────────────────

private val ASSIGN_REGEX = Regex("""^assign\s+(\w+)\s*=\s*(.+)$""")

private fun processAssign(tagContent: String, vars: MutableMap<String, Any?>) {
    // The variable name must be word characters only, so a tag that doesn't fit the pattern is
    // ignored with no output and no error.
    val match = ASSIGN_REGEX.find(tagContent) ?: return
    val varName = match.groupValues[1]
    val expression = match.groupValues[2].trim()

    // Check if there are filters: {% assign x = expr | filter1 | filter2 %}
    val (expr, filterChain) = splitExpressionAndFilters(expression)
    val resolved = resolveValue(expr.trim(), vars)

    // Filters run on the already resolved value. For example, "assign p = product.price | round"
    // looks up product.price, then passes that value and "round" to the filter chain.
    val finalValue = if (filterChain != null) {
        XFlowFilters.applyFilterChain(resolved, filterChain)
    } else {
        resolved
    }

    vars[varName] = finalValue
}

/**
 * Split expression from filter pipeline at the first `|`.
 * `product.price | round` → (`product.price `, `round`)
 * Ignores `|` inside quotes.
 */
private fun splitExpressionAndFilters(expression: String): Pair<String, String?> {
    var inQuote = false
    var quoteChar = '"'
    var prev: Char? = null

    for (i in expression.indices) {
        val ch = expression[i]
        when {
            (ch == '"' || ch == '\'') && (prev == null || prev != '\\') -> {
                if (!inQuote) { inQuote = true; quoteChar = ch }
                else if (ch == quoteChar) { inQuote = false }
            }
            ch == '|' && !inQuote -> {
                return expression.substring(0, i) to expression.substring(i + 1).trim()
            }
        }
        prev = ch
    }

    return expression to null
}

// ─── If / Elsif / Else / EndIf ───────────────────────────────

private data class IfBlockResult(val output: String, val endIndex: Int)

private fun processIfBlock(tokens: List<Token>, startIndex: Int, vars: MutableMap<String, Any?>): IfBlockResult {
    /**
     * For an unless tag, this reads the rewritten "if !(...)" content placed there by
     * processTokens.
     */
    val openingCondition = tokens[startIndex].content.substring("if ".length).trim()
    data class Branch(val condition: String?, val tokens: List<Token>)

    val branches = mutableListOf<Branch>()
    var currentCondition: String? = openingCondition
    var currentBody = mutableListOf<Token>()
    /**
     * depth counts nested if, unless and case openers, so their elsif, when, else and closing tags
     * stay inside the current body and are handled when that body is rendered. Closing tags endif
     * and endunless are treated alike for nesting.
     */
    var depth = 0
    var i = startIndex + 1

    while (i < tokens.size) {
        val token = tokens[i]
        if (token.type == TokenType.TAG) {
            val content = token.content

            if (content.startsWith("if ") || content.startsWith("unless ") || content.startsWith("case ")) {
                depth++
                currentBody.add(token)
                i++
                continue
            }

            if (content == "endcase" && depth > 0) {
                depth--
                currentBody.add(token)
                i++
                continue
            }

            if (content == "endif" || content == "endunless") {
                if (depth > 0) {
                    depth--
                    currentBody.add(token)
                    i++
                    continue
                }
                // i stays on the closing tag; the caller continues after it
                branches.add(Branch(currentCondition, currentBody.toList()))
                break
            }

            if (depth == 0 && content.startsWith("elsif ")) {
                branches.add(Branch(currentCondition, currentBody.toList()))
                currentCondition = content.substring("elsif ".length).trim()
                currentBody = mutableListOf()
                i++
                continue
            }

            if (depth == 0 && content == "else") {
                branches.add(Branch(currentCondition, currentBody.toList()))
                currentCondition = null
                currentBody = mutableListOf()
                i++
                continue
            }
        }

        currentBody.add(token)
        i++
    }

    // Fallback if no endif found
    if (i >= tokens.size) {
        branches.add(Branch(currentCondition, currentBody.toList()))
    }

    // Evaluate branches
    for (branch in branches) {
        val conditionMet = branch.condition == null || evaluateCondition(branch.condition, vars)
        if (conditionMet) {
            val output = processTokens(branch.tokens, vars)
            return IfBlockResult(output, i)
        }
    }

    return IfBlockResult("", i)
}

// ─── Case / When / Else / EndCase ────────────────────────────

private data class CaseBlockResult(val output: String, val endIndex: Int)

private fun processCaseBlock(tokens: List<Token>, startIndex: Int, vars: MutableMap<String, Any?>): CaseBlockResult {
    /**
     * The case expression is resolved once, before any branch is examined.
     */
    val caseExpr = tokens[startIndex].content.removePrefix("case ").trim()
    val caseValue = resolveValue(caseExpr, vars)

    data class WhenBranch(val value: String?, val tokens: List<Token>)

    val branches = mutableListOf<WhenBranch>()
    var currentWhen: String? = null
    var currentBody = mutableListOf<Token>()
    /**
     * Tokens between the case tag and the first when or else are dropped, because inBranch stays
     * false until one of those tags is seen.
     */
    var inBranch = false
    var depth = 0
    var i = startIndex + 1

    while (i < tokens.size) {
        val token = tokens[i]
        if (token.type == TokenType.TAG) {
            val content = token.content

            // Nested case and if tags raise depth so that their when, elsif, else and closing tags
            // stay inside the current body.
            if (content.startsWith("case ") || content.startsWith("if ") || content.startsWith("unless ")) {
                depth++
                currentBody.add(token)
                i++
                continue
            }

            if ((content == "endif" || content == "endunless") && depth > 0) {
                depth--
                currentBody.add(token)
                i++
                continue
            }

            if (content == "endcase") {
                if (depth > 0) {
                    depth--
                    currentBody.add(token)
                    i++
                    continue
                }
                if (inBranch) {
                    branches.add(WhenBranch(currentWhen, currentBody.toList()))
                }
                // i stays on the closing tag; the caller continues after it
                break
            }

            if (depth == 0 && content.startsWith("when ")) {
                if (inBranch) {
                    branches.add(WhenBranch(currentWhen, currentBody.toList()))
                }
                currentWhen = content.substring("when ".length).trim()
                currentBody = mutableListOf()
                inBranch = true
                i++
                continue
            }

            if (depth == 0 && content == "else") {
                if (inBranch) {
                    branches.add(WhenBranch(currentWhen, currentBody.toList()))
                }
                currentWhen = null
                currentBody = mutableListOf()
                inBranch = true
                i++
                continue
            }
        }

        if (inBranch) currentBody.add(token)
        i++
    }

    /**
     * When no endcase exists, the open branch is still kept and i equals tokens.size.
     */
    if (i >= tokens.size && inBranch) {
        branches.add(WhenBranch(currentWhen, currentBody.toList()))
    }

    /**
     * Matching compares string forms, so a when candidate matches when xflowStringify gives the
     * same text for it as for the case value.
     */
    val caseStr = xflowStringify(caseValue)

    for (branch in branches) {
        if (branch.value != null) {
            // Multiple when values separated by comma
            val candidates = branch.value.split(",").map { it.trim() }
            for (candidateStr in candidates) {
                val candidateVal = resolveValue(candidateStr, vars)
                if (xflowStringify(candidateVal) == caseStr) {
                    return CaseBlockResult(processTokens(branch.tokens, vars), i)
                }
            }
        } else {
            // else branch
            return CaseBlockResult(processTokens(branch.tokens, vars), i)
        }
    }

    return CaseBlockResult("", i)
}

// ─── Condition Evaluation ────────────────────────────────────
// (all helpers are top-level private functions)

private fun evaluateCondition(condition: String, vars: Map<String, Any?>): Boolean {
    val cond = condition.trim()

    // A leading "!" negates everything after it, including any and/or, and strips one pair of
    // enclosing parentheses. So "!(a == 1)" is evaluated as not (a == 1).
    if (cond.startsWith("!")) {
        val inner = cond.drop(1).trim()
        val unwrapped =
            if (inner.startsWith("(") && inner.endsWith(")")) inner.drop(1).dropLast(1).trim()
            else inner
        return !evaluateCondition(unwrapped, vars)
    }

    // Logical operators and / or
    val parts = splitLogical(condition)
    if (parts.size == 1) {
        return evaluateComparison(parts[0].second.trim(), vars)
    }

    // The and/or operators are combined strictly left to right with no precedence, so "a or b and
    // c" is evaluated as (a or b) and c.
    var result = evaluateComparison(parts[0].second.trim(), vars)
    for (i in 1 until parts.size) {
        val (op, expr) = parts[i]
        val next = evaluateComparison(expr.trim(), vars)
        result = if (op == "and") result && next else result || next
    }
    return result
}

/**
 * Word boundaries keep words such as "brand" or "order" from being split, and an and/or inside a
 * quoted literal is not an operator.
 */
private val LOGICAL_SPLIT_REGEX = Regex("""\b(and|or)\b""")
private val QUOTED_LITERAL_REGEX = Regex("""'[^']*'|"[^"]*"""")

private fun splitLogical(condition: String): List<Pair<String?, String>> {
    val parts = mutableListOf<Pair<String?, String>>()
    val quoted = QUOTED_LITERAL_REGEX.findAll(condition).map { it.range }.toList()
    val matches = LOGICAL_SPLIT_REGEX.findAll(condition).filter { m -> quoted.none { m.range.first in it } }.toList()

    if (matches.isEmpty()) return listOf(null to condition)

    // For "a == 1 and b", the result is (null, "a == 1 ") followed by ("and", " b"). Only the
    // first pair has a null operator.
    parts.add(null to condition.substring(0, matches[0].range.first))
    for (i in matches.indices) {
        val m = matches[i]
        val nextStart = if (i + 1 < matches.size) matches[i + 1].range.first else condition.length
        parts.add(m.value to condition.substring(m.range.last + 1, nextStart))
    }
    return parts
}

private fun evaluateComparison(expr: String, vars: Map<String, Any?>): Boolean {
    // Handle `xxx exists`
    if (expr.endsWith(" exists")) {
        val valueStr = expr.removeSuffix(" exists").trim()
        if (valueStr.isNotEmpty()) {
            val value = resolveValue(valueStr, vars)
            return !xflowNullish(value) && xflowStringify(value).isNotEmpty()
        }
    }

    // Order matters here. Two-character operators are tried before ">" and "<", so "a >= 3" is not
    // split at ">" with "= 3" left on the right. The first operator found in this list wins, at
    // its first occurrence, and " contains " needs surrounding spaces.
    val operators = listOf("!=", ">=", "<=", "==", ">", "<", " contains ")
    for (op in operators) {
        val index = expr.indexOf(op)
        if (index != -1) {
            val leftStr = expr.substring(0, index).trim()
            val rightStr = expr.substring(index + op.length).trim()
            val left = resolveValue(leftStr, vars)
            val right = resolveValue(rightStr, vars)
            return compareValues(left, right, op.trim())
        }
    }

    // No operator — truthy check
    return ValueUtils.isTruthy(resolveValue(expr.trim(), vars))
}

private fun compareValues(left: Any?, right: Any?, op: String): Boolean = when (op) {
    "==" -> xflowEquals(left, right)
    "!=" -> !xflowEquals(left, right)
    ">" -> ValueUtils.toDouble(left) > ValueUtils.toDouble(right)
    "<" -> ValueUtils.toDouble(left) < ValueUtils.toDouble(right)
    ">=" -> ValueUtils.toDouble(left) >= ValueUtils.toDouble(right)
    "<=" -> ValueUtils.toDouble(left) <= ValueUtils.toDouble(right)
    "contains" -> {
        // A list matches when any element's string form equals the right side's. Any other value
        // uses substring search on string forms, with null treated as "".
        if (left is List<*>) {
            left.any { xflowStringify(it) == xflowStringify(right) }
        } else {
            xflowStringify(left).contains(xflowStringify(right))
        }
    }
    else -> false
}

// ─── Value Resolution ────────────────────────────────────────

private val NUMBER_REGEX = Regex("""^-?\d+(\.\d+)?$""")

private fun resolveValue(token: String, vars: Map<String, Any?>): Any? {
    if (token.isEmpty()) return null
    // Quoted literals lose only their outer quotes; no escape sequences are processed.
    if ((token.startsWith("\"") && token.endsWith("\"")) || (token.startsWith("'") && token.endsWith("'"))) {
        return token.substring(1, token.length - 1)
    }
    if (token == "true") return true
    if (token == "false") return false
    if (token == "nil" || token == "null") return null
    // Numeric literals become Double, so "3" resolves to 3.0. Any token not matched above is
    // looked up in vars.
    if (NUMBER_REGEX.matches(token)) return token.toDouble()
    return ValueUtils.getNestedValue(vars, token)
}

// ─── Logic Helpers ───────────────────────────────────────────

private fun xflowNullish(value: Any?): Boolean = value == null

private fun xflowStringify(value: Any?): String {
    if (value == null) return ""
    return ValueUtils.stringifyForVariable(value)
}

/**
 * Two nulls are equal, and a null never equals a non-null value. Otherwise the string forms
 * decide, so values of different types can compare equal.
 */
private fun xflowEquals(a: Any?, b: Any?): Boolean {
    val aNulls = xflowNullish(a)
    val bNulls = xflowNullish(b)
    if (aNulls && bNulls) return true
    if (aNulls || bNulls) return false
    return xflowStringify(a) == xflowStringify(b)
}
