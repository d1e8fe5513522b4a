/*
 * Exercises two decode paths for paywall JSON and the device layout choice.
 * NormalizedToTyped.validateAndLog reports errors with a JSON path and a code. The Gson adapters
 * from GsonFactory build a PaywallConfiguration and tolerate JSON nulls. ConfigurationResolver
 * picks one config out of a MultiPaywallConfig for the current resources, reporting whether it
 * fits exactly or is a scaled fallback from another device category. The validation stats are
 * global counters, so the error test resets them first.
 */
package io.selrator.content

import io.selrator.core.decode.NormalizedToTyped
import io.selrator.core.device.ConfigurationResolver
import io.selrator.core.device.DeviceCategory
import io.selrator.core.device.MultiPaywallConfig
import io.selrator.core.models.PaywallConfiguration
import io.selrator.core.utils.GsonFactory
import io.selrator.generated.ActionType
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DecodeTest {
    /** As PaywallManager joins them: the strict decoder validates, the lenient Gson adapters build the typed config. */
    private fun decode(json: String) = NormalizedToTyped.validateAndLog(json)
    /**
     * A new Gson from GsonFactory is built on every call.
     */
    private fun typed(json: String) = GsonFactory.create().fromJson(json, PaywallConfiguration::class.java)

    @Test
    fun paywallJsonDecodesToTypedConfigAndPicksLayoutForDevice() {
        val json = """{"id":"pw","version":2,"variables":{"plan":"Pro"},"components":[
            {"id":"title","type":"text","properties":{"text":"Hello","textAlign":"Center"},
             "children":[{"id":"cta","type":"button","properties":{}}]}]}"""
        assertTrue(decode(json).errors.isEmpty())
        val config = typed(json)
        assertEquals("pw", config.id)
        assertEquals(2, config.version)
        assertEquals(mapOf("plan" to "Pro"), config.variables)
        val title = config.components.single()
        // Component properties hold kotlinx JSON elements, so text is read through jsonPrimitive.
        assertEquals("Hello", title.properties["text"]!!.jsonPrimitive.content)
        assertEquals("cta", title.children!!.single().id)

        // Robolectric's default device is a portrait phone.
        val res = RuntimeEnvironment.getApplication().resources
        val tablet = typed("""{"id":"tab","components":[]}""")
        // Robolectric's default device is a portrait phone, so the phonePortrait config matches
        // exactly.
        val exact = ConfigurationResolver.resolveConfiguration(MultiPaywallConfig(phonePortrait = config, tabletPortrait = tablet), res)!!
        assertEquals("pw", exact.config.id)
        assertTrue(exact.isExactFit)
        // Without a phonePortrait config, the resolver falls back to phoneLandscape rather than
        // tabletPortrait and sets a scale factor for the mismatch.
        val fallback = ConfigurationResolver.resolveConfiguration(MultiPaywallConfig(phoneLandscape = config, tabletPortrait = tablet), res)!!
        assertEquals(DeviceCategory.PHONE_LANDSCAPE, fallback.sourceCategory)
        assertTrue(!fallback.isExactFit && fallback.scaleFactor != null)
    }

    @Test
    fun decoderStopsAtFirstErrorWithItsPath() {
        // Resetting makes the counts asserted at the end cover only the seven validations below.
        NormalizedToTyped.resetValidationStats()
        // Each bad input must yield no config and exactly one error, formatted as "path code".
        fun firstError(json: String) = decode(json).let { assertNull(it.config); it.errors.single().let { e -> "${e.path} ${e.code}" } }
        assertEquals("$ parse_error", firstError("{nope"))
        assertEquals("$.id missing_required", firstError("""{"components":[]}"""))
        // Only the version error is reported, even though theme is also wrong and components is
        // missing, because the decoder stops at its first error.
        assertEquals("$.version type_mismatch", firstError("""{"id":"p","version":true,"theme":5}"""))
        // Variable values must be strings, so the number 1 is a type mismatch at its own key.
        assertEquals("$.variables.n type_mismatch", firstError("""{"id":"p","variables":{"n":1},"components":[]}"""))
        assertEquals("$.components missing_required", firstError("""{"id":"p"}"""))
        // The index in the path is zero-based, so [1] is the second component, whose text property
        // is a number.
        assertEquals("$.components[1] decode_failed",
            firstError("""{"id":"p","components":[{"id":"a","type":"text"},{"id":"b","type":"text","properties":{"text":5}}]}"""))
        assertEquals("$.localizations decode_failed", firstError("""{"id":"p","components":[],"localizations":{"de":{"k":1}}}"""))
        val stats = NormalizedToTyped.getValidationStats()
        // There are seven firstError calls in all, and two of them (version and variables.n) are
        // type mismatches.
        assertEquals(7 to 2, stats.validationsRun to stats.errorsByCode["type_mismatch"])
    }

    @Test
    fun lenientDecodeTakesJsonNullsAndKeepsStringTypes() {
        // The lenient decode drops a component whose adapter throws, and fails outright on a bad top-level key.
        val config = typed("""{"id":"p","packages":null,"components":[
            {"id":"a","type":"box","appearance":null,"border":null,"properties":null},
            {"id":"b","type":"text","zIndex":2,"properties":{"code":"007"}},
            {"id":"c","type":"box","appearance":{"fill":{"type":"gradient","gradient":{"stops":null}}}},
            {"id":"d","type":"box","appearance":{"backgroundColor":{"type":"gradient","gradient":{"stops":null}}}}]}""")
        // All four ids come through, including the components with null fields and the ones with
        // null gradient stops.
        assertEquals(listOf("a", "b", "c", "d"), config.components.map { it.id })
        // A null components list still yields a config carrying its id.
        assertEquals("p", typed("""{"id":"p","components":null}""").id)
        // Written back out, a string that looks like a number stays a string, and no field is lost.
        val written = GsonFactory.create().toJsonTree(config.components[1]).asJsonObject
        // "007" stays quoted instead of turning into 7, and zIndex is written back as 2.
        assertEquals(listOf("""{"code":"007"}""", "2"), listOf(written["properties"].toString(), written["zIndex"]?.toString()))
        // An action string given as its constant name resolves as well.
        assertEquals(ActionType.OPEN_URL, ActionType.fromString("OPEN_URL"))
    }
}
