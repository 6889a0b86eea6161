/*
 * Builds the screen for each question type, plus the helpers they share. Each view's bind fills
 * its layout from a Question and an earlier Answer. It hands the new Answer to the callback, which
 * QuestionnaireVM supplies, when Next accepts it, or for single select when a tap does. Form
 * answers pass a server check first: FormViewModel walks the validated fields through
 * FormRepository and returns either refusals by field or the failed response. FormQuestionView
 * turns that into field errors, a retry dialog or the end of the screen. ViewExtensions gives all
 * screens the same dimming, shaking and debounced taps.
 */
package unnamed

import android.animation.ObjectAnimator
import android.animation.TimeInterpolator
import android.app.DatePickerDialog
import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.AppCompatButton
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.healthy.dip.R
import io.healthy.dip.questionnaire.QuestionnaireFragment
import io.healthy.dip.questionnaire.form_view.FormLayout
import io.healthy.urine.core.NetworkService.ServiceResponse
import kotlinx.coroutines.launch

/** A question screen, told when it has slid in. */
interface QuestionScreen {
    fun onShown()
}

/**
 * Base of the question screens: inflates its layout into itself and shows the question's title
 * and subtitle (questionTitle, questionSubtitle) and its Next button (nextButton) when it has one.
 */
open class QuestionView(context: Context, @LayoutRes layout: Int) : LinearLayout(context), QuestionScreen {
    init {
        orientation = VERTICAL
        // Attaches the layout's views to this view, so the findViewById calls below search it.
        inflate(context, layout, this)
    }

    open fun setData(question: Question) {
        findViewById<TextView>(R.id.questionTitle).text = question.title
        // A layout may have no subtitle view; when it has one, the view is hidden for an empty
        // subtitle.
        findViewById<TextView>(R.id.questionSubtitle)?.apply {
            text = question.subtitle
            isVisible = question.subtitle.isNotEmpty()
        }
        // Layouts without a Next button stop here; with no button config, the layout's own text
        // and visibility stay.
        val next = findViewById<TextView>(R.id.nextButton) ?: return
        question.button?.let {
            next.isVisible = it.visible
            next.text = it.text
        }
    }

    open fun enableNextButton() {
        // Only the look changes: the button takes taps either way (see ViewExtensions).
        ViewExtensions.setEnabledState(findViewById(R.id.nextButton), true)
    }

    override fun onShown() {
        // Moves accessibility focus to the title, so a screen reader starts each new screen at the
        // question.
        findViewById<View>(R.id.questionTitle).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
    }

    /**
     * Requires a nextButton in the layout; on a layout without one, reading this throws.
     */
    protected val nextButton: AppCompatButton get() = findViewById(R.id.nextButton)
}

class BulletsQuestionView(context: Context) : QuestionView(context, R.layout.question_bullets) {
    fun bind(question: BulletsQuestion, answer: BulletsAnswer?, callback: (Response) -> Unit) {
        setData(question)
        // Rows are appended to whatever the list already holds, one per bullet, each formatted by
        // the question_bullet string.
        val list = findViewById<LinearLayout>(R.id.bulletsList)
        question.bullets.forEach { bullet ->
            val row = LayoutInflater.from(context).inflate(R.layout.question_bullet_row, list, false) as TextView
            row.text = context.getString(R.string.question_bullet, bullet)
            list.addView(row)
        }
        // There is nothing to choose here, so Next always answers: with the earlier answer when
        // there is one, else with a new one.
        ViewExtensions.setOnClick(nextButton) { callback(answer ?: BulletsAnswer()) }
    }
}

class SelectableQuestionView(context: Context) : QuestionView(context, R.layout.question_selectable) {
    fun bind(question: SelectableQuestion, answer: SelectableAnswer?, callback: (Response) -> Unit) {
        setData(question)
        // Declared before it is assigned because the change callback below refers to the adapter;
        // that callback runs only on later selection changes, after the assignment.
        lateinit var adapter: SelectableRowAdapter
        adapter = SelectableRowAdapter(question.singleSelect, question.min, question.max, question.style, ValueProvider {
            ViewExtensions.setEnabledState(nextButton, adapter.hasSelection())
        })
        findViewById<RecyclerView>(R.id.selectableRecycler).apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
        }
        // Marks each option selected when the earlier answer holds its value, on copies, so the
        // question's own items are left unchanged.
        adapter.submitList(question.options.map { it.copy(answer?.values?.contains(it.value) == true) })
        // Dimmed until at least one option is selected; the change callback keeps this current.
        ViewExtensions.setEnabledState(nextButton, adapter.hasSelection())
        ViewExtensions.setOnClick(nextButton) {
            // A tap with nothing selected shakes the button instead of answering.
            if (adapter.hasSelection()) callback(SelectableAnswer(adapter.getSelectedValues())) else ViewExtensions.showInvalid(nextButton)
        }
    }
}

