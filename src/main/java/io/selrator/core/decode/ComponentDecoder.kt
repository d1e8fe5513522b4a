/*
 * Checks a nested, JSON-shaped component tree and rebuilds it as new maps, returning null for the
 * whole tree at the first value that fails. parseComponent checks id and type, then sends
 * properties through decodePropertiesByType to one decoder for that type. It hands the five
 * styling sub-objects to their own decoders and calls itself for each child. Each per-type decoder
 * fills a fresh mutable map from the raw properties, using the shared helpers optString, optBool
 * and decodeOptionalNumber, and the VALID_* sets serve as read-only lookups. Accepted numbers are
 * stored as Double.
 */
package io.selrator.core.decode

/**
 * Decodes a single component (and, recursively, its `children`) backed by JSON-shaped values.
 *
 * - required field validation: `id` and `type` must be non-empty strings.
 * - `properties` defaults to `{}` when absent, and is decoded through the per-`type`
 *   property dispatcher.
 * - sub-objects (`appearance`, `layout`, `size`, `transform`, `animation`) are decoded by
 *   their dedicated decoders; if the value is present but malformed, the component fails.
 * - `children`, when present, must be an array and every child must decode successfully.
 *
 * Malformed input returns `null`. No exception escapes.
 *
 * Property values are returned as plain Kotlin types (`String`, `Double`, `Boolean`,
 * `List<Any?>`, `Map<String, Any?>`, `null`) so the result composes with the sub-decoders.
 */
internal object ComponentDecoder {

    /**
     * Decode a single component from a raw JSON-shaped value. Returns `null` for
     * malformed input, missing/empty required fields, or invalid property data.
     */
    @Suppress("LongMethod", "CyclomaticComplexMethod")
    fun parseComponent(input: Any?): Map<String, Any?>? {
        // Anything other than a map ends the decode here, including null, a list or a bare string.
        // Both the top-level call and every recursive child call pass through this same check.
        val dict = input as? Map<String, Any?> ?: return null

        // Step 1 — required: id, type (both must be non-empty).
        val id = dict["id"] as? String ?: return null
        // An empty id fails the same way a missing one does, so every decoded component carries a
        // non-empty id string. Example: {"id": "", "type": "text"} returns null before type or
        // properties are read.
        if (id.isEmpty()) return null
        // The type is stored in the result exactly as given; only the dispatch in
        // decodePropertiesByType compares it in lowercase. So "Text" is kept as "Text" in the
        // output but is checked with the text rules.
        val type = dict["type"] as? String ?: return null
        if (type.isEmpty()) return null

        // Step 2 — properties, defaulting to {} when absent.
        val rawProps = dict["properties"] as? Map<String, Any?> ?: emptyMap()
        // Properties are checked only after id and type pass, and before any sub-object. For a
        // known type the result is a new map holding only that decoder's keys, each present even
        // when absent from the input; other keys are dropped. Example: type "spacer" with
        // properties {"size": 8, "extra": 1} yields {"size": 8.0, "flex": null}.
        val properties = decodePropertiesByType(type, rawProps) ?: return null

        // Step 3/4 — sub-objects, each present-but-malformed fails the whole component.
        val appearance: Map<String, Any?>? = if (dict.containsKey("appearance") && dict["appearance"] != null) {
            // A key present with a JSON null is handled like a missing key and leaves appearance
            // null. Only a non-null value that AppearanceDecoder.parseAppearance answers with null
            // makes the whole component null.
            AppearanceDecoder.parseAppearance(dict["appearance"]) ?: return null
        } else null

        val layout: Map<String, Any?>? = if (dict.containsKey("layout") && dict["layout"] != null) {
            // Same rule as appearance. An absent or null layout stores null, and a value that
            // LayoutDecoder.parseLayout rejects returns null for the component.
            LayoutDecoder.parseLayout(dict["layout"]) ?: return null
        } else null

        val size: Map<String, Any?>? = if (dict.containsKey("size") && dict["size"] != null) {
            SizeDecoder.parseSize(dict["size"]) ?: return null
        } else null

        val transform: Map<String, Any?>? = if (dict.containsKey("transform") && dict["transform"] != null) {
            TransformDecoder.parseTransform(dict["transform"]) ?: return null
        } else null

        val animation: Map<String, Any?>? = if (dict.containsKey("animation") && dict["animation"] != null) {
            // The five sub-objects are checked in a fixed order, and each ?: return null exits at
            // once. A component whose size fails therefore never reaches TransformDecoder or
            // AnimationDecoder, and its children are never looked at.
            AnimationDecoder.parseAnimation(dict["animation"]) ?: return null
        } else null

        // Step 5 — children: when present, must be an array and every child must decode.
        var children: List<Any?>? = null
        // An absent or null children key leaves children null in the output, which is distinct
        // from an empty array. {"children": []} yields an empty list, while no children key yields
        // null.
        if (dict.containsKey("children") && dict["children"] != null) {
            // A present value that is not a list, such as an object or a string, fails the
            // component instead of being ignored.
            val rawChildren = dict["children"] as? List<Any?> ?: return null
            val parsed = mutableListOf<Any?>()
            for (raw in rawChildren) {
                // Each child passes through the full parseComponent rules, so a malformed
                // descendant at any depth makes its parent, and every ancestor up to the top call,
                // return null. Example: a root with two children, where the second child has
                // "type": "", returns null even though the first child decoded.
                val child = parseComponent(raw) ?: return null
                parsed.add(child)
            }
            // The decoded children keep the order of the raw list, and each entry is the child's
            // own nine-key result map.
            children = parsed
        }

        // The result always holds these nine keys, with null for absent sub-objects and children,
        // so readers can index it without a containsKey check. The map from mapOf keeps this
        // insertion order when iterated.
        return mapOf(
            "id" to id,
            "type" to type,
            "properties" to properties,
            "appearance" to appearance,
            "layout" to layout,
            "size" to size,
            "transform" to transform,
            "animation" to animation,
            "children" to children,
        )
    }

    // ---------- per-type property decoding ----------

