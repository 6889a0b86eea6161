/*
 * Keeps a stack of activity controllers whose last entry is the screen being shown. launch pushes
 * a new one after pausing and stopping the one below, which it records in stopped. settle advances
 * the main looper in 100 ms steps, turns each start request it sees into a launch or a granted
 * permission, and pops finished screens, delivering results through waitingForResult. The step
 * loop in start finds views with find and findField, which search window by window from the top,
 * so a match in a dialog wins over one on the screen beneath. print lists fragments and visible
 * views, then composes the image with draw.
 */
package io.healthy.dip

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.SystemClock
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.webkit.WebView
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import backend.BackendRule
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The start command (README): runs the app in Robolectric as a user would start it. It launches
 * the manifest's launcher activity, lets time pass on the main looper, follows every activity that
 * is started (the screen below is paused and stopped until the new one finishes), applies the steps
 * given in -Dsteps (tap:<id or text>, type:<field>=<text>, menu:<item id>, back, wait:<ms>,
 * away:<ms>), then prints the resumed screen with every window it shows (dialogs and sheets, the
 * top one first) and saves it as target/screen.png. Steps act on the top window first, as a user
 * would. The app talks to the backend stand-in, started on 127.0.0.1.
 *
 * The app's clock (System.currentTimeMillis) is the host's: the app's packages are instrumented so
 * that it reads the main looper's clock, which starts at the real time and moves as time passes.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = ["io.healthy", "unnamed"])
class StartApp {
    /** The backend stand-in (stubs/backend/backend) the app talks to. */
    @get:Rule
    val backend = BackendRule()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Oldest screen first. current() reads the last entry and throws if every screen has finished.
     */
    private val controllers = mutableListOf<ActivityController<out Activity>>()

    /** The screens that another one covers: paused and stopped until they are shown again. */
    private val stopped = mutableSetOf<ActivityController<out Activity>>()

    /** Each activity started for a result: the activity that waits for it, and the request. */
    private val waitingForResult = mutableMapOf<Activity, Pair<Activity, Intent>>()