/** Options as buttons: a tap answers. The explanation link shows when the question has one. */
class SingleSelectQuestionView(context: Context) : QuestionView(context, R.layout.question_single_select) {
    fun bind(question: SingleSelectQuestion, answer: SingleSelectAnswer?, callback: (Response) -> Unit, onExplanation: () -> Unit) {
        setData(question)
        lateinit var adapter: SelectableRowAdapter
        // Forced to one choice shown as buttons. Any selection change answers at once with the
        // first selected value; a change that leaves nothing selected answers nothing.
        adapter = SelectableRowAdapter(true, 1, 1, SelectStyle.BUTTONS, ValueProvider {
            adapter.getSelectedValues().firstOrNull()?.let { callback(SingleSelectAnswer(it)) }
        })
        findViewById<RecyclerView>(R.id.selectableRecycler).apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
        }
        adapter.submitList(question.options.map { it.copy(it.value == answer?.value) })
        findViewById<View>(R.id.explanationLink).apply {
            // Hidden when the question has no explanation; the click listener is set either way.
            isVisible = question.explanation != null
            setOnClickListener { onExplanation() }
        }
    }
}

/** One bar a slider: it stops at each of the slider's options. */
class SliderQuestionView(context: Context) : QuestionView(context, R.layout.question_slider) {
    fun bind(question: SliderQuestion, answer: SliderAnswer?, callback: (Response) -> Unit) {
        setData(question)
        val list = findViewById<LinearLayout>(R.id.slidersList)
        // Only the sliders chosen by the question's last isShown call get a row; bars pairs each
        // slider with its SeekBar to build the answer.
        val bars = question.shownSliders.map { slider ->
            val row = LayoutInflater.from(context).inflate(R.layout.question_slider_row, list, false)
            row.findViewById<TextView>(R.id.sliderLabel).text = slider.sliderLabel
            val value = row.findViewById<TextView>(R.id.sliderValue)
            slider.fillTextColor?.let { value.setTextColor(it) }
            val bar = row.findViewById<SeekBar>(R.id.sliderBar)
            slider.fillBackgroundColor?.let { bar.progressTintList = ColorStateList.valueOf(it) }
            // Progress then runs from 0 to size-1, one step per option: with 3 options max is 2,
            // and progress 1 shows the second label.
            bar.max = slider.options.size - 1
            // Set before the first progress is assigned, so moving the bar, by the user or by
            // code, updates the value label.
            bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    value.text = slider.options[progress].label
                }
                override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
                override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
            })
            // Starts at the option that the earlier answer gave this slider's key. With no answer,
            // or an unknown value, indexOfFirst gives -1, which becomes 0, the first option.
            bar.progress = slider.options.indexOfFirst { it.value == answer?.values?.get(slider.key) }.coerceAtLeast(0)
            // Set directly too, because assigning a progress the bar already has (0 on a new bar)
            // fires no change.
            value.text = slider.options[bar.progress].label
            list.addView(row)
            slider to bar
        }
        ViewExtensions.setOnClick(nextButton) {
            // Answers every shown slider, by key, with the value of its bar's current option;
            // hidden sliders are left out.
            callback(SliderAnswer(bars.associate { (slider, bar) -> slider.key to slider.options[bar.progress].value }))
        }
    }
}

/**
 * A form: its fields must be filled when the form is required, and the fields with a validation
 * are checked by the server (through FormViewModel) before the answers go on. A server that cannot
 * be reached gives a retry dialog; a questionnaire it no longer takes ends the screen.
 */
class FormQuestionView(context: Context) : QuestionView(context, R.layout.question_form) {
    /**
     * Read by bind, so it must be set before bind is called, as AnswerDialog does.
     */
    var style = FormLayout.Style.QUESTION_VIEW