    /**
     * Decode `properties` by component `type`, lowercasing the type before dispatch.
     * An un-handled type passes its properties through unchanged. Returns `null` when a
     * known type's typed properties are malformed.
     */
    @Suppress("LongMethod", "CyclomaticComplexMethod")
    private fun decodePropertiesByType(type: String, raw: Map<String, Any?>): Map<String, Any?>? {
        // Lowercasing means "TEXT", "Text" and "text" all reach decodeTextProperties. Some
        // decoders serve two type names: checkbox and toggle, footer and fixed-footer,
        // simple-navbar and fixed-header, horizontal-products and vertical-products. The else
        // branch returns the raw map instance itself, so properties of an unmatched type are
        // neither copied nor checked.
        return when (type.lowercase()) {
            "text" -> decodeTextProperties(raw)
            "button" -> decodeButtonProperties(raw)
            "badge" -> decodeBadgeProperties(raw)
            "icon" -> decodeIconProperties(raw)
            "image" -> decodeImageProperties(raw)
            "shape" -> decodeShapeProperties(raw)
            "spacer" -> decodeSpacerProperties(raw)
            "divider" -> decodeDividerProperties(raw)
            "checkbox" -> decodeToggleProperties(raw)
            "toggle" -> decodeToggleProperties(raw)
            "feature-list" -> decodeFeatureListProperties(raw)
            "footer", "fixed-footer" -> decodeFooterProperties(raw)
            "tabs" -> decodeTabsProperties(raw)
            "accordion" -> decodeAccordionProperties(raw)
            "carousel" -> decodeCarouselProperties(raw)
            "star-rating-input" -> decodeStarRatingProperties(raw)
            "segmented-picker" -> decodeSegmentedPickerProperties(raw)
            "accolade-cps" -> decodeAccoladeProperties(raw)
            "review" -> decodeReviewProperties(raw)
            "social-proof" -> decodeSocialProofProperties(raw)
            "simple-navbar", "fixed-header" -> decodeSimpleNavbarProperties(raw)
            "horizontal-products", "vertical-products" -> decodeProductsProperties(raw)
            "chart-curve" -> decodeChartCurveProperties(raw)
            "timeline" -> decodeTimelineProperties(raw)
            "progress-stepper" -> decodeProgressStepperProperties(raw)
            "single-choice-grid" -> decodeSingleChoiceProperties(raw)
            "multi-choice-grid" -> decodeMultiChoiceProperties(raw)
            "slider" -> decodeSliderProperties(raw)
            "text-input" -> decodeTextInputProperties(raw)
            "video" -> decodeVideoProperties(raw)
            "lottie" -> decodeLottieProperties(raw)
            "qr-code" -> decodeQrCodeProperties(raw)
            "sticker" -> decodeStickerProperties(raw)
            "oauth-button" -> decodeOauthButtonProperties(raw)
            "countdown" -> decodeCountdownProperties(raw)
            "progress-loader" -> decodeProgressLoaderProperties(raw)
            "confetti" -> decodeConfettiProperties(raw)
            "delayed-x" -> decodeDelayedXProperties(raw)
            "haptic-feedback" -> decodeHapticFeedbackProperties(raw)
            "nps-scale" -> decodeNpsScaleProperties(raw)
            "drawer-modal" -> decodeDrawerModalProperties(raw)
            // `stack` and every unknown type pass their properties through unchanged.
            else -> raw
        }
    }

    /**
     * Lookups in these sets are case-sensitive. The text, oauth, divider, shape and image decoders
     * lowercase the input before the lookup, so "Center" passes as "center". The haptic and
     * delayed-x checks compare the raw string, so "Light" or "Top-Left" fails.
     */
    private val VALID_TEXT_ALIGN = setOf("left", "center", "right", "justify")
    private val VALID_TEXT_TRANSFORM = setOf("none", "uppercase", "lowercase", "capitalize")
    private val VALID_HAPTIC_STYLES = setOf("light", "medium", "heavy", "success", "warning", "error")
    private val VALID_DELAYED_X_COUNTDOWN_STYLES = setOf("circular", "text", "none")
    private val VALID_DELAYED_X_ANIMATIONS = setOf("scale", "fade", "slide", "none")
    private val VALID_DELAYED_X_POSITIONS =
        setOf("top-left", "top-right", "bottom-left", "bottom-right")
    /**
     * Providers are matched after lowercasing, and the lowercased form is what gets stored, so
     * "GitHub" comes out as "github".
     */
    private val VALID_OAUTH_PROVIDERS = setOf("google", "apple", "facebook", "twitter", "github", "microsoft")
    private val VALID_DIVIDER_ORIENTATIONS = setOf("horizontal", "vertical")
    private val VALID_SHAPE_TYPES = setOf("rectangle", "circle", "ellipse", "line")
    private val VALID_OBJECT_FIT = setOf("contain", "cover", "fill", "none")

    /**
     * `haptic-feedback`: `hapticStyle?` (optional String constrained to the haptic-style
     * set; invalid value fails).
     */
    private fun decodeHapticFeedbackProperties(raw: Map<String, Any?>): Map<String, Any?>? {
        // The output always holds the hapticStyle key. Example: {"hapticStyle": "heavy"} yields
        // {"hapticStyle": "heavy"}, and an absent key yields {"hapticStyle": null}. Both
        // {"hapticStyle": "HEAVY"} and {"hapticStyle": 2} make the whole component null.
        val out = mutableMapOf<String, Any?>()
        if (raw.containsKey("hapticStyle") && raw["hapticStyle"] != null) {
            val v = raw["hapticStyle"] as? String ?: return null
            if (!VALID_HAPTIC_STYLES.contains(v)) return null
            out["hapticStyle"] = v
        } else {
            out["hapticStyle"] = null
        }
        return out
    }

    /**
     * `delayed-x`: `delay|delaySeconds?` (finite number), `showCountdown?` (bool),
     * `countdownStyle?` (restricted string), `animationType?` (restricted string),
     * `disabled?` (bool), `position?` (restricted string), `buttonSize?` (finite number),
     * `backgroundColor?|iconColor?|countdownTextColor?` (valid color), `iconSize?`
     * (finite number), `opacity?` (finite number), `visible?` (bool).
     */
    @Suppress("CyclomaticComplexMethod", "LongMethod")
    private fun decodeDelayedXProperties(raw: Map<String, Any?>): Map<String, Any?>? {
        // Every key below is written to out even when absent, giving a fixed set of thirteen keys.
        // The checks run in a fixed order, and the first bad value returns null, which discards
        // the partly filled map.
        val out = mutableMapOf<String, Any?>()
        // `delay` falls back to `delaySeconds` when absent or null.
        val delayRaw = if (raw.containsKey("delay") && raw["delay"] != null) {
            raw["delay"]
        } else {
            // delaySeconds is read only when delay is absent or null, so a bad delaySeconds is
            // never seen whenever delay is set. Example: {"delay": 2, "delaySeconds": "x"} gives
            // delay 2.0, and {"delaySeconds": 3} gives delay 3.0. Either way the output key is
            // delay, and delaySeconds never appears in the result.
            raw["delaySeconds"]
        }
        // Only type and finiteness are checked here, with no range, so 0 and negative values are
        // stored as given. A string such as "3" is invalid rather than parsed.
        val delay = decodeOptionalNumber(delayRaw)
        if (delay.invalid) return null
        out["delay"] = delay.value

        // optBool writes showCountdown into out itself and returns false only for a present
        // non-Boolean value; that false is turned into a null result for the component.
        if (!optBool(raw["showCountdown"], "showCountdown", out)) return null

        if (raw.containsKey("countdownStyle") && raw["countdownStyle"] != null) {
            val v = raw["countdownStyle"] as? String ?: return null
            // The match is exact and not lowercased, so only the three lowercase spellings in the
            // set pass.
            if (!VALID_DELAYED_X_COUNTDOWN_STYLES.contains(v)) return null
            out["countdownStyle"] = v
        } else out["countdownStyle"] = null

        if (raw.containsKey("animationType") && raw["animationType"] != null) {
            val v = raw["animationType"] as? String ?: return null
            if (!VALID_DELAYED_X_ANIMATIONS.contains(v)) return null
            out["animationType"] = v
        } else out["animationType"] = null

        if (!optBool(raw["disabled"], "disabled", out)) return null

        if (raw.containsKey("position") && raw["position"] != null) {
            val v = raw["position"] as? String ?: return null
            if (!VALID_DELAYED_X_POSITIONS.contains(v)) return null
            out["position"] = v
        } else out["position"] = null

        val buttonSize = decodeOptionalNumber(raw["buttonSize"])
        if (buttonSize.invalid) return null
        out["buttonSize"] = buttonSize.value

        // The three color keys share one rule. Null or absent stores null, and a non-string fails.
        // A string is replaced by whatever ColorDecoder.parseColorToHex returns, and a null from
        // it fails the component, so the stored value is the converted form rather than the raw
        // input.
        for (k in listOf("backgroundColor", "iconColor", "countdownTextColor")) {
            if (raw.containsKey(k) && raw[k] != null) {
                val c = raw[k] as? String ?: return null
                out[k] = ColorDecoder.parseColorToHex(c) ?: return null
            } else out[k] = null
        }

        val iconSize = decodeOptionalNumber(raw["iconSize"])
        if (iconSize.invalid) return null
        out["iconSize"] = iconSize.value

        val opacity = decodeOptionalNumber(raw["opacity"])
        if (opacity.invalid) return null
        // Opacity is checked only for type and finiteness; no bound is applied to its value here.
        out["opacity"] = opacity.value

        if (!optBool(raw["visible"], "visible", out)) return null
        return out
    }