    @Test
    fun start() {
        // component is null when the package has no launcher intent. fail throws, so the return
        // never completes.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)?.component
            ?: return fail("The manifest declares no launcher activity yet: the start spine (application, SplashActivity, OpeningActivity) is still on build/exclude.txt.")
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli())
        launch(Intent().setComponent(launcher))
        // 3000 ms lets the first screen, and any screens it starts, settle before the steps run.
        settle(3000)
        // Steps are separated by |, and blank pieces, such as one after a trailing |, are dropped.
        // With the property unset there are no steps, and only the first screen is printed.
        System.getProperty("steps").orEmpty().split('|').filter { it.isNotBlank() }.forEach { step ->
            println("> $step")
            // Read once per step before the step runs, so a screen that the step starts is acted
            // on by the next step.
            val activity = current()
            when {
                // windows puts the last-added window first. When that window is the screen itself,
                // back calls onBackPressed; a dialog or sheet above it instead gets a down and an
                // up KEYCODE_BACK event, as a key press would deliver.
                step == "back" -> windows(activity).first().let { top ->
                    if (top === activity.window.decorView) activity.onBackPressed()
                    else for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) top.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK))
                }
                // Nothing happens here; the wait's length goes to settle below.
                step.startsWith("wait:") -> Unit
                step.startsWith("away:") -> controllers.last().let { shown ->
                    // The user switches to another app and comes back after that much time.
                    shown.pause().stop()
                    // Time passes while the screen is paused and stopped. A screen that finished
                    // meanwhile is not restarted.
                    ShadowLooper.idleMainLooper(step.removePrefix("away:").toLong(), java.util.concurrent.TimeUnit.MILLISECONDS)
                    if (!shown.get().isFinishing) shown.restart().resume()
                }
                // Walks up from the view found through its parents to the first clickable one, so
                // a text inside a clickable row taps the row. If nothing up the chain is
                // clickable, the found view itself gets performClick.
                step.startsWith("tap:") -> find(activity, step.removePrefix("tap:")).let { found ->
                    // A touch reaches the nearest view around the one under the finger that takes a click.
                    val view = generateSequence(found) { it.parent as? View }.firstOrNull { it.isClickable } ?: found
                    // A disabled view takes no tap, as on a phone.
                    if (view.isEnabled) view.performClick() else println("${idName(view) ?: step.removePrefix("tap:")} is disabled: not tapped")
                }
                // The item id name is resolved in the app's own package.
                step.startsWith("menu:") ->
                    shadowOf(activity).clickMenuItem(app.resources.getIdentifier(step.removePrefix("menu:"), "id", app.packageName))
                // limit = 2 keeps any later '=' in the text, so type:note=a=b types a=b into note.
                // A step without '=' throws at the destructuring. For a date picker the month
                // drops by one because DatePicker counts months from 0, so March becomes 2.
                step.startsWith("type:") -> step.removePrefix("type:").split('=', limit = 2).let { (field, text) ->
                    when (val view = findField(activity, field)) {
                        // A date picker takes the date as the user would scroll to it: yyyy-mm-dd.
                        is DatePicker -> LocalDate.parse(text).let { view.updateDate(it.year, it.monthValue - 1, it.dayOfMonth) }
                        else -> (view as EditText).setText(text)
                    }
                }
                else -> fail("Unknown step $step")
            }
            // Every step is followed by 1500 ms of app time, or the wait's own length for
            // wait:<ms>.
            settle(if (step.startsWith("wait:")) step.removePrefix("wait:").toLong() else 1500)
        }
        print(current())
    }

    /**
     * A screen that is already finishing is neither paused nor stopped again and is not added to
     * stopped; settle drops it later. setup runs the new activity through create, start,
     * post-create, resume and visible.
     */
    private fun launch(intent: Intent) {
        // The shown screen gives way to the new one.
        controllers.lastOrNull()?.takeUnless { it.get().isFinishing }?.let { stopped += it.pause().stop() }
        // The target class is loaded by name and must be an Activity, or asSubclass throws.
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        controllers += Robolectric.buildActivity(type, intent).setup()
    }

    /** Lets [millis] of app time pass, following started activities and dropping finished ones. */
    private fun settle(millis: Long) {
        var left = millis
        // Counts down in 100 ms steps, so a length that is not a multiple of 100 rounds up: 150
        // runs two steps, 200 ms. A length of 0 or less runs no step, only the final idle.
        while (left > 0) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
            // A frame is drawn as the screen would, which moves scrolls such as an opening drawer.
            controllers.lastOrNull()?.get()?.window?.decorView?.let { draw(it) }
            // Gives threads other than main 20 ms of real time in each step.
            Thread.sleep(20)
            left -= 100
            // toList copies the stack because launch adds to controllers inside this loop.
            for (controller in controllers.toList()) {
                // Each screen yields at most one start request per step; a further one is picked
                // up on the next pass.
                val request = shadowOf(controller.get()).nextStartedActivityForResult ?: continue
                val started = request.intent
                when {
                    started.action == "android.content.pm.action.REQUEST_PERMISSIONS" -> {
                        // The system's permission dialog: the user allows.
                        val names = started.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES").orEmpty()
                        println("Permission asked and allowed: ${names.joinToString()}")
                        shadowOf(app).grantPermissions(*names)
                        // An IntArray of zeros reports every permission as PERMISSION_GRANTED,
                        // whose value is 0.
                        controller.get().onRequestPermissionsResult(request.requestCode, names, IntArray(names.size))
                    }
                    started.component?.packageName == app.packageName -> {
                        launch(started)
                        // A negative request code means a plain start with no result, so only
                        // codes of 0 or more are recorded. The key is the new screen that launch
                        // has just put on top.
                        if (request.requestCode >= 0) waitingForResult[current()] = controller.get() to started
                    }
                    else -> println("Opens outside the app: $started")
                }
            }
            // filter returns a copy, so removing entries from controllers inside forEach is
            // allowed.
            controllers.filter { it.get().isFinishing }.forEach { finished ->
                // The activity that waits for a result receives it, as onActivityResult.
                waitingForResult.remove(finished.get())?.let { (waiting, request) ->
                    shadowOf(waiting).receiveResult(request, shadowOf(finished.get()).resultCode, shadowOf(finished.get()).resultIntent)
                }
                // A screen already in stopped only needs destroy; a screen still shown is paused
                // and stopped first, keeping the lifecycle order. Afterwards the new top screen is
                // restarted only if it was in stopped, and the remove clears its entry.
                if (stopped.remove(finished)) finished.destroy() else finished.pause().stop().destroy()
                controllers -= finished
            }
            // The screen that a finished one covered is shown again.
            controllers.lastOrNull()?.takeIf { stopped.remove(it) }?.restart()?.resume()
        }
        // A final idle runs the tasks that are due now without advancing time.
        ShadowLooper.idleMainLooper()
    }

    private fun current() = controllers.last().get()

    /**
     * runCatching treats an id with no resource entry name, such as a generated one, as no name,
     * because getResourceEntryName throws for it.
     */
    private fun idName(view: View) =
        if (view.id == View.NO_ID) null else runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull()

    /** The windows the screen shows, the top one first: its dialogs, sheets and popups, then itself. */
    private fun windows(activity: Activity): List<View> = WindowManagerGlobal.getInstance().windowViews
        .filter { it === activity.window.decorView || (it.isShown && activityOf(it.context) === activity) }.reversed()

    /**
     * Unwraps ContextWrapper layers until an Activity is reached. It gives null when the chain
     * ends anywhere else, for example at the application.
     */
    private fun activityOf(context: Context): Activity? =
        context as? Activity ?: (context as? ContextWrapper)?.baseContext?.let { activityOf(it) }

    /** The visible views of each window, the top window first. */
    private fun shownViews(activity: Activity) = windows(activity).map { window ->
        mutableListOf<View>().also { views -> walk(window) { if (it.isShown) views += it } }
    }

    /** An id and the place among views with that id: `formEditText#2` is the second, a plain id the first. */
    private fun idAndPlace(name: String) = name.split('#', limit = 2).let { it[0] to (it.getOrNull(1)?.toIntOrNull() ?: 1) }

    /** A view by id (`selectableRowLayout#2` is the second visible view with that id), text or description. */
    private fun find(activity: Activity, id: String): View {
        // The place is the number after #. A missing or non-numeric suffix means 1, and 0 or less
        // matches nothing by id because getOrNull gives null.
        val (name, place) = idAndPlace(id)
        for (views in shownViews(activity)) {
            // Within each window the search tries id, then text, then content description, before
            // moving to the window below. Text and description compare against the whole step
            // text, # included, and take the last match in walk order.
            return views.filter { idName(it) == name }.getOrNull(place - 1)
                ?: views.lastOrNull { (it as? TextView)?.text?.toString() == id }
                ?: views.lastOrNull { it.contentDescription?.toString() == id }
                ?: continue
        }
        error("No visible view with id or text $id")
    }

    private fun isField(view: View) = view is EditText || view is DatePicker

    /**
     * An input field or a date picker: by id (`formEditText#2` is the second visible field with
     * that id), by its hint, or by the label shown before it.
     */
    private fun findField(activity: Activity, field: String): View {
        val (id, place) = idAndPlace(field)
        for (views in shownViews(activity)) {
            val fields = views.filter(::isField)
            // A label match takes the first field at or after the label in walk order. The label
            // is never a field itself, because it must be a TextView that is not an EditText.
            return fields.filter { idName(it) == id }.getOrNull(place - 1)
                ?: fields.firstOrNull { (it as? EditText)?.hint?.toString() == field }
                ?: views.indexOfFirst { it !is EditText && (it as? TextView)?.text?.toString() == field }.takeIf { it >= 0 }
                    ?.let { label -> views.drop(label).firstOrNull(::isField) }
                ?: continue
        }
        error("No visible input field $field")
    }

    private fun walk(view: View, visit: (View) -> Unit) {
        visit(view)
        // Parents are visited before their children. In shownViews, isShown also needs every
        // ancestor to be visible, so a hidden subtree drops out whole.
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i), visit)
    }

    private fun print(activity: Activity) {
        println("Screen: ${activity.javaClass.name}")
        if (activity is FragmentActivity) {
            fun fragments(list: List<Fragment>, indent: String) {
                // Only added fragments are listed, and each child manager's fragments are indented
                // two more spaces.
                list.filter { it.isAdded }.forEach {
                    println("${indent}fragment ${it.javaClass.name}${it.tag?.let { tag -> " ($tag)" } ?: ""}")
                    fragments(it.childFragmentManager.fragments, "$indent  ")
                }
            }
            fragments(activity.supportFragmentManager.fragments, "  ")
        }
        // zip pairs each window with its own views, because both lists come from windows in the
        // same order.
        windows(activity).zip(shownViews(activity)).forEach { (window, views) ->
            if (window !== activity.window.decorView) println("  window over the screen:")
            for (view in views) {
                val name = idName(view)
                val state = if (view.isEnabled) "" else " (disabled)"
                when {
                    // The page a web view has loaded.
                    view is WebView -> println("  web page: ${view.url}")
                    view is EditText -> println("  input ${name ?: "?"}: \"${view.text}\" hint \"${view.hint ?: ""}\"$state")
                    // A TextView that takes clicks is printed as a button, and line breaks in its
                    // text become spaces so that each view stays on one line.
                    view is TextView && view.text.isNotBlank() ->
                        println("  ${if (view.isClickable) "button ${name ?: "?"}" else "text"}: ${view.text.toString().replace('\n', ' ')}$state")
                    view.isClickable && name != null -> println("  clickable $name$state")
                }
            }
        }
        draw(activity.window.decorView)?.let { bitmap ->
            // The windows over the screen are drawn where they stand on it.
            windows(activity).reversed().drop(1).forEach { window ->
                val params = window.layoutParams as WindowManager.LayoutParams
                // The windows above the screen are drawn bottom to top, so higher ones paint over
                // lower ones. A fresh Canvas for each window starts untranslated, so each
                // translate counts from the origin.
                val canvas = Canvas(bitmap)
                // A dimAmount of 0.5 gives alpha 127, a half-black wash over everything drawn so
                // far.
                if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
                // Places a window of its own size in the bitmap's bounds by its gravity and x, y
                // offsets. A CENTER window of 400 by 300 on a 1080 by 1920 screen gets left 340
                // and top 810.
                val at = Rect().also { Gravity.apply(params.gravity, window.width, window.height, Rect(0, 0, bitmap.width, bitmap.height), params.x, params.y, it) }
                canvas.translate(at.left.toFloat(), at.top.toFloat())
                window.draw(canvas)
            }
            val file = File("target/screen.png")
            // The quality of 100 does not matter for PNG, which is lossless.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Saved ${file.absolutePath}")
        }
    }

    private fun draw(root: View): Bitmap? {
        // A view that has not been laid out has zero size and gives null, so settle draws nothing
        // and print saves no image.
        if (root.width <= 0 || root.height <= 0) return null
        return Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
    }
}
