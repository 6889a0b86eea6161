/*
 * Runs a questionnaire. QuestionnaireSession walks the parsed questions, passes over those not
 * shown for the answers so far, and records answers by question key. QuestionnaireVM asks its
 * Listener to build a screen for each question and feeds each answer back to the session. An
 * answer counts only while its question is still the session's current one; the next question's
 * screen is then built and slid in. When the session ends, its own listener is told, and the VM
 * shows nothing more.
 */
package unnamed

import android.view.View
import io.healthy.urine.core.NetworkService.ServiceResponse
import kotlinx.serialization.json.JsonArray
import org.json.JSONArray
import org.json.JSONObject

/**
 * One run through a questionnaire: the question shown and the answers so far. A
 * question whose isShown is false for the answers so far is passed over.
 */
class QuestionnaireSession(questions: JsonArray, val id: String, val version: Int) {
    /** Told when the last question is answered or an answer stops the questionnaire. */
    interface Listener {
        fun onQuestionnaireFinished(session: QuestionnaireSession)
    }

    /** Where a session stands: the question, its earlier answer, and the step of max. */
    class Progress(val question: Question, val answer: Answer?, val max: Int, val step: Int)

    var listener: Listener? = null
    /**
     * The kotlinx JsonArray is turned into text and parsed again as org.json, which QuestionJson
     * reads; an unknown question type throws here.
     */
    val questions: List<Question> = QuestionJson.parseQuestions(JSONArray(questions.toString()))
    /**
     * Keyed by question key, so answering again replaces the earlier answer.
     */
    val answers = LinkedHashMap<String, Answer>()
    /**
     * Indices of the questions shown, in order; the last one is the current question.
     */
    private val shown = ArrayList<Int>()
    var finished = false
        private set

    /** Whether an answer ended the questionnaire before its last question. */
    var stopped = false
        private set

    init {
        // Shows the first question that is shown for no answers; when there is none, shown stays
        // empty and progress is null.
        next(-1)?.let { shown += it }
    }

    /** Whether the question shown is the questionnaire's last, or the questionnaire has ended. */
    val isLast get() = finished || shown.lastOrNull() == questions.lastIndex

    /**
     * Step is the index plus one, not a count of the questions shown: with 5 questions and index 1
     * passed over, the third question gives step 3 of max 5.
     */
    fun progress(): Progress? = shown.lastOrNull()?.takeUnless { finished }?.let {
        Progress(questions[it], answers[questions[it].key], questions.size, it + 1)
    }

    /** Takes the answer to the current question and moves on: the next progress, or null at the end. */
    fun answer(question: Question, answer: Answer): Progress? {
        // Stored before the next question is looked for, since isShown of later questions reads
        // this answer.
        answers[question.key] = answer
        // Needs at least one shown question, because last() throws on an empty list.
        val next = if (question.stops(answer)) null else next(shown.last())
        if (next == null) {
            stopped = question.stops(answer)
            finished = true
            listener?.onQuestionnaireFinished(this)
            return null
        }
        shown += next
        return progress()
    }

    /** The answers of the questions asked, by key, as the server takes them. */
    fun answersJson() = JSONObject().apply { shown.map { questions[it].key }.forEach { key -> answers[key]?.let { put(key, it.toJson()) } } }

    /**
     * The first question after the given index whose isShown holds for the current answers, or
     * null at the end; for a slider, this call also sets its shownSliders.
     */
    private fun next(after: Int) = (after + 1 until questions.size).firstOrNull { questions[it].isShown(answers) }
}

/**
 * A questionnaire fetched (and stored), or ready to be answered through its session; or why it is
 * not there.
 */
sealed class QuestionnaireResult {
    class Success(val session: QuestionnaireSession? = null) : QuestionnaireResult()

    class Error(val error: ServiceResponse<*>) : QuestionnaireResult()