    /**
     * `timeline`: `items?` (list), `orientation?` (restricted string `horizontal` |
     * `vertical` — anything else fails the decode).
     */
    private fun decodeTimelineProperties(raw: Map<String, Any?>): Map<String, Any?>? {
        val out = mutableMapOf<String, Any?>()
        val items = raw["items"]
        if (items != null) {
            // The cast result is discarded, so this line serves only as a type guard. The original
            // list is stored with its elements unchecked, and an object or string in items fails.
            items as? List<Any?> ?: return null
            out["items"] = items
        } else out["items"] = null
        val orientation = raw["orientation"]
        if (orientation != null) {
            orientation as? String ?: return null
            // The comparison is exact with no lowercasing, so "Vertical" fails while "vertical"
            // passes.
            if (orientation != "horizontal" && orientation != "vertical") return null
            out["orientation"] = orientation
        } else out["orientation"] = null
        return out
    }

    /**
     * `progress-stepper`: `currentStep?` (finite number ≥ 0 — a negative value fails the
     * decode), `totalSteps?` (finite number > 0 — zero or negative fails), `steps?` (list).
     */
    private fun decodeProgressStepperProperties(raw: Map<String, Any?>): Map<String, Any?>? {
        val out = mutableMapOf<String, Any?>()
        val currentStep = raw["currentStep"]
        if (currentStep != null) {
            // A boolean is not accepted as a number.
            if (currentStep is Boolean) return null
            // Example: an Int 2 is stored as 2.0 and 0 is accepted, while -1, NaN or a string "2"
            // fails the decode.
            val n = currentStep as? Number ?: return null
            val d = n.toDouble()
            if (!d.isFinite() || d < 0) return null
            out["currentStep"] = d
        } else out["currentStep"] = null
        val totalSteps = raw["totalSteps"]
        if (totalSteps != null) {
            if (totalSteps is Boolean) return null
            val n = totalSteps as? Number ?: return null
            val d = n.toDouble()
            // totalSteps uses <= 0, so zero fails here even though currentStep accepts zero.
            // Example: {"currentStep": 0, "totalSteps": 0} returns null because of totalSteps
            // alone.
            if (!d.isFinite() || d <= 0) return null
            out["totalSteps"] = d
        } else out["totalSteps"] = null
        val steps = raw["steps"]
        if (steps != null) {
            steps as? List<Any?> ?: return null
            out["steps"] = steps
        } else out["steps"] = null
        return out
    }

    /**
     * `progress-loader`: `displayMode?` (restricted string `spinner` | `loading-text` |
     * `bar` | `circular` | `loader-set` — anything else fails), `progress?` (finite number
     * confined to 0…100), `showPercentage?`/`animated?`/`indeterminate?` (bool), `label?`
     * (string), `animationDuration?`/`loaderCount?` (finite, non-negative),
     * `loader1Label…loader5Label?` (string), `loader1Progress…loader5Progress?` (finite,
     * confined 0…100), the numeric layout knobs
     * `spinnerSize/spinnerThickness/barHeight/barBorderRadius/circularSize/circularThickness/
     * fontSize` (finite number ≥ 0), `fontWeight?` (finite number or String), and the eight
     * `*Fill?` keys (decoded by [FillDecoder]; an unparseable fill fails).
     */
    @Suppress("LongMethod", "CyclomaticComplexMethod")
    private fun decodeProgressLoaderProperties(raw: Map<String, Any?>): Map<String, Any?>? {
        // The output always holds the same 34 keys: displayMode, progress, three flags, label, two
        // counters, five labels, five progress values, seven layout sizes, fontWeight and eight
        // fills. Each key is null when absent, and the first bad key returns null for the
        // component.
        val out = mutableMapOf<String, Any?>()
        // displayMode?
        val displayMode = raw["displayMode"]
        if (displayMode != null) {
            displayMode as? String ?: return null
            // Matched exactly without lowercasing, so "Spinner" or "loader_set" fails. Only
            // present, non-null values reach this check.
            if (!listOf(
                    "spinner", "loading-text", "bar", "circular", "loader-set"
                ).contains(displayMode)
            ) return null
            out["displayMode"] = displayMode
        } else out["displayMode"] = null
        // progress? — finite number confined to 0…100.
        val progress = raw["progress"]
        if (progress != null) {
            if (progress is Boolean) return null
            val n = progress as? Number ?: return null
            val d = n.toDouble()
            // Both bounds are inclusive. Example: 0 and 100 pass, while 100.5 and -0.1 fail, and
            // an Int 40 is stored as 40.0.
            if (!d.isFinite() || d < 0 || d > 100) return null
            out["progress"] = d
        } else out["progress"] = null
        // showPercentage?, animated? (bool), label? (string).
        if (!optBool(raw["showPercentage"], "showPercentage", out)) return null
        if (!optString(raw["label"], "label", out)) return null
        if (!optBool(raw["animated"], "animated", out)) return null
        // animationDuration?, loaderCount?
        for (k in listOf("animationDuration", "loaderCount")) {
            // Both keys accept any finite value of zero or more, including fractions. Example:
            // loaderCount 2.5 is stored as 2.5 and is not rounded.
            val v = raw[k]
            if (v != null) {
                if (v is Boolean) return null
                val n = v as? Number ?: return null
                val d = n.toDouble()
                if (!d.isFinite() || d < 0) return null
                out[k] = d
            } else out[k] = null
        }
        // loader1Label … loader5Label — optional strings.
        for (i in 1..5) {
            // Keys are built from the loop index, so i = 3 reads loader3Label. Keys such as
            // loader0Label or loader6Label are never read and so are absent from the output.
            val k = "loader${i}Label"
            if (!optString(raw[k], k, out)) return null
        }
        // loader1Progress … loader5Progress — finite, confined 0…100.
        for (i in 1..5) {
            val k = "loader${i}Progress"
            // Same inclusive 0…100 range as progress. Example: loader2Progress 100 passes, while
            // 101 or true fails.
            val v = raw[k]
            if (v != null) {
                if (v is Boolean) return null
                val n = v as? Number ?: return null
                val d = n.toDouble()
                if (!d.isFinite() || d < 0 || d > 100) return null
                out[k] = d
            } else out[k] = null
        }
        // {spinnerSize,spinnerThickness,barHeight,barBorderRadius,circularSize,
        //  circularThickness,fontSize}? — finite, non-negative.
        for (k in listOf(
            "spinnerSize", "spinnerThickness", "barHeight", "barBorderRadius",
            "circularSize", "circularThickness", "fontSize"
        )) {
            // Zero is allowed for every size here, so a barHeight of 0 is stored as 0.0. Negative,
            // non-finite or non-numeric values fail.
            val v = raw[k]
            if (v != null) {
                if (v is Boolean) return null
                val n = v as? Number ?: return null
                val d = n.toDouble()
                if (!d.isFinite() || d < 0) return null
                out[k] = d
            } else out[k] = null
        }
        // fontWeight? — a finite number or a String; anything else fails.
        val fontWeight = raw["fontWeight"]
        if (fontWeight != null) {
            if (fontWeight is Boolean) return null
            when (fontWeight) {
                is Number -> {
                    // A numeric weight such as 700 is stored as 700.0. The string branch keeps
                    // values such as "bold" verbatim with no check of their content.
                    val d = fontWeight.toDouble()
                    if (!d.isFinite()) return null
                    out["fontWeight"] = d
                }
                is String -> out["fontWeight"] = fontWeight
                else -> return null
            }
        } else out["fontWeight"] = null
        // indeterminate? (bool).
        if (!optBool(raw["indeterminate"], "indeterminate", out)) return null
        // *Fill? — a present fill must parse, else the decode fails.
        for (k in listOf(
            "spinnerFill", "spinnerTrackFill", "barFill", "barTrackFill",
            "circularFill", "circularTrackFill", "textFill", "percentageFill"
        )) {
            val v = raw[k]
            if (v != null) {
                // FillDecoder.parseFill receives the raw value of whatever type it is. Its result
                // is stored in place of the raw value, and a null result fails the component.
                val fill = FillDecoder.parseFill(v) ?: return null
                out[k] = fill
            } else out[k] = null
        }
        return out
    }

