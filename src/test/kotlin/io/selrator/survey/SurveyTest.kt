/*
 * Runs the survey presenter end to end under Robolectric against the stub backend. Each test
 * either presents a survey or fires an armed event, taps the dialog's views found by tag, and then
 * checks two things: the records the backend stored and the order of callbacks in log. The handler
 * appends one string per callback, so comparing log as a list checks both which callbacks ran and
 * their order.
 */
package io.selrator.survey

import android.app.Activity
import android.view.View
import android.widget.EditText
import io.selrator.core.SelraTor
import io.selrator.core.SelraTorEventBus
import io.selrator.stubs.backend.BackendServer
import io.selrator.testing.SdkTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

class SurveyTest : SdkTest() {
    private val log = mutableListOf<String>()
    private val handler = SurveyPresentationHandler(
        onPresent = { log += "presented" }, onDismiss = { log += "dismissed" },
        onComplete = { _, r -> log += "completed ${r.respondent_id}" }, onError = { log += "error" })
    /**
     * Read on each access; the !! holds because SdkTest configures the SDK before every test.
     */
    private val presenter get() = SelraTor.surveyPresenter!!
    /**
     * Lazy, so the activity exists only once a test first touches it; the armed-event test touches
     * it before emitting.
     */
    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    /** Waits for the survey screen showing [tag], then taps each tag in [taps]. */
    private fun answer(tag: String, vararg taps: String) {
        // Waits for the latest dialog that is still showing and holds the tag, so taps never land
        // on a dismissed dialog or on a screen not yet drawn.
        waitUntil { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.findViewWithTag<View>(tag) != null }
        val screen = ShadowDialog.getLatestDialog().window!!.decorView
        taps.forEach { screen.findViewWithTag<View>(it).performClick() }
    }

    @Test
    fun surveyIsAnsweredOnItsScreenAndStored() {
        presenter.present("srv_feedback", activity, handler, customerId = "u1")
        // Both taps land on the first screen, which matches the rating and features answers
        // asserted below.
        answer("great", "great", "export")
        ShadowDialog.getLatestDialog().window!!.decorView.findViewWithTag<EditText>("comment").setText("nice")
        answer("submit", "submit")
        waitUntil { log.any { it.startsWith("completed") } }
        val stored = state.records("survey_responses").single()
        // Completion logs no "dismissed", and its respondent id is the one the backend stored.
        assertEquals(listOf("presented", "completed ${stored["respondent_id"]}"), log)
        assertEquals(listOf(mapOf("question_id" to "rating", "option_ids" to listOf("great")),
            mapOf("question_id" to "features", "option_ids" to listOf("export")),
            mapOf("question_id" to "comment", "text" to "nice")), stored["answers"])
        assertTrue(presenter.hasCompletedSurvey("srv_feedback"))
        // The test expects only srv_level to be listed once srv_feedback is completed.
        assertEquals(listOf("srv_level"), await { SelraTor.surveyManager!!.listAvailableSurveys("u1") }.map { it.id })
    }

    @Test
    fun closingTheScreenAbandons() {
        presenter.present("srv_feedback", activity, handler)
        answer("close", "close")
        waitUntil { state.records("survey_abandons").isNotEmpty() }
        // The start and the abandon share one respondent id, which ties them to the same run.
        assertEquals(state.records("survey_starts").single()["respondent_id"], state.records("survey_abandons").single()["respondent_id"])
        assertEquals(listOf("presented", "dismissed"), log)
        assertFalse(presenter.hasCompletedSurvey("srv_feedback"))
    }

    @Test
    fun armedEventPresentsItsSurvey() {
        assertEquals(1, await { SelraTor.armEventTriggeredSurveys("u1") })
        // Creates the activity before the event fires.
        activity
        SelraTorEventBus.emit("level_completed", mapOf("level" to 3))
        answer("hard", "hard", "submit")
        waitUntil { state.records("survey_responses").isNotEmpty() }
        val stored = state.records("survey_responses").single()
        assertEquals("srv_level" to "u1", stored["survey_id"] to stored["customer_id"])
        // The numeric event value 3 is stored as the string "3".
        assertEquals(mapOf("level" to "3"), stored["custom_variables"])
    }

    @Test
    fun offlineSubmissionIsQueuedUntilFlushed() {
        // Fetched while the backend is up, because the test expects the survey to still show after
        // stop().
        await { SelraTor.surveyManager!!.fetchSurvey("srv_level") }
        val port = backend.port
        backend.stop()
        presenter.present("srv_level", activity, handler)
        answer("hard", "hard", "submit")
        waitUntil { "error" in log }
        assertFalse(presenter.hasCompletedSurvey("srv_level"))
        // The new server uses the same port, so the SDK's proxy URL still reaches it; its state is
        // empty, so the single record must come from the flush.
        backend = BackendServer(port)
        presenter.flushOfflineQueue()
        waitUntil { presenter.hasCompletedSurvey("srv_level") }
        assertEquals("srv_level", state.records("survey_responses").single()["survey_id"])
    }

    @Test
    fun unknownSurveyReportsAnError() {
        presenter.present("nope", activity, handler)
        waitUntil { log.isNotEmpty() }
        assertEquals(listOf("error"), log)
        // A survey that is not known shows no dialog at all.
        assertEquals(null, ShadowDialog.getLatestDialog())
    }
}