    fun bind(
        id: String,
        version: Int,
        question: Question,
        answer: Answer?,
        callback: (Response) -> Unit,
        dialogFactory: (DialogConfig, (CancellationDialog) -> Unit) -> CancellationDialog?,
        onFinish: () -> Unit,
    ) {
        // Throws ClassCastException for any question that is not a Form.
        val form = question as Form
        setData(form)
        // A new view model and repository for each bind, tied to this questionnaire's id and
        // version.
        val viewModel = FormViewModel(FormRepository(AppContainer.component.serverProvider.get(), id, version))
        val formLayout = findViewById<FormLayout>(R.id.formLayout)
        // The fields report their validity as the user types, which dims or restores Next.
        formLayout.bindFields(form, answer as? FormAnswers, style) { valid -> ViewExtensions.setEnabledState(nextButton, valid) }
        ViewExtensions.setEnabledState(nextButton, formLayout.validate())
        // Declared ahead, so the no-network dialog can run this same submit again on confirm.
        lateinit var submit: () -> Unit
        submit = submit@{
            if (!formLayout.validate()) {
                // Only the empty fields get the required message; this local check runs before any
                // server call.
                formLayout.applyErrors(formLayout.fields.filter { it.formEditText.text.isNullOrEmpty() }
                    .associate { it.formField.id to context.getString(R.string.form_field_required) })
                ViewExtensions.showInvalid(nextButton)
                return@submit
            }
            val answers = formLayout.getFormUserAnswers()
            // The server check is a suspend call, so it runs in a coroutine and the click returns
            // at once.
            AppScopes.scope.launch {
                // A PreconditionFailed response ends the screen through the dialog's confirm, and
                // it is tested ahead of the other ServiceResponse cases. Any other failed response
                // offers a retry of submit. A map holds the refusals by field id.
                when (val checked = viewModel.validate(form, answers)) {
                    is ServiceResponse.PreconditionFailed -> dialogFactory(DialogConfigs.InvalidQuestionnaire()) { it.onConfirm = onFinish }
                    is ServiceResponse<*> -> dialogFactory(DialogConfigs.NoNetwork()) { it.onConfirm = submit }
                    is Map<*, *> -> {
                        @Suppress("UNCHECKED_CAST")
                        formLayout.applyErrors(checked as Map<String, String>)
                        // An empty map means every checked field was accepted, and the answers go
                        // on; otherwise the refused fields show their messages and Next shakes.
                        if (checked.isEmpty()) callback(answers) else ViewExtensions.showInvalid(nextButton)
                    }
                }
            }
        }
        ViewExtensions.setOnClick(nextButton) { submit() }
    }

    override fun onShown() {
        super.onShown()
        // Focuses the first field once the screen has slid in; a form without fields is left as it
        // is.
        findViewById<FormLayout>(R.id.formLayout).fields.firstOrNull()?.formEditText?.requestFocus()
    }
}

/** Checks a form's answers with the server, field by field. */
class FormViewModel(val formRepository: FormRepository) {
    /** The refusals by field id (none: the answers are taken), or the response of a failed call. */
    suspend fun validate(form: Form, answers: FormAnswers): Any {
        // The payload maps each field id to its answered value, with labels dropped; every check
        // gets the whole payload.
        val payload = org.json.JSONObject(answers.answers.mapValues { it.value.value })
        val refusals = LinkedHashMap<String, String>()
        // Fields are checked one after another, in map order, with their position. For example,
        // with fields a, b and c where only b has a validation, one call is made, for b at index
        // 1.
        form.fields.values.forEachIndexed { index, field ->
            if (field.validation == null) return@forEachIndexed
            // The first response that is not a success stops the loop and is returned as it is, so
            // the later fields go unchecked.
            when (val response = RemoteFieldValidation(this, field.id, index, payload, field)()) {
                is ServiceResponse.SuccessResponse<*> -> (response.data as io.healthy.urine.core.RemoteFormValidationResponse).let {
                    // A refusal without a message is kept as an empty string, so the field still
                    // counts as refused.
                    if (!it.valid) refusals[field.id] = it.message ?: ""
                }
                else -> return response!!
            }
        }
        return refusals
    }
}

/** The server's remote validation of one questionnaire's answers. */
class FormRepository(private val server: Server, private val questionnaireId: String, private val version: Int) {
    /**
     * Sends only this field's value from the payload, which is empty when the payload lacks the
     * id, as optString gives. The validation params are parsed back to JSON, or sent as null when
     * there are none.
     */
    suspend fun validate(fieldName: String, fieldIndex: Int, payload: org.json.JSONObject, validation: String?): Any? =
        server.answerRemoteValidation(RemoteValidationRequest(questionnaireId, version, payload.optString(fieldName), validation?.let { org.json.JSONObject(it) }))
}

/**
 * A form question asked in a sheet over the current screen; the answer goes to answerCallback.
 */