    /**
     * `qr-code`: `value?` (string), `size?` (finite, strictly positive — zero or negative
     * fails).
     */
    private fun decodeQrCodeProperties(raw: Map<String, Any?>): Map<String, Any?>? {
        val out = mutableMapOf<String, Any?>()
        if (!optString(raw["value"], "value", out)) return null
        // Size must be strictly positive, so 0 fails and 0.5 passes. The value string is not
        // checked for length, so an empty string is stored as given.
        val size = raw["size"]
        if (size != null) {
            if (size is Boolean) return null
            val n = size as? Number ?: return null
            val d = n.toDouble()
            if (!d.isFinite() || d <= 0) return null
            out["size"] = d
        } else out["size"] = null
        return out
    }

    /**
     * `drawer-modal`: `isOpen?` (bool), `dismissible?` (bool), `side?` (restricted string
     * — `left` | `right` | `bottom` | `top`, anything else fails).
     */
    private fun decodeDrawerModalProperties(raw: Map<String, Any?>): Map<String, Any?>? {
        val out = mutableMapOf<String, Any?>()
        if (!optBool(raw["isOpen"], "isOpen", out)) return null
        if (!optBool(raw["dismissible"], "dismissible", out)) return null
        val side = raw["side"]
        if (side != null) {
            side as? String ?: return null
            // The four sides are matched exactly with no lowercasing, so "Left" fails the decode.
            if (side != "left" && side != "right" && side != "bottom" && side != "top") return null
            out["side"] = side
        } else out["side"] = null
        return out
    }

    /**
     * `confetti`: `autoTrigger?` (bool), `recycle?` (bool), `particleCount?` (finite,
     * non-negative), `colors?` (list whose EVERY element is a String — a non-String
     * element, or a non-array value, fails).
     */
    private fun decodeConfettiProperties(raw: Map<String, Any?>): Map<String, Any?>? {
        val out = mutableMapOf<String, Any?>()
        if (!optBool(raw["autoTrigger"], "autoTrigger", out)) return null
        if (!optBool(raw["recycle"], "recycle", out)) return null
        val particleCount = raw["particleCount"]
        if (particleCount != null) {
            // Fractional counts pass: particleCount 12.5 is stored as 12.5, while -1 or NaN fails.
            if (particleCount is Boolean) return null
            val n = particleCount as? Number ?: return null
            val d = n.toDouble()
            if (!d.isFinite() || d < 0) return null
            out["particleCount"] = d
        } else out["particleCount"] = null
        val colors = raw["colors"]
        if (colors != null) {
            // Color entries are only type-checked as strings and are not run through ColorDecoder.
            // Example: ["#fff", 1] fails because of the 1, and [] passes and is stored as an empty
            // list.
            val arr = colors as? List<Any?> ?: return null
            for (el in arr) {
                if (el !is String) return null // every element must be a String
            }
            out["colors"] = arr
        } else out["colors"] = null
        return out
    }

    /**
     * `sticker`: `src?` (string), `alt?` (string), `rotation?` (finite number).
     */
    private fun decodeStickerProperties(raw: Map<String, Any?>): Map<String, Any?>? {
        val out = mutableMapOf<String, Any?>()
        if (!optString(raw["src"], "src", out)) return null
        if (!optString(raw["alt"], "alt", out)) return null
        // Any finite angle is accepted unchanged, so -90 or 720 is stored as given.
        val rotation = decodeOptionalNumber(raw["rotation"])
        if (rotation.invalid) return null
        out["rotation"] = rotation.value
        return out
    }

    /**
     * `chart-curve`: `data?` (list whose EVERY element is a finite number — a non-finite
     * or non-number element fails), `curveType?` (string constrained to `linear`/`smooth`/
     * `step`, anything else fails the decode), `strokeWidth?` (finite, non-negative).
     */
    private fun decodeChartCurveProperties(raw: Map<String, Any?>): Map<String, Any?>? {
        val out = mutableMapOf<String, Any?>()
        val data = raw["data"]
        if (data != null) {
            // Elements are checked but not converted, and the original list is stored, so Int
            // entries stay Int rather than becoming Double. Example: [1, 2.5] is stored as [1,
            // 2.5], [1, "2"] fails, and an empty list passes.
            val arr = data as? List<Any?> ?: return null
            // Every element must be a finite number; booleans are rejected.
            for (el in arr) {
                if (el is Boolean) return null
                val n = el as? Number ?: return null
                if (!n.toDouble().isFinite()) return null
            }
            out["data"] = arr
        } else out["data"] = null
        val curveType = raw["curveType"]
        if (curveType != null) {
            curveType as? String ?: return null
            // The three curve names are matched exactly, so "Smooth" fails.
            if (curveType != "linear" && curveType != "smooth" && curveType != "step") return null
            out["curveType"] = curveType
        } else out["curveType"] = null
        val strokeWidth = raw["strokeWidth"]
        if (strokeWidth != null) {
            if (strokeWidth is Boolean) return null
            val n = strokeWidth as? Number ?: return null
            val d = n.toDouble()
            if (!d.isFinite() || d < 0) return null
            out["strokeWidth"] = d
        } else out["strokeWidth"] = null
        return out
    }

    /** `slider`: `value?`,`min?`,`max?`,`step?` (finite number), `label?` (string). */
    private fun decodeSliderProperties(raw: Map<String, Any?>): Map<String, Any?>? {
        val out = mutableMapOf<String, Any?>()
        // Each of the four keys is checked in turn and always written, so out holds value, min,
        // max and step even when all are absent. A string "5" fails rather than being parsed.
        for (k in listOf("value", "min", "max", "step")) {
            val n = decodeOptionalNumber(raw[k])
            if (n.invalid) return null
            out[k] = n.value
        }
        if (!optString(raw["label"], "label", out)) return null
        return out
    }

    /** `text-input`: `value?,placeholder?,label?` (string), `maxLength?` (finite), `multiline?,required?` (bool). */
    private fun decodeTextInputProperties(raw: Map<String, Any?>): Map<String, Any?>? {
        val out = mutableMapOf<String, Any?>()
        // The three text keys go through optString in order, and the first non-string stops the
        // decode.
        for (k in listOf("value", "placeholder", "label")) {
            if (!optString(raw[k], k, out)) return null
        }
        // Zero and fractions pass: maxLength 0 is stored as 0.0 and 10.5 as 10.5. Negative and
        // non-finite values fail.
        val maxLength = raw["maxLength"]
        if (maxLength != null) {
            if (maxLength is Boolean) return null
            val n = maxLength as? Number ?: return null
            val d = n.toDouble()
            if (!d.isFinite() || d < 0) return null
            out["maxLength"] = d
        } else out["maxLength"] = null
        for (k in listOf("multiline", "required")) {
            if (!optBool(raw[k], k, out)) return null
        }
        return out
    }