    /**
     * Null for an error, for a success without a session, and for an ended session.
     */
    fun progress() = (this as? Success)?.session?.progress()
}

object ErrorClassifier {
    /** A request that timed out may go through at once; other failures stay until something changes. */
    fun isRecoverable(error: ServiceResponse<*>) = error is ServiceResponse.Timeout
}

/**
 * Shows the questions of the result's session one screen at a time: the listener builds each
 * screen for the question's type, and an answer moves the session and the screens on.
 */
class QuestionnaireVM(val analytics: Analytics) {
    var listener: Listener? = null
        private set
    var result: QuestionnaireResult? = null
    private val session get() = (result as? QuestionnaireResult.Success)?.session

    fun attach(listener: Listener?) {
        this.listener = listener
    }

    fun showQuestion(question: Question, answer: Answer?, forward: Boolean) {
        val listener = listener ?: return
        // Screens hand back a Response, which is cast to Answer here.
        val callback: (Response) -> Unit = { response -> onResponse(question, response as Answer) }
        // Form questions with dialog set go to showQuestionDialog and return here, with no slide
        // and no progress update; an unhandled question type throws.
        val screen: View = when (question) {
            is BulletsQuestion -> listener.createBulletsView(question, answer as? BulletsAnswer, callback)
            is SelectableQuestion -> listener.createSelectableView(question, answer as? SelectableAnswer, callback)
            is SingleSelectQuestion -> listener.createSingleSelectView(question, answer as? SingleSelectAnswer, callback)
            is DateQuestion -> listener.createDatePickerView(question, answer as? DateAnswer, callback)
            is SliderQuestion -> listener.createSliderView(question, answer as? SliderAnswer, callback)
            is Form -> if (question.dialog) return listener.showQuestionDialog(question, answer, callback) else listener.createFormView(question, answer, callback)
            else -> throw IllegalArgumentException("No screen for ${question.javaClass.simpleName}")
        }
        if (forward) listener.showNextScreen(screen) else listener.showPreviousScreen(screen)
        // Progress shows the session's current step.
        session?.progress()?.let { listener.updateProgress(it.step) }
    }

    /** Whether the screen shown is the questionnaire's last (see [QuestionnaireSession.isLast]). */
    fun isLastScreen() = session?.isLast ?: false

    private fun onResponse(question: Question, answer: Answer) {
        val session = session ?: return
        // Drops an answer from a screen whose question is no longer current, such as a second tap
        // after the session has moved on.
        if (session.progress()?.question !== question) return
        // At the end, answer returns null, so nothing more is shown; the session's listener learns
        // of the end.
        session.answer(question, answer)?.let { showQuestion(it.question, it.answer, true) }
    }

    interface Listener {
        fun createBulletsView(bulletsQuestion: BulletsQuestion, bulletsAnswer: BulletsAnswer?, callback: (Response) -> Unit): BulletsQuestionView
        fun createSelectableView(selectableQuestion: SelectableQuestion, selectableAnswer: SelectableAnswer?, callback: (Response) -> Unit): SelectableQuestionView
        fun createFormView(formQuestion: Question, answer: Answer?, callback: (Response) -> Unit): FormQuestionView
        fun createSingleSelectView(singleSelectQuestion: SingleSelectQuestion, singleSelectAnswer: SingleSelectAnswer?, callback: (Response) -> Unit): SingleSelectQuestionView
        fun createDatePickerView(datePickerQuestion: DatePickerQuestion, datePickerAnswer: DatePickerAnswer?, callback: (Response) -> Unit): DateInputDialog
        fun createSliderView(sliderQuestion: SliderQuestion, sliderAnswer: SliderAnswer?, callback: (Response) -> Unit): SliderQuestionView
        fun showPreviousScreen(screen: View)
        fun showNextScreen(screen: View)
        fun showQuestionDialog(question: Question, answer: Answer?, callback: (Response) -> Unit)
        fun updateProgress(progress: Int)
    }
}
