/*
 * The module's survey screen: a dialog built in code showing each question with radio buttons
 * (check boxes for multiple choice) or a text field, then Close and Submit. Inputs are tagged with
 * their option id, or the question id for a text field; the buttons with "close" and "submit".
 */
package io.selrator.survey

import android.app.Activity
import android.app.Dialog
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView

internal object SurveyScreen {

    fun show(
        config: SurveyConfig,
        activity: Activity,
        onSubmit: (List<SurveyAnswer>) -> Unit,
        onClose: () -> Unit,
        onAnswer: (SurveyAnswer) -> Unit
    ): Dialog {
        val dialog = Dialog(activity)
        // Padding is in raw pixels, not dp.
        val column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(40, 40, 40, 40) }
        column.addView(TextView(activity).apply { text = config.name; textSize = 20f })
        // The readers follow question order, so the submitted answers keep that order.
        val readers = config.questions.map { question(activity, column, it, onAnswer) }
        val buttons = LinearLayout(activity)
        // dismiss() does not fire the cancel listener, so onClose runs once here. Back press and
        // outside touches go through the cancel listener instead.
        buttons.addView(Button(activity).apply { text = "Close"; tag = "close"; setOnClickListener { dialog.dismiss(); onClose() } })
        buttons.addView(Button(activity).apply {
            text = "Submit"; tag = "submit"
            // Unanswered questions are left out; if nothing is answered, the list is empty but is
            // still submitted.
            setOnClickListener { dialog.dismiss(); onSubmit(readers.mapNotNull { it() }) }
        })
        column.addView(buttons)
        dialog.setContentView(ScrollView(activity).apply { addView(column) })
        // Covers closing without a button, such as back press or a touch outside the dialog.
        dialog.setOnCancelListener { onClose() }
        dialog.show()
        return dialog
    }

    /** Adds one question's inputs; returns a reader of its answer, null while unanswered. */
    private fun question(activity: Activity, column: LinearLayout, q: SurveyConfig.Question, onAnswer: (SurveyAnswer) -> Unit): () -> SurveyAnswer? {
        column.addView(TextView(activity).apply { text = q.text })
        if (q.type == "text") {
            val field = EditText(activity).apply { tag = q.id }
            column.addView(field)
            // Text that is all whitespace counts as unanswered; non-blank text is kept untrimmed.
            val read = { field.text.toString().takeIf { it.isNotBlank() }?.let { SurveyAnswer(q.id, text = it) } }
            field.addTextChangedListener(object : TextWatcher {
                // onAnswer fires on each edit while the text is non-blank. Clearing the field
                // sends nothing, so the last reported answer still stands.
                override fun afterTextChanged(s: Editable?) { read()?.let(onAnswer) }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
            return read
        }
        val multiple = q.type == "multiple_choice"
        // A RadioGroup allows one checked RadioButton among its direct children. CheckBoxes in a
        // plain LinearLayout toggle independently.
        val group = if (multiple) LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL } else RadioGroup(activity)
        val boxes: List<CompoundButton> = q.options.map { o ->
            (if (multiple) CheckBox(activity) else RadioButton(activity)).apply { text = o.label; tag = o.id; group.addView(this) }
        }
        val read = { boxes.filter { it.isChecked }.map { it.tag as String }.takeIf { it.isNotEmpty() }?.let { SurveyAnswer(q.id, option_ids = it) } }
        // For single choice, the button being unchecked also fires and is ignored, so one change
        // reports once. For multiple choice, every toggle reports, but unchecking the last box
        // gives a null read and sends nothing.
        boxes.forEach { it.setOnCheckedChangeListener { _, checked -> if (checked || multiple) read()?.let(onAnswer) } }
        column.addView(group)
        return read
    }
}