    /** `star-rating-input`: `value?,max?` require a FINITE number (Infinity fails); `max` must also be > 0. */
    private fun decodeStarRatingProperties(raw: Map<String, Any?>): Map<String, Any?>? {
        val out = mutableMapOf<String, Any?>()
        // `value` — a boolean is rejected; a non-finite or negative value fails.
        val value = raw["value"]
        // Zero is allowed for value, for example {"value": 0} stores 0.0. A negative number, NaN
        // or a numeric string fails.
        if (value != null) {
            if (value is Boolean) return null
            val n = value as? Number ?: return null
            val d = n.toDouble()
            if (!d.isFinite() || d < 0) return null
            out["value"] = d
        } else out["value"] = null
        // `max` — a boolean is rejected; a non-finite or non-positive value fails.
        val max = raw["max"]
        // max uses <= 0, so {"max": 0} returns null while {"max": 5} stores 5.0.
        if (max != null) {
            if (max is Boolean) return null
            val n = max as? Number ?: return null
            val d = n.toDouble()
            if (!d.isFinite() || d <= 0) return null
            out["max"] = d
        } else out["max"] = null
        return out
    }

    /** `segmented-picker`: `selectedIndex?` (finite number), `items?` (list). */
    private fun decodeSegmentedPickerProperties(raw: Map<String, Any?>): Map<String, Any?>? {
        val out = mutableMapOf<String, Any?>()
        // Only type and finiteness are checked, so a negative or fractional index is stored as
        // given.
        val selectedIndex = decodeOptionalNumber(raw["selectedIndex"])
        if (selectedIndex.invalid) return null
        out["selectedIndex"] = selectedIndex.value
        val items = raw["items"]
        if (items != null) {
            items as? List<Any?> ?: return null
            out["items"] = items
        } else out["items"] = null
        return out
    }

    /** `oauth-button`: `provider?` (string, lowercased + constrained to the provider set), `label?` (string). */
    private fun decodeOauthButtonProperties(raw: Map<String, Any?>): Map<String, Any?>? {
        val out = mutableMapOf<String, Any?>()
        val provider = raw["provider"]
        if (provider != null) {
            if (provider !is String) return null
            // Example: "Google" is lowercased to "google", found in the set and stored lowercased.
            // "Yahoo" or a number fails.
            val lower = provider.lowercase()
            if (!VALID_OAUTH_PROVIDERS.contains(lower)) return null
            out["provider"] = lower
        } else out["provider"] = null
        if (!optString(raw["label"], "label", out)) return null
        return out
    }

    /** `nps-scale`: `value?` (finite number confined to 0…10), `lowLabel?,highLabel?` (string). */
    private fun decodeNpsScaleProperties(raw: Map<String, Any?>): Map<String, Any?>? {
        val out = mutableMapOf<String, Any?>()
        val value = raw["value"]
        if (value != null) {
            if (value is Boolean) return null
            val n = value as? Number ?: return null
            val d = n.toDouble()
            // Both bounds are inclusive, and fractions pass. Example: 0, 7.5 and 10 are accepted,
            // and 10.1 fails.
            if (!d.isFinite() || d < 0 || d > 10) return null
            out["value"] = d
        } else out["value"] = null
        for (k in listOf("lowLabel", "highLabel")) {
            if (!optString(raw[k], k, out)) return null
        }
        return out
    }

    /** `single-choice-grid`: `selectedId?` (string), `items?` (list). */
    private fun decodeSingleChoiceProperties(raw: Map<String, Any?>): Map<String, Any?>? {
        val out = mutableMapOf<String, Any?>()
        // selectedId is only type-checked as a string, and the items list below is stored with its
        // elements unchecked.
        if (!optString(raw["selectedId"], "selectedId", out)) return null
        val items = raw["items"]
        if (items != null) {
            items as? List<Any?> ?: return null
            out["items"] = items
        } else out["items"] = null
        return out
    }

    /** `multi-choice-grid`: `selectedIds?` (array all-string), `items?` (array). */
    private fun decodeMultiChoiceProperties(raw: Map<String, Any?>): Map<String, Any?>? {
        val out = mutableMapOf<String, Any?>()
        val selectedIds = raw["selectedIds"]
        if (selectedIds != null) {
            // Every id must be a string, an empty list passes, and the original list instance is
            // stored with any duplicates kept.
            val ids = selectedIds as? List<Any?> ?: return null
            for (el in ids) {
                if (el !is String) return null // every id must be a String
            }
            out["selectedIds"] = ids
        } else out["selectedIds"] = null
        val items = raw["items"]
        if (items != null) {
            items as? List<Any?> ?: return null
            out["items"] = items
        } else out["items"] = null
        return out
    }

    /**
     * `horizontal-products` / `vertical-products`: `bindToPackages?` (bool),
     * `packageIdentifiers?` (list of strings), `selectedIndex?` (finite number),
     * `autoSelectBestOffer?`/`scrollToSelected?`/`enableSnapScrolling?` (bool).
     */
    private fun decodeProductsProperties(raw: Map<String, Any?>): Map<String, Any?>? {
        val out = mutableMapOf<String, Any?>()
        if (!optBool(raw["bindToPackages"], "bindToPackages", out)) return null

        val pkgIds = raw["packageIdentifiers"]
        if (pkgIds != null) {
            // Same string-only element rule as the other id lists. Example: ["monthly", 2] fails,
            // and ["a", "a"] is stored with the duplicate.
            val arr = pkgIds as? List<Any?> ?: return null
            for (el in arr) {
                if (el !is String) return null
            }
            out["packageIdentifiers"] = arr
        } else out["packageIdentifiers"] = null

        val selectedIndex = decodeOptionalNumber(raw["selectedIndex"])
        if (selectedIndex.invalid) return null
        out["selectedIndex"] = selectedIndex.value

        // The three flags go through optBool in order, so a string "true" in any of them fails the
        // component.
        for (k in listOf("autoSelectBestOffer", "scrollToSelected", "enableSnapScrolling")) {
            if (!optBool(raw[k], k, out)) return null
        }
        return out
    }

    /**
     * `social-proof`: `rating?` (finite), `totalRatings?` (finite number OR String),
     * `avatars?` (list whose EVERY element is a String), `text?` (string).
     */
    private fun decodeSocialProofProperties(raw: Map<String, Any?>): Map<String, Any?>? {
        val out = mutableMapOf<String, Any?>()
        // rating here is checked only for type and finiteness, so 7 passes. The review decoder, by
        // contrast, bounds its rating to 0…5.
        val rating = decodeOptionalNumber(raw["rating"])
        if (rating.invalid) return null
        out["rating"] = rating.value

        val totalRatings = raw["totalRatings"]
        if (totalRatings != null) {
            // A string is stored verbatim without parsing, and a number becomes a Double, so 1200
            // is stored as 1200.0. Lists and maps reach else and fail.
            when (totalRatings) {
                is Boolean -> return null // a boolean is neither a number nor a string here
                is Number -> {
                    val d = totalRatings.toDouble()
                    if (!d.isFinite()) return null
                    out["totalRatings"] = d
                }
                is String -> out["totalRatings"] = totalRatings
                else -> return null
            }
        } else out["totalRatings"] = null

        val avatars = raw["avatars"]
        if (avatars != null) {
            // Avatar entries must all be strings. Their content is not checked, and the original
            // list is stored.
            val arr = avatars as? List<Any?> ?: return null
            for (el in arr) {
                if (el !is String) return null
            }
            out["avatars"] = arr
        } else out["avatars"] = null

        if (!optString(raw["text"], "text", out)) return null
        return out
    }

