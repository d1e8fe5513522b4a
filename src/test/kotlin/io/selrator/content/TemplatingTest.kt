/*
 * Checks how paywall text is filled in. One Gson-decoded config carries variables, per-variable
 * translations and component localizations keyed "componentId.property". VariableResolver, built
 * for a locale or for device info, resolves the whole config or a single string, handling tags,
 * filters and missing values. DynamicValues chooses a property value from condition groups in
 * order and falls back to the default when none matches.
 */
package io.selrator.content

import io.selrator.core.DynamicValues
import io.selrator.core.VariableResolver
import io.selrator.core.models.PaywallConfiguration
import io.selrator.core.processXFlowTags
import io.selrator.core.utils.GsonFactory
import io.selrator.managers.DeviceManager
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TemplatingTest {
    private val config = GsonFactory.create().fromJson("""{
        "id":"pw","baseLocale":"en",
        "variables":{"plan":"Pro","price":"9.99","seats":"3"},
        "variableLocalizations":{"plan":{"de":"Profi"}},
        "localizations":{"de":{"title.text":"Jetzt upgraden"}},
        "components":[
          {"id":"title","type":"text","properties":{"text":"Upgrade now"}},
          {"id":"body","type":"text","properties":{"text":"{{plan}} for {{price | prepend: '$'}}{% if seats > 2 %}, {{seats | times: 2}} seats{% else %}, solo{% endif %}"}}
        ]}""", PaywallConfiguration::class.java)

    /**
     * Resolves the whole config and reads each component's text, in component order.
     */
    private fun texts(resolver: VariableResolver) =
        resolver.resolveConfiguration(config).components.map { it.properties["text"]!!.jsonPrimitive.content }

    @Test
    fun paywallTextIsResolvedWithVariablesTagsFiltersAndTranslations() {
        // prepend puts "$" before 9.99, and since seats is 3 and 3 > 2, times doubles it to 6.
        assertEquals(listOf("Upgrade now", "Pro for $9.99, 6 seats"), texts(VariableResolver.withLocalization(config, "en")))
        // Under "de", the title is replaced through the title.text key and plan through its
        // variable translation, while price and seats are unchanged.
        assertEquals(listOf("Jetzt upgraden", "Profi for $9.99, 6 seats"), texts(VariableResolver.withLocalization(config, "de")))
        val device = DeviceManager(RuntimeEnvironment.getApplication()).getDeviceInfo()
        assertEquals("android light", VariableResolver.withDeviceInfo(config, device).resolve("{{device.platform}} {{device.interfaceStyle}}"))
    }

    @Test
    fun tagsFiltersAndMissingValues() {
        // Runtime variables can be nested maps, reached by a dotted path such as user.name.
        val r = VariableResolver(mapOf("tier" to "gold", "n" to "3", "code" to "[gold]"), runtimeVariables = mapOf("user" to mapOf("name" to "ann")))
        // The case picks the gold branch. The string "3" equals 3.0 numerically, so the unless
        // body is skipped, leaving "G!".
        assertEquals("G!", r.resolve("{% case tier %}{% when 'silver' %}S{% when 'gold' %}G{% else %}-{% endcase %}{% unless n == 3.0 %}?{% endunless %}!"))
        assertEquals("ANN / x=2", r.resolve("{{user.name | upcase}} / {% assign x = 2 %}x={{x}}"))
        // Blocks nest in one another, and quoted text is never syntax.
        assertEquals("three Y! ok (gold]", r.resolve("{% case tier %}{% when 'gold' %}{% if n == 4 %}four{% else %}three{% endif %}{% else %}-{% endcase %} " +
            "{% if n == 3 %}{% case tier %}{% when 'x' %}X{% else %}Y{% endcase %}!{% else %}no{% endif %} " +
            "{% if tier != 'gold and silver' %}ok{% endif %} {{code | replace: '[', '('}}"))
        // A missing value: removed without a filter, kept verbatim with one.
        assertEquals("[] [{{nope | upcase}}]", r.resolve("[{{nope}}] [{{nope | upcase}}]"))
        // contains also works on a list reached through a dotted path.
        assertEquals("yes", processXFlowTags("{% if a.b contains 'x' %}yes{% endif %}", mapOf("a" to mapOf("b" to listOf("x")))).text)
    }

    @Test
    fun dynamicValuesPickFirstMatchingCondition() {
        fun cond(op: String, v: Any?) = mapOf("variableName" to "user.plan", "operator" to op, "value" to v)
        // Groups are tried in order and the first whose logic holds gives the value, so group A
        // wins whenever both would match.
        val dyn = mapOf("_isDynamic" to true, "default" to "D", "values" to listOf(
            mapOf("rootGroup" to mapOf("logic" to "AND", "conditions" to listOf(cond("contains", "PRO"), cond("exists", null))), "value" to "A"),
            mapOf("rootGroup" to mapOf("logic" to "OR", "conditions" to listOf(cond("equals", 7), cond("greater_than", "5"))), "value" to "B")))
        val props = mapOf("label" to dyn, "nested" to mapOf("x" to dyn))
        // "Premium Pro" contains "PRO" although the case differs, so the test expects the
        // comparison to ignore case. The nested map is processed as well.
        assertEquals(mapOf("label" to "A", "nested" to mapOf("x" to "A")),
            DynamicValues.processComponentProperties(props, mapOf("user" to mapOf("plan" to "Premium Pro"))))
        // 7.0 fails contains, but equals treats 7 and 7.0 as equal, so group B matches.
        assertEquals("B", DynamicValues.evaluateDynamicValue(dyn, mapOf("user.plan" to 7.0)))
        // 1 is neither 7 nor greater than 5, so the default "D" is returned.
        assertEquals("D", DynamicValues.evaluateDynamicValue(dyn, mapOf("user.plan" to 1)))
    }
}