class AnswerDialog : DialogFragment() {
    var answerCallback: ((Answer) -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The question, answer, questionnaire id and version come from the arguments under these
        // keys; a missing id throws.
        val args = requireArguments()
        return FormQuestionView(requireContext()).apply {
            // Set before bind, which reads the style.
            style = FormLayout.Style.BOTTOM_DIALOG
            bind(
                args.getString("ARGS_QUESTIONNAIRE_ID")!!,
                args.getInt("ARGS_QUESTIONNAIRE_VERSION"),
                args.getSerializable("ARGS_QUESTION") as Question,
                args.getSerializable("ARGS_ANSWER") as Answer?,
                { answer ->
                    answerCallback?.invoke(answer as Answer)
                    dismiss()
                },
                { config, configure ->
                    CancellationDialog(requireActivity(), config, AppContainer.component.analytics).also {
                        // Configured before show, so the dialog's onConfirm is in place when it
                        // appears.
                        configure(it)
                        it.show(parentFragmentManager, "")
                    }
                },
                { dismiss() },
            )
        }
    }
}

/** Eases out: the screens slide fast, then settle. */
class SlideInterpolator : TimeInterpolator {
    /**
     * f(x) = 1 - (1 - x)²: 0 gives 0, 0.5 gives 0.75 and 1 gives 1, so three quarters of the move
     * is done at half the time.
     */
    override fun getInterpolation(input: Float) = 1f - (1f - input) * (1f - input)
}

/** The system Back does what the questionnaire's top bar back does. */
class BackCallback(private val fragment: QuestionnaireFragment) : OnBackPressedCallback(true) {
    /**
     * Enabled from construction; while enabled it takes every Back press, so with no onBack set,
     * Back does nothing.
     */
    override fun handleOnBackPressed() {
        fragment.questionsTopBar.onBack?.invoke()
    }
}

/** Fills the explanation sheet with the question's explanation. */
class ExplanationModifications(private val explanation: Explanation) : (View) -> Unit {
    override fun invoke(view: View) {
        view.findViewById<TextView>(R.id.explanationTitle).text = explanation.title
        view.findViewById<TextView>(R.id.explanationText).text = explanation.text
    }
}

/** The explanation sheet's leave button: closes the sheet. */
class ExplanationListener(private val sheet: ActionBottomSheet, private val label: String) : (View) -> Unit {
    override fun invoke(view: View) {
        AppLog.info("$label left")
        sheet.dismiss()
    }
}

/** The explanation sheet's continue button: closes the sheet. */
class ExplanationCancelListener(private val sheet: ActionBottomSheet, private val label: String) : (View) -> Unit {
    override fun invoke(view: View) {
        AppLog.info("$label closed")
        sheet.dismiss()
    }
}

/** Picks the date of a date question. */
class DateSetListener(private val dialog: DateInputDialog) : DatePickerDialog.OnDateSetListener {
    override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) = DateInputDialog.onDateSet(dialog, view, year, month, dayOfMonth)
}

/** Opens the date picker of a date question. */
class DateClickListener(
    private val dialog: DateInputDialog,
    private val listener: DatePickerDialog.OnDateSetListener,
    private val question: DateQuestion,
) : View.OnClickListener {
    override fun onClick(view: View) = DateInputDialog.onDateInputClick(dialog, listener, question, view)
}

/**
 * Looks of the question screens' buttons: a button not yet valid is dimmed but still takes taps, so
 * a tap on it can show why (showInvalid).
 */
object ViewExtensions {
    @JvmStatic
    fun setEnabledState(view: View, enabled: Boolean) {
        // Half alpha stands for disabled; isEnabled is left alone, so taps still arrive.
        view.alpha = if (enabled) 1f else 0.5f
    }

    /** Shakes the view. */
    @JvmStatic
    fun showInvalid(view: View) {
        // Moves the view 16 px right, 16 px left, 8 px right and back into place over 300 ms; the
        // offsets are in pixels, not dp.
        ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0f, 16f, -16f, 8f, 0f).setDuration(300L).start()
    }

    /** A click listener that takes one tap per debounce time. */
    @JvmStatic
    @JvmOverloads
    fun setOnClick(view: View, debounceMillis: Long = 500L, action: () -> Unit) {
        // Each call keeps its own last-tap time, so setting a new listener starts over.
        var last = 0L
        view.setOnClickListener {
            // Time since boot, which changes to the wall clock do not affect.
            val now = android.os.SystemClock.elapsedRealtime()
            // 0 means no tap yet, so the first tap always runs. For example, with 500 ms, taps at
            // 1000, 1300 and 1600 ms run the first and the third, since 300 < 500 and 600 >= 500.
            // Dropped taps do not move last.
            if (last == 0L || now - last >= debounceMillis) {
                last = now
                action()
            }
        }
    }
}