    /**
     * `simple-navbar` / `fixed-header`: `title?` (string), `showBack?`/`showDismiss?` (bool).
     */
    private fun decodeSimpleNavbarProperties(raw: Map<String, Any?>): Map<String, Any?>? {
        val out = mutableMapOf<String, Any?>()
        // title may be any string, including an empty one. showBack and showDismiss must be real
        // booleans when present.
        if (!optString(raw["title"], "title", out)) return null
        for (k in listOf("showBack", "showDismiss")) {
            if (!optBool(raw[k], k, out)) return null
        }
        return out
    }

    /** `review`: `text,author,authorSubtitle,source?` (string), `rating?` (Double in 0…5). */
    private fun decodeReviewProperties(raw: Map<String, Any?>): Map<String, Any?>? {
        val out = mutableMapOf<String, Any?>()
        // The four keys are checked in this order, and the first non-string value returns null
        // before rating is read.
        for (k in listOf("text", "author", "authorSubtitle", "source")) {
            if (!optString(raw[k], k, out)) return null
        }
        val rating = raw["rating"]
        if (rating != null) {
            if (rating is Boolean) return null
            val n = rating as? Number ?: return null
            val d = n.toDouble()
            // Both bounds are inclusive: 4.5 and 5 pass, and 5.1 or -1 fails. A Boolean is
            // rejected before the Number cast.
            if (!d.isFinite() || d < 0 || d > 5) return null
            out["rating"] = d
        } else out["rating"] = null
        return out
    }

    /** `accolade-cps`: `accoladeType?,label?,icon?,source?` (string), `count?` (finite number OR String). */
    private fun decodeAccoladeProperties(raw: Map<String, Any?>): Map<String, Any?>? {
        val out = mutableMapOf<String, Any?>()
        // Each of the four keys goes through optString, so a non-string value in any of them ends
        // the decode before count is read.
        for (k in listOf("accoladeType", "label", "icon", "source")) {
            if (!optString(raw[k], k, out)) return null
        }
        val count = raw["count"]
        if (count != null) {
            // Same number-or-string rule as totalRatings and badge value: 3 becomes 3.0, "3" stays
            // "3", and true fails.
            when (count) {
                is Boolean -> return null // a boolean is neither a number nor a string here
                is Number -> {
                    val d = count.toDouble()
                    if (!d.isFinite()) return null
                    out["count"] = d
                }
                is String -> out["count"] = count
                else -> return null
            }
        } else out["count"] = null
        return out
    }

    // ---------- property helpers ----------

    /**
     * Optional string: an absent or null value stores `null`; a present value must be a
     * String, any other type fails the whole decode.
     */
    private fun optString(raw: Any?, key: String, out: MutableMap<String, Any?>): Boolean {
        // A false return leaves out partly filled, and every caller then returns null, so that map
        // is discarded. An empty string counts as present and is stored as is.
        if (raw == null) {
            out[key] = null
            return true
        }
        // No conversion is attempted, so 42 or true fails here rather than being turned into "42"
        // or "true".
        if (raw !is String) return false
        out[key] = raw
        return true
    }

    /**
     * Optional boolean: an absent or null value stores `null`; a present value must be a
     * Boolean, any other type (including a numeric `1`/`0`) fails the whole decode.
     */
    private fun optBool(raw: Any?, key: String, out: MutableMap<String, Any?>): Boolean {
        // The same contract as optString. Null stores null and returns true, and every caller must
        // turn a false return into a null result.
        if (raw == null) {
            out[key] = null
            return true
        }
        // Only a real Boolean passes, so the strings "true" and "false" fail just as 1 and 0 do.
        if (raw !is Boolean) return false
        out[key] = raw
        return true
    }

    /**
     * `video`: `src?` and `poster?` (string), `autoplay?`/`loop?`/`muted?`/`controls?`
     * (bool). A wrong type fails the decode.
     */
    private fun decodeVideoProperties(raw: Map<String, Any?>): Map<String, Any?>? {
        val out = mutableMapOf<String, Any?>()
        // Keys are checked in the order src, four flags, then poster. A bad poster is therefore
        // found only after the flags pass.
        if (!optString(raw["src"], "src", out)) return null
        for (k in listOf("autoplay", "loop", "muted", "controls")) {
            if (!optBool(raw[k], k, out)) return null
        }
        if (!optString(raw["poster"], "poster", out)) return null
        return out
    }

    /** `lottie`: `src?` (string), `autoplay?`/`loop?` (bool), `speed?` (finite number). */
    private fun decodeLottieProperties(raw: Map<String, Any?>): Map<String, Any?>? {
        val out = mutableMapOf<String, Any?>()
        if (!optString(raw["src"], "src", out)) return null
        for (k in listOf("autoplay", "loop")) {
            if (!optBool(raw[k], k, out)) return null
        }
        // Any finite speed passes, including 0 and negative values, and is stored as a Double.
        val speed = decodeOptionalNumber(raw["speed"])
        if (speed.invalid) return null
        out["speed"] = speed.value
        return out
    }

    /**
     * `countdown`: `targetDate?`/`format?`/`expiredText?` (string), `duration?` (finite
     * number). The `format` value itself is not validated.
     */
    private fun decodeCountdownProperties(raw: Map<String, Any?>): Map<String, Any?>? {
        val out = mutableMapOf<String, Any?>()
        // targetDate is only type-checked as a string and is not parsed as a date here.
        for (k in listOf("targetDate", "format", "expiredText")) {
            if (!optString(raw[k], k, out)) return null
        }
        // Same rule as the other plain numbers. Absent stores null, a finite number is stored as a
        // Double, and anything else fails.
        val duration = decodeOptionalNumber(raw["duration"])
        if (duration.invalid) return null
        out["duration"] = duration.value
        return out
    }

    /** `tabs`: `defaultTab?` (finite number OR String), `items?` (list). */
    private fun decodeTabsProperties(raw: Map<String, Any?>): Map<String, Any?>? {
        val out = mutableMapOf<String, Any?>()
        val defaultTab = raw["defaultTab"]
        if (defaultTab != null) {
            // A number index such as 1 is stored as 1.0, a string such as "pricing" is stored
            // verbatim, and a Boolean, list or map fails.
            when (defaultTab) {
                is Boolean -> return null
                is Number -> {
                    val d = defaultTab.toDouble()
                    if (!d.isFinite()) return null
                    out["defaultTab"] = d
                }
                is String -> out["defaultTab"] = defaultTab
                else -> return null
            }
        } else out["defaultTab"] = null
        val items = raw["items"]
        if (items != null) {
            items as? List<Any?> ?: return null
            out["items"] = items
        } else out["items"] = null
        return out
    }

