/*
 * Hosts a questionnaire by building one view per question type and binding each to its question,
 * any previous answer and a response callback. The question view model is attached as this
 * fragment's listener and drives the display methods. Screens are shown in two stacked frames: the
 * outgoing screen moves to the alternate frame and slides out while the new one slides in, and the
 * alternate frame is emptied when the slide-in ends. Dependencies come from AppContainer in
 * onCreate before super.onCreate. The views are bound in onViewCreated, and metaDataProvider must
 * be set before form questions or answer dialogs appear.
 */
package io.healthy.dip.questionnaire

import android.animation.ObjectAnimator
import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity

import io.healthy.dip.R

import io.healthy.dip.questionnaire.base.TopBar

import java.util.Calendar

import unnamed.ActionBottomSheet
import unnamed.Answer
import unnamed.AnalyticsEvent
import unnamed.AppContainer
import unnamed.AnswerDialog
import unnamed.BackCallback
import unnamed.BaseAlertFragment
import unnamed.BulletsAnswer
import unnamed.BulletsQuestion
import unnamed.BulletsQuestionView
import unnamed.CancellationDialog
import unnamed.DateInputDialog
import unnamed.DatePickerAnswer
import unnamed.DatePickerQuestion
import unnamed.ExplanationListener
import unnamed.ExplanationCancelListener
import unnamed.ExplanationModifications
import unnamed.FormQuestionView
import unnamed.Question
import unnamed.QuestionScreen
import unnamed.QuestionnaireResult
import unnamed.QuestionnaireVM
import unnamed.Response
import unnamed.SelectableAnswer
import unnamed.SelectableQuestion
import unnamed.SelectableQuestionView
import unnamed.SingleSelectAnswer
import unnamed.SingleSelectQuestion
import unnamed.SingleSelectQuestionView
import unnamed.SliderAnswer
import unnamed.SliderQuestion
import unnamed.SliderQuestionView
import unnamed.SlideInterpolator

class QuestionnaireFragment : BaseAlertFragment(), QuestionnaireVM.Listener {

    /**
     * Created in onCreate, so it can't be touched before that.
     */
    lateinit var questionnaireVM: QuestionnaireVM
    /**
     * These three are bound in onViewCreated, and reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var questionsTopBar: TopBar
    lateinit var questionnaireFrame: FrameLayout
    lateinit var questionnaireFrameAlt: FrameLayout
    /**
     * Supplies the questionnaire id and version for form views and answer dialogs; if it is null,
     * both throw IllegalStateException.
     */
    var metaDataProvider: (() -> QuestionnaireRepository)? = null
    /**
     * Read once in onViewCreated to set the view model's result.
     */
    var questionnaireProvider: (() -> QuestionnaireResult)? = null

    /**
     * Invoked by the top bar's back button unless the view model reports the last screen.
     */
    var onBackCallback: (() -> Unit)? = null

    /**
     * The view starts one width away and moves to 0 over 300 ms; with left true and width 1080 it
     * goes from 1080 to 0 and enters from the right. A width of 0 before layout gives no visible
     * movement, and onEnd runs through AnimationEndListener.
     */
    fun animateSlideIn(
        view: View,
        left: Boolean, onEnd: (() -> Unit)?
    ) {
        val sign = if (left) 1 else -1
        val animator = ObjectAnimator.ofFloat(
            view,
            View.TRANSLATION_X,
            sign * view.width.toFloat(),
            0f
        )
        animator.interpolator = SlideInterpolator()
        animator.addListener(AnimationEndListener(onEnd))
        animator.duration = 300L
        animator.start()
    }

    /**
     * The view moves from 0 to one width away, with left true giving 0 to -1080. Nothing resets it
     * afterwards, but each slide-out starts explicitly at 0 and so works when the alternate frame
     * is used again.
     */
    fun animateSlideOut(
        view: View,
        left: Boolean
    ) {
        val sign = if (left) -1 else 1
        val animator = ObjectAnimator.ofFloat(
            view,
            View.TRANSLATION_X,
            0f,
            sign * view.width.toFloat()
        )
        animator.interpolator = SlideInterpolator()
        animator.duration = 300L
        animator.start()
    }

    /**
     * Holds the dialog made by the latest date callback and is replaced on each call.
     */
    var datePickerDialog: DatePickerDialog? = null

