/*
 * Presents the captured survey when a survey presenter is set, returning Unit, otherwise null.
 */
package io.selrator.core

import android.app.Activity

internal class PresentSurveyAction(private val surveyId: String?, private val activity: Activity) {
    operator fun invoke(): Unit? = SelraTor.surveyPresenter?.let {
        it.present(surveyId!!, activity)
        Unit
    }
}