    /**
     * `carousel`: `defaultSlide?` (finite number), `autoPlay?`/`showIndicators?`/`showArrows?`
     * (bool), `interval?` (finite, non-negative number). A wrong type fails the decode.
     */
    private fun decodeCarouselProperties(raw: Map<String, Any?>): Map<String, Any?>? {
        val out = mutableMapOf<String, Any?>()
        // Only type and finiteness are checked, so a negative or fractional slide index is stored
        // unchanged.
        val defaultSlide = decodeOptionalNumber(raw["defaultSlide"])
        if (defaultSlide.invalid) return null
        out["defaultSlide"] = defaultSlide.value
        for (k in listOf("autoPlay", "showIndicators", "showArrows")) {
            if (!optBool(raw[k], k, out)) return null
        }
        val interval = raw["interval"]
        if (interval != null) {
            if (interval is Boolean) return null
            val n = interval as? Number ?: return null
            val d = n.toDouble()
            // Zero passes, so {"interval": 0} stores 0.0, while -1 or NaN fails.
            if (!d.isFinite() || d < 0) return null
            out["interval"] = d
        } else out["interval"] = null
        return out
    }

    /**
     * `accordion`: `defaultExpanded?` (String, Boolean or list — any other type fails),
     * `items?` (list, elements not checked).
     */
    private fun decodeAccordionProperties(raw: Map<String, Any?>): Map<String, Any?>? {
        val out = mutableMapOf<String, Any?>()
        val defaultExpanded = raw["defaultExpanded"]
        if (defaultExpanded != null) {
            // The star projection is needed because a list's element type cannot be checked at
            // runtime, so a list of any elements passes. The accepted value is stored exactly as
            // given, whether a string, a Boolean or a list.
            if (defaultExpanded !is String && defaultExpanded !is Boolean && defaultExpanded !is List<*>) {
                return null // not String/Bool/list (e.g. a number/object) → fail
            }
            out["defaultExpanded"] = defaultExpanded
        } else out["defaultExpanded"] = null
        val items = raw["items"]
        if (items != null) {
            // Same list-only guard as the other items keys. The cast result is unused, and the
            // original list is stored.
            items as? List<Any?> ?: return null
            out["items"] = items
        } else out["items"] = null
        return out
    }

    /**
     * `footer` / `fixed-footer`: five optional strings + `showRestore?` (bool).
     */
    private fun decodeFooterProperties(raw: Map<String, Any?>): Map<String, Any?>? {
        val out = mutableMapOf<String, Any?>()
        // The URL and text keys are only type-checked as strings; the URLs are not parsed or
        // validated here.
        for (k in listOf("termsUrl", "privacyUrl", "restoreText", "termsText", "privacyText")) {
            if (!optString(raw[k], k, out)) return null
        }
        // showRestore follows the optBool rule: null stores null, and a non-Boolean fails the
        // footer.
        if (!optBool(raw["showRestore"], "showRestore", out)) return null
        return out
    }

    /**
     * `feature-list`: `items?` (optional list). Elements are passed through unchecked.
     */
    private fun decodeFeatureListProperties(raw: Map<String, Any?>): Map<String, Any?>? {
        val out = mutableMapOf<String, Any?>()
        val items = raw["items"]
        if (items != null) {
            // The cast acts only as a guard. An object or string fails, while any list, including
            // an empty one, is stored as given.
            items as? List<Any?> ?: return null
            out["items"] = items
        } else out["items"] = null
        return out
    }

    /**
     * `toggle` / `checkbox`: `selected?` and `disabled?` (bool), `label?` (string). A wrong
     * type fails; an absent or null value stores `null`.
     */
    private fun decodeToggleProperties(raw: Map<String, Any?>): Map<String, Any?>? {
        val out = mutableMapOf<String, Any?>()
        // These checks are written inline rather than through optBool and optString, but they
        // follow the same rules. The output always holds selected, label and disabled, each null
        // when absent.
        val selected = raw["selected"]
        if (selected != null) {
            if (selected !is Boolean) return null
            out["selected"] = selected
        } else out["selected"] = null
        val label = raw["label"]
        if (label != null) {
            if (label !is String) return null
            out["label"] = label
        } else out["label"] = null
        val disabled = raw["disabled"]
        if (disabled != null) {
            if (disabled !is Boolean) return null
            out["disabled"] = disabled
        } else out["disabled"] = null
        return out
    }

    /**
     * `divider`: `orientation?` (string, lowercased and constrained to
     * {horizontal, vertical} — anything else fails), `thickness?` (finite number),
     * `color?` (string that must parse as a color, else the decode fails).
     */
    private fun decodeDividerProperties(raw: Map<String, Any?>): Map<String, Any?>? {
        val out = mutableMapOf<String, Any?>()
        val orientation = raw["orientation"]
        if (orientation != null) {
            if (orientation !is String) return null
            // Example: "Vertical" is lowercased to "vertical" and stored that way, and "diagonal"
            // fails.
            val lower = orientation.lowercase()
            if (!VALID_DIVIDER_ORIENTATIONS.contains(lower)) return null
            out["orientation"] = lower
        } else out["orientation"] = null
        val thickness = decodeOptionalNumber(raw["thickness"])
        if (thickness.invalid) return null
        out["thickness"] = thickness.value
        val color = raw["color"]
        if (color != null) {
            val s = color as? String ?: return null
            // The stored color is the converted result from ColorDecoder, not the raw string, and
            // a string it cannot read fails the divider.
            out["color"] = ColorDecoder.parseColorToHex(s) ?: return null
        } else out["color"] = null
        return out
    }

    /**
     * `spacer`: `size?`, `flex?` (finite number; a wrong type fails the decode).
     */
    private fun decodeSpacerProperties(raw: Map<String, Any?>): Map<String, Any?>? {
        val out = mutableMapOf<String, Any?>()
        val size = decodeOptionalNumber(raw["size"])
        if (size.invalid) return null
        out["size"] = size.value
        // size and flex are independent. Each accepts any finite number, negatives included, and
        // stores it as a Double.
        val flex = decodeOptionalNumber(raw["flex"])
        if (flex.invalid) return null
        out["flex"] = flex.value
        return out
    }

    /**
     * `shape`: `shapeType?` (string, lowercased and constrained to the shape-type set — a
     * non-String or unknown value fails the decode).
     */
    private fun decodeShapeProperties(raw: Map<String, Any?>): Map<String, Any?>? {
        val out = mutableMapOf<String, Any?>()
        val shapeType = raw["shapeType"]
        if (shapeType != null) {
            val name = shapeType as? String ?: return null
            // Example: "Circle" is stored as "circle", and "triangle" or a number fails the shape.
            val lower = name.lowercase()
            if (!VALID_SHAPE_TYPES.contains(lower)) return null
            out["shapeType"] = lower
        } else out["shapeType"] = null
        return out
    }

    /**
     * `image`: `src?`, `alt?` (string); `objectFit?` (string, lowercased and constrained to
     * {contain, cover, fill, none} — anything else fails); `objectPosition?` (string, stored
     * unchecked).
     */
    private fun decodeImageProperties(raw: Map<String, Any?>): Map<String, Any?>? {
        val out = mutableMapOf<String, Any?>()
        // src and alt are only type-checked as strings, and their content is not inspected.
        val src = raw["src"]
        if (src != null) {
            src as? String ?: return null
            out["src"] = src
        } else out["src"] = null
        val alt = raw["alt"]
        if (alt != null) {
            alt as? String ?: return null
            out["alt"] = alt
        } else out["alt"] = null
        val objectFit = raw["objectFit"]
        if (objectFit != null) {
            if (objectFit !is String) return null
            // Example: "Cover" is stored as "cover", and "scale-down" fails because it is not in
            // VALID_OBJECT_FIT.
            val lower = objectFit.lowercase()
            if (!VALID_OBJECT_FIT.contains(lower)) return null
            out["objectFit"] = lower
        } else out["objectFit"] = null
        val objectPosition = raw["objectPosition"]
        if (objectPosition != null) {
            // Any string passes here and is stored verbatim without lowercasing, so a value such
            // as "Center Top" is kept as written.
            objectPosition as? String ?: return null
            out["objectPosition"] = objectPosition
        } else out["objectPosition"] = null
        return out
    }