    override fun createBulletsView(
        bulletsQuestion: BulletsQuestion,
        bulletsAnswer: BulletsAnswer?,
        callback: (Response) -> Unit
    ): BulletsQuestionView {
        // Each call builds a fresh view; requireContext throws if the fragment is detached.
        val view = BulletsQuestionView(requireContext())
        view.bind(bulletsQuestion, bulletsAnswer, callback)
        return view
    }

    override fun createSelectableView(
        selectableQuestion: SelectableQuestion,
        selectableAnswer: SelectableAnswer?,
        callback: (Response) -> Unit
    ): SelectableQuestionView {
        val view = SelectableQuestionView(requireContext())
        view.bind(selectableQuestion, selectableAnswer, callback)
        return view
    }

    override fun createFormView(
        formQuestion: Question,
        answer: Answer?,
        callback: (Response) -> Unit
    ): FormQuestionView {
        val view = FormQuestionView(requireContext())
        // Resolved before bind, so a missing provider fails before the view is set up.
        val metaData = this.metaDataProvider?.invoke() ?: throw IllegalStateException("Questionnaire meta data callback is null")
        view.bind(
            metaData.id,
            metaData.version,
            formQuestion, answer, callback,
            { config, configure ->
                // Builds the alert dialog, lets the caller configure it and shows it
                activity?.let {
                    val dialog = CancellationDialog(it, config, analytics)
                    configure(dialog)
                    dialog.show(it.supportFragmentManager, "")
                    // The shown dialog is the lambda's result, and with no activity the let block
                    // is skipped and null is returned.
                    dialog
                }
            },
            {
                // Ends the host activity, and does nothing when the fragment is detached.
                activity?.finish()
            })
        return view
    }

    override fun createSingleSelectView(
        singleSelectQuestion: SingleSelectQuestion,
        singleSelectAnswer: SingleSelectAnswer?,
        callback: (Response) -> Unit
    ): SingleSelectQuestionView {
        val view = SingleSelectQuestionView(requireContext())
        // The trailing lambda handles explanation clicks; the event is logged even when the
        // question has no explanation, and in that case nothing else happens.
        view.bind(singleSelectQuestion, singleSelectAnswer, callback) {
            analytics.sendEvent(AnalyticsEvent.QUESTION_EXPLANATION_CLICKED)
            singleSelectQuestion.explanation?.let { explanation ->
                activity?.let {
                    val sheet = ActionBottomSheet.show(
                        it, R.layout.bottom_sheet_question_explanation, AnalyticsEvent.QUESTION_EXPLANATION_POP_UP_TIME, true
                    )
                    // Both buttons close the sheet through explanation listeners that carry the
                    // same label.
                    sheet.clickListeners[R.id.leave] =
                        ExplanationListener(sheet, "Question Explanation")
                    sheet.clickListeners[R.id.continueButton] =
                        ExplanationCancelListener(sheet, "Question Explanation")
                    sheet.viewInitializer = ExplanationModifications(explanation)
                }
            }
        }
        return view
    }

    override fun createDatePickerView(
        datePickerQuestion: DatePickerQuestion,
        datePickerAnswer: DatePickerAnswer?,
        callback: (Response) -> Unit
    ): DateInputDialog {
        val view = DateInputDialog(requireContext())
        view.bind(datePickerQuestion, datePickerAnswer, callback)
        // Each request builds a new dialog that opens on dateCalendar's date; Calendar.MONTH is
        // zero-based like the dialog's month argument, so March is passed as 2.
        view.setOnDateCallback { dateListener, dateCalendar, minDate, maxDate ->
            datePickerDialog = DatePickerDialog(
                requireContext(),
                dateListener,
                dateCalendar.get(Calendar.YEAR),
                dateCalendar.get(Calendar.MONTH),
                dateCalendar.get(Calendar.DAY_OF_MONTH)
            )
            // The bounds are applied only when present, as epoch milliseconds taken from their
            // time property.
            maxDate?.let {
                datePickerDialog?.datePicker?.maxDate = it.time
            }
            minDate?.let {
                datePickerDialog?.datePicker?.minDate = it.time
            }
            datePickerDialog?.show()
        }
        return view
    }

