/*
 * Test helpers shared by the questionnaire, PCP and symptoms tests. startFlow builds the app's
 * component and brings a signed-in patient to a questionnaire, and the Activity extensions find,
 * tap and fill views by their visible text. shownViews underlies the others: it collects every
 * view shown in the activity window and in showing dialogs, so shows, tap and fill only see what a
 * user could see. waitFor advances the Robolectric main looper in steps while real time passes.
 * tap and pickDate idle the looper after clicking so that posted work has run before the next
 * step.
 */
package io.healthy.dip.questionnaire

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import backend.Backend
import io.healthy.dip.R
import io.healthy.dip.authentication.signIn
import io.healthy.urine.model.PreScanFlowState.InitializationFlowState
import io.healthy.urine.model.reducers.Actions
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import unnamed.AppComponent
import unnamed.AppContainer
import unnamed.AppContextHolder
import unnamed.AppModule
import unnamed.CurrentOrder

/**
 * The app as it stands when a questionnaire screen opens: a patient signed in and the flow
 * initialized against the backend stand-in, which keeps the questionnaires in the questionnaire
 * store (the eligibility and symptoms ones for an order in ELIGIBILITY once the next flow is
 * performed, else the PCP one).
 */
fun startFlow(backend: Backend, eligibility: Boolean): AppComponent {
    val app = RuntimeEnvironment.getApplication()
    // Both globals are set before anything else is built, so code reaching them statically gets
    // this application and component.
    AppContextHolder.globalContext = app
    val component = AppComponent(AppModule(app), null).also { AppContainer.component = it }
    // runBlocking runs the suspending sign-in and initialization calls in order and returns only
    // once they are done, so the component is ready when startFlow returns.
    runBlocking {
        component.userRepository.signIn(backend, "+447700900123")
        // The order status is set before the first initializeFlow, so initialization runs against
        // ELIGIBILITY.
        if (eligibility) component.orderManagerProvider.get().currentOrder = CurrentOrder(null, status = CurrentOrder.ExamStatus.ELIGIBILITY)
        component.flowInitializationManager.initializeFlow()
        if (eligibility) {
            // The second initializeFlow call runs after this state has been dispatched, so it sees
            // NEXT_FLOW_PERFORMED.
            component.modelProvider.get().dispatchAndSave(Actions.UpdateInitializationFlowState(InitializationFlowState.NEXT_FLOW_PERFORMED))
            component.flowInitializationManager.initializeFlow()
        }
    }
    return component
}

/** Lets app time pass until the condition holds; server calls answer on their own threads. */
fun waitFor(what: () -> String, condition: () -> Boolean) {
    // At most 300 rounds, each giving 100 ms of looper time and 20 ms of real sleep, which is 30
    // seconds of app time and at least 6 seconds of real time before failing. The sleep lets other
    // threads deliver their answers.
    repeat(300) {
        if (condition()) return
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        Thread.sleep(20)
    }
    // what is a lambda, so its message, which may walk the views, is built only on failure.
    fail("Waited in vain for ${what()}")
}

/** The visible views of the screen and of the dialogs over it. */
fun Activity.shownViews(): List<View> {
    val views = mutableListOf<View>()
    fun walk(view: View) {
        // isShown also checks the ancestors, and returning here skips the whole hidden subtree.
        if (!view.isShown) return
        views += view
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
    }
    walk(window.decorView)
    // Dialog windows are separate from the activity's decor view, so each showing dialog is walked
    // after the activity, which puts dialog views last in the list.
    ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { walk(it.window!!.decorView) }
    return views
}

/** A view showing this text, or this hint while it is empty. */
private fun View.says(text: String) = this is TextView && (this.text.toString() == text || this.text.isEmpty() && hint?.toString() == text)

fun Activity.shows(text: String) = shownViews().any { it.says(text) }

/** The view itself or the nearest one around it that takes clicks. */
private fun View.clickTarget(): View? = if (hasOnClickListeners()) this else (parent as? View)?.clickTarget()

/** Waits for a visible view with this text that takes a tap, and taps it. */
fun Activity.tap(text: String) {
    // lastOrNull takes the last match, which is a dialog's view when a dialog over the screen
    // shows the same text. A text view with no listener of its own is tapped through its nearest
    // clickable ancestor.
    fun target() = shownViews().lastOrNull { it.says(text) && it.clickTarget() != null }?.clickTarget()
    // On failure, the message lists every text currently shown.
    waitFor({ "\"$text\" among ${shownViews().filterIsInstance<TextView>().map { it.text }}" }) { target() != null }
    // The target is looked up again instead of kept from the wait, so the click goes to the view
    // present now.
    target()!!.performClick()
    // 600 ms of looper time lets the work posted by the click run before the next step.
    ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
}

/** Fills the form fields shown, in order. */
fun Activity.fill(vararg values: String) {
    // Fields are matched by the shared formEditText id in view-tree order, so values[i] goes to
    // the i-th shown field. Passing more values than fields throws an index error.
    val fields = shownViews().filter { it.id == R.id.formEditText }
    values.forEachIndexed { i, value -> (fields[i] as EditText).setText(value) }
}

/** Picks a date in the date picker that is open. */
fun pickDate(year: Int, month: Int, day: Int) {
    (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
        // updateDate sets the picker, and the positive button delivers the date to the dialog's
        // listener, as a user's OK would.
        updateDate(year, month, day)
        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }
    ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
}