    /**
     * `icon`: `iconName?`/`iconNameIos?`/`iconNameAndroid?` (string), `iconSize?` (finite
     * number).
     */
    private fun decodeIconProperties(raw: Map<String, Any?>): Map<String, Any?>? {
        val out = mutableMapOf<String, Any?>()
        // None of the three names is required, and they are checked independently, so all three
        // may be null in the output.
        val iconName = raw["iconName"]
        if (iconName != null) {
            iconName as? String ?: return null
            out["iconName"] = iconName
        } else out["iconName"] = null
        val iconNameIos = raw["iconNameIos"]
        if (iconNameIos != null) {
            iconNameIos as? String ?: return null
            out["iconNameIos"] = iconNameIos
        } else out["iconNameIos"] = null
        val iconNameAndroid = raw["iconNameAndroid"]
        if (iconNameAndroid != null) {
            iconNameAndroid as? String ?: return null
            out["iconNameAndroid"] = iconNameAndroid
        } else out["iconNameAndroid"] = null
        // The same decodeOptionalNumber rule as elsewhere, so a string "24" fails rather than
        // being parsed.
        val iconSize = decodeOptionalNumber(raw["iconSize"])
        if (iconSize.invalid) return null
        out["iconSize"] = iconSize.value
        return out
    }

    /**
     * `badge`: `text?` (string), `value?` (finite number OR String — a boolean or other
     * type fails).
     */
    private fun decodeBadgeProperties(raw: Map<String, Any?>): Map<String, Any?>? {
        val out = mutableMapOf<String, Any?>()
        // text and value are independent, so both can be present, and neither is filled from the
        // other.
        val text = raw["text"]
        if (text != null) {
            text as? String ?: return null
            out["text"] = text
        } else out["text"] = null
        val value = raw["value"]
        if (value != null) {
            // A Boolean is caught first and fails. A number such as 5 becomes 5.0, a string such
            // as "NEW" is kept verbatim, and lists or maps fail.
            when (value) {
                is Boolean -> return null
                is Number -> {
                    val d = value.toDouble()
                    if (!d.isFinite()) return null
                    out["value"] = d
                }
                is String -> out["value"] = value
                else -> return null
            }
        } else out["value"] = null
        return out
    }

    /**
     * `text`: `text?`/`fontFamily?` (string), `fontSize?`/`lineHeight?`/`letterSpacing?`
     * (finite number), `fontWeight?` (finite number OR String), `textAlign?`/`textTransform?`
     * (string, lowercased and constrained to their sets), `color?` (string that must parse
     * as a color). A wrong type or invalid value fails the decode.
     */
    @Suppress("CyclomaticComplexMethod", "LongMethod")
    private fun decodeTextProperties(raw: Map<String, Any?>): Map<String, Any?>? {
        // The output always holds nine keys: text, fontSize, fontWeight, fontFamily, textAlign,
        // lineHeight, letterSpacing, textTransform and color. Each is null when absent, and the
        // first bad one fails the component.
        val out = mutableMapOf<String, Any?>()
        val text = raw["text"]
        if (text != null) {
            text as? String ?: return null
            out["text"] = text
        } else out["text"] = null
        val fontSize = decodeOptionalNumber(raw["fontSize"])
        // fontSize, lineHeight and letterSpacing are checked only for type and finiteness, so
        // negative values are stored as given.
        if (fontSize.invalid) return null
        out["fontSize"] = fontSize.value
        val fontWeight = raw["fontWeight"]
        if (fontWeight != null) {
            if (fontWeight is Boolean) return null
            when (fontWeight) {
                is Number -> {
                    val d = fontWeight.toDouble()
                    if (!d.isFinite()) return null
                    out["fontWeight"] = d
                }
                is String -> out["fontWeight"] = fontWeight
                else -> return null
            }
        } else out["fontWeight"] = null
        val fontFamily = raw["fontFamily"]
        if (fontFamily != null) {
            fontFamily as? String ?: return null
            out["fontFamily"] = fontFamily
        } else out["fontFamily"] = null
        val textAlign = raw["textAlign"]
        if (textAlign != null) {
            if (textAlign !is String) return null
            val lower = textAlign.lowercase()
            // Example: "Justify" becomes "justify" and passes, while "start" fails because it is
            // not in VALID_TEXT_ALIGN.
            if (!VALID_TEXT_ALIGN.contains(lower)) return null
            out["textAlign"] = lower
        } else out["textAlign"] = null
        val lineHeight = decodeOptionalNumber(raw["lineHeight"])
        if (lineHeight.invalid) return null
        out["lineHeight"] = lineHeight.value
        val letterSpacing = decodeOptionalNumber(raw["letterSpacing"])
        if (letterSpacing.invalid) return null
        out["letterSpacing"] = letterSpacing.value
        val textTransform = raw["textTransform"]
        if (textTransform != null) {
            if (textTransform !is String) return null
            val lower = textTransform.lowercase()
            if (!VALID_TEXT_TRANSFORM.contains(lower)) return null
            out["textTransform"] = lower
        } else out["textTransform"] = null
        val color = raw["color"]
        if (color != null) {
            val s = color as? String ?: return null
            // The color string is replaced by ColorDecoder's result, and a string it cannot read
            // fails the text component.
            out["color"] = ColorDecoder.parseColorToHex(s) ?: return null
        } else out["color"] = null
        return out
    }

    /**
     * `button`: `label?`/`text?` (string), `disabled?` (bool), `action` stored as-is.
     */
    private fun decodeButtonProperties(raw: Map<String, Any?>): Map<String, Any?>? {
        // label and text are stored side by side; neither falls back to the other when absent.
        val out = mutableMapOf<String, Any?>()
        val label = raw["label"]
        if (label != null) {
            label as? String ?: return null
            out["label"] = label
        } else out["label"] = null
        val text = raw["text"]
        if (text != null) {
            text as? String ?: return null
            out["text"] = text
        } else out["text"] = null
        val disabled = raw["disabled"]
        if (disabled != null) {
            if (disabled !is Boolean) return null
            out["disabled"] = disabled
        } else out["disabled"] = null
        // action is copied without any type check, so a string, a nested map or a list all pass
        // unchanged, and an absent key stores null.
        out["action"] = raw["action"]
        return out
    }

    /**
     * Result of decoding an optional number from a raw payload value.
     * `value == null` with `invalid == false` means the field is absent or null. `invalid == true`
     * means the field is present but not a finite number (fail the enclosing decoder).
     */
    private data class NumResult(val invalid: Boolean, val value: Double?)

    /**
     * An absent or null value is valid with no value. A finite number is returned as a
     * Double. Any other present value (boolean, string, list, map, or a non-finite number)
     * is invalid.
     */
    private fun decodeOptionalNumber(raw: Any?): NumResult {
        /**
         * Examples: null gives (false, null), 3 gives (false, 3.0), "3" gives (true, null), and
         * true gives (true, null). Callers must check invalid before reading value.
         */
        if (raw == null) return NumResult(invalid = false, value = null)
        // A boolean is not accepted as a number.
        if (raw !is Number) return NumResult(invalid = true, value = null)
        val d = raw.toDouble()
        /**
         * isFinite is false for NaN and both infinities, so these count as present but invalid
         * rather than absent.
         */
        if (!d.isFinite()) return NumResult(invalid = true, value = null)
        return NumResult(invalid = false, value = d)
    }
}