    override fun createSliderView(
        sliderQuestion: SliderQuestion,
        sliderAnswer: SliderAnswer?,
        callback: (Response) -> Unit
    ): SliderQuestionView {
        val view = SliderQuestionView(requireContext())
        view.bind(sliderQuestion, sliderAnswer, callback)
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Analytics, the alert manager and the store are assigned and the component is initialised
        // before the analytics provider feeds the view model and before super.onCreate runs.
        val component = AppContainer.component
        this.analytics = component.analytics
        this.alertManager = component.alertManager()
        this.jsonFileStore = component.serializerProvider.get()
        component.initialize()
        questionnaireVM = QuestionnaireVM(component.analyticsProvider.get())
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_questionnaire, container, false)
    }

    override fun onStart() {
        // Attaches only when no listener is set, since onViewCreated already attached on first
        // creation; after onStop detaches, the next onStart attaches again.
        if (questionnaireVM.listener == null) questionnaireVM.attach(this)
        super.onStart()
    }

    override fun onStop() {
        questionnaireVM.attach(null)
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        questionsTopBar = view.findViewById(R.id.questionsTopBar)
        questionnaireFrame = view.findViewById(R.id.questionnaireFrame)
        questionnaireFrameAlt = view.findViewById(R.id.questionnaireFrameAlt)
        // Attached before the result is set so that showQuestion below reaches this fragment.
        questionnaireVM.attach(this)
        // With no provider the result is null, and no question or progress is shown.
        questionnaireVM.result = questionnaireProvider?.invoke()
        // progress() is evaluated twice: first to show the current question and its answer, then
        // to set the top bar's maximum.
        questionnaireVM.result?.progress()?.let { questionnaireVM.showQuestion(it.question, it.answer, true) }
        questionnaireVM.result?.progress()?.apply {
            questionsTopBar.setMaxProgress(max)
        }
        // Back on the top bar is ignored on the last screen.
        questionsTopBar.onBack = {
            if(!questionnaireVM.isLastScreen()) {
                onBackCallback?.invoke()
            }
        }
        // System back goes through BackCallback tied to the view lifecycle, so it is removed when
        // the view is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            BackCallback(this)
        )
    }

    /**
     * Expects questionnaireFrame to hold the current screen. That screen is detached before it is
     * added to the alternate frame because a view can have only one parent; going back, the old
     * screen leaves to the right and the new one enters from the left.
     */
    override fun showPreviousScreen(screen: View) {
        val oldScreen = questionnaireFrame.getChildAt(0)
        questionnaireFrame.removeAllViews()
        questionnaireFrameAlt.addView(oldScreen)
        questionnaireFrame.addView(screen)
        animateSlideOut(questionnaireFrameAlt, false)
        animateSlideIn(questionnaireFrame, false) {
            questionnaireFrameAlt.removeAllViews()
            (screen as? QuestionScreen)?.onShown()
        }
    }

    override fun showNextScreen(screen: View) {
        val oldScreen = questionnaireFrame.getChildAt(0)
        // The first screen is added without animation and notified at once.
        if (oldScreen == null) {
            questionnaireFrame.addView(screen)
            (screen as QuestionScreen).onShown()
        } else {
            questionnaireFrame.removeAllViews()
            questionnaireFrameAlt.addView(oldScreen)
            questionnaireFrame.addView(screen)
            // Going forward, the old screen leaves to the left and the new one enters from the
            // right.
            animateSlideOut(questionnaireFrameAlt, true)
            animateSlideIn(questionnaireFrame, true) {
                questionnaireFrameAlt.removeAllViews()
                (screen as? QuestionScreen)?.onShown()
            }
        }
    }

    /**
     * The question, answer, id and version travel in the dialog's arguments. The callback is a
     * field set on the instance after show, so it is not part of the Bundle.
     */
    override fun showQuestionDialog(
        question: Question,
        answer: Answer?,
        callback: (Response) -> Unit
    ) {
        val metaData = this.metaDataProvider?.invoke() ?: throw IllegalStateException("Questionnaire meta data callback is null")
        // A host that is not an AppCompatActivity makes this cast throw ClassCastException.
        val hostActivity = requireActivity() as AppCompatActivity
        val dialogFragment = AnswerDialog().apply {
            arguments = Bundle().apply {
                putSerializable("ARGS_QUESTION", question)
                putSerializable("ARGS_ANSWER", answer)
                putString("ARGS_QUESTIONNAIRE_ID", metaData.id)
                putInt("ARGS_QUESTIONNAIRE_VERSION", metaData.version)
            }
        }
        dialogFragment.show(hostActivity.supportFragmentManager, null)
        dialogFragment.answerCallback = AnswerTextCallback(callback)
    }

    override fun updateProgress(progress: Int) {
        // Progress is shown against the maximum set in onViewCreated.
        questionsTopBar.setProgress(progress)
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }
}
