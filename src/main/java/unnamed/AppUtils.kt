/*
 * Shared helpers for session timing checks, View resource lookups, fades, layout sizes, margins
 * and rounded or ripple backgrounds. It also holds SharedPreferences and JSON accessors, and maps
 * order and symptom data into display models. Most members are stateless extensions, and
 * appMetadata is the one shared field, which must be assigned before anything reads it. The layout
 * helpers read the view's current layoutParams, change them and assign them back so the view lays
 * out again. The resource-based variants resolve dimension ids to pixels and then delegate to the
 * pixel versions.
 */
package unnamed

import android.animation.TimeInterpolator
import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.os.Build
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup.MarginLayoutParams
import android.view.animation.LinearInterpolator
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import io.healthy.dip.R
import io.healthy.urine.core.OrderDiagnosisResponse
import io.healthy.urine.core.OrderDiagnosisResponse.Delivery
import io.healthy.urine.core.OrderDiagnosisResponse.Pharmacy
import io.healthy.urine.core.OrderDiagnosisResponse.Stage
import io.healthy.urine.core.OrderDiagnosisResponse.Status
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONObject
import unnamed.SymptomItem.SymptomCategory

object AppUtils : ViewHelper {

    /**
     * Shared by the whole process; reading it before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    @JvmStatic
    lateinit var appMetadata: AppMetadata

    /**
     * A session counts as active only once it has started (startTime above zero) and until it is
     * marked ended.
     */
    @JvmStatic
    fun SessionInfo.isActive() = !isEnded && startTime > 0

    /**
     * Gives whole seconds since startTime, truncated, so 2,999 ms elapsed gives 2.
     */
    @JvmStatic
    fun SessionInfo.getElapsedSeconds() = ((System.currentTimeMillis() - startTime) / 1000).toInt()

    /**
     * Counts down from 120000 ms after startTime and goes negative once that has passed; for
     * example, 130000 ms elapsed gives -10000.
     */
    @JvmStatic
    fun SessionInfo.getRemainingTimeMillis() = 120000L - (System.currentTimeMillis() - startTime)

    /**
     * Returns false for a null or empty receiver and for a null list, so an empty string never
     * matches, even when the list contains one.
     */
    @JvmStatic
    fun String?.containsString(list: List<String>?) = !isNullOrEmpty() && list?.contains(this)?:false

    /**
     * Shows the survey only when the SurveyViewed flag is still false (a missing flag reads as
     * false), a survey URL is present and usageCount is at least 1.
     */
    @JvmStatic
    fun SessionInfo.shouldShowSurvey(surveyUrl: String, usageCount: Int): Boolean {
        return !readFlag("SurveyViewed", false) && surveyUrl.isNotEmpty() && usageCount >= 1
    }

    /**
     * Uses the first configured locale: US English gets the MEDIUM date style and every other
     * locale gets SHORT.
     */
    @JvmStatic
    fun formatDate(date: Date, context: Context): String {
        // Configuration.locales exists from API 24; older releases only have the single deprecated
        // locale field.
        val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.resources.configuration.locales[0]
        } else {
            @Suppress("DEPRECATION")
            context.resources.configuration.locale
        }
        val format = if (locale == Locale.US) DateFormat.MEDIUM else DateFormat.SHORT
        return DateFormat.getDateInstance(format, locale).format(date)
    }

    // Extension functions for resources
    @JvmStatic
    fun View.getColorCompat(@ColorRes id: Int): Int = ContextCompat.getColor(context, id)
    @JvmStatic
    fun View.setBackgroundColorRes(@ColorRes id: Int) = setBackgroundColor(ContextCompat.getColor(context, id))
    @JvmStatic
    fun View.getDimension(@DimenRes id: Int): Float = resources.getDimension(id)
    @JvmStatic
    fun View.getDimensionPixelSize(@DimenRes id: Int): Int = resources.getDimensionPixelSize(id)
    /**
     * Resolves resources by name at runtime. getIdentifier returns 0 when nothing matches, and
     * getStringByName then throws Resources.NotFoundException.
     */
    @JvmStatic
    fun View.getDrawableId(name: String) = getResourceId(name, "drawable")
    @JvmStatic
    fun View.getStringId(name: String) = getResourceId(name, "string")
    @JvmStatic
    fun View.getStringByName(name: String): String = resources.getString(getStringId(name))
    @JvmStatic
    fun View.getResourceId(name: String, type: String) = resources.getIdentifier(name, type, context.packageName)

    // Animation extensions
    @JvmStatic
    fun View.fadeIn(
        interpolator: TimeInterpolator = LinearInterpolator(),
        startDelay: Long = 0,
        endAction: (() -> Unit)? = null
    ) {
        // Makes the view visible and fully transparent first, so it always fades in from alpha 0
        // even if it was partly visible. Any translationY also slides back to 0 over the same 350
        // ms.
        this.visibility = View.VISIBLE
        alpha = 0f
        animate()
            .alpha(1f)
            .translationY(0f)
            .setDuration(350)
            .setStartDelay(startDelay)
            .setInterpolator(interpolator)
            .withEndAction(endAction?.let {
                // The end action is wrapped only when one is given; a null Runnable means nothing
                // runs at the end.
                Runnable { it() }
            })
            .start()
    }

    @JvmStatic
    fun View.fadeOut() {
        // Waits 200 ms, then fades over 200 ms. Visibility is left unchanged, so the view stays in
        // the layout at alpha 0.
        animate()
            .alpha(0f)
            .setDuration(200)
            .setStartDelay(200)
            .setInterpolator(LinearInterpolator())
            .start()
    }

    // Layout size extensions
    @JvmStatic
    fun View.setLayoutSize(
        width: Int?,
        height: Int?
    ) {
        // A null argument keeps the current dimension, and layoutParams must already exist, as on
        // an inflated view. Reassigning the params requests a new layout pass.
        val params = layoutParams
        if (height != null) {
            params.height = height
        }
        if (width != null) {
            params.width = width
        }
        layoutParams = params
    }

    @JvmStatic
    fun View.setLayoutSizeDp(
        widthResId: Int?,
        heightResId: Int?
    ) {
        // Each non-null argument is a dimension resource id that is turned into pixels here.
        val width = widthResId?.let { getDimensionPixelSize(it) }
        val height = heightResId?.let { getDimensionPixelSize(it) }
        setLayoutSize(
            width = width,
            height = height
        )
    }

    /**
     * Does nothing and returns null when the params are not MarginLayoutParams. A marginResId of 0
     * leaves the margins as they are; otherwise one margin is applied to all four sides.
     */
    @JvmStatic
    fun View.setHeightAndMargin(heightResId: Int, marginResId: Int):Unit? =
        (layoutParams as? MarginLayoutParams)?.let { params ->
            if (marginResId != 0) {
                getDimensionPixelSize(marginResId).let { margin ->
                    params.setMargins(margin, margin, margin, margin)
                }
            }
            params.height = getDimensionPixelSize(heightResId)
            layoutParams = params
        }
    // Margin extensions
    @JvmStatic
    fun View.setMargins(left: Int? = null, top: Int? = null, right: Int? = null, bottom: Int? = null) =
        (layoutParams as? MarginLayoutParams)?.let { params ->
            params.setMargins(
                left ?: params.leftMargin,
                top ?: params.topMargin,
                right ?: params.rightMargin,
                bottom ?: params.bottomMargin
            )
            // Reassigning the params is what makes the view pick up the new margins; null
            // arguments keep their old values.
            layoutParams = params
        }

    // Sets the left and right margins, keeping top and bottom
    @JvmStatic
    fun View.setMarginsDp(marginRes: Int) {
        getDimensionPixelSize(marginRes).let { margin ->
            setMargins(left = margin, right = margin)
        }
    }

    // Background extensions
    @JvmStatic
    fun View.setRoundedBackground(@DimenRes radiusRes: Int) {
        val radius = getDimension(radiusRes)
        // RoundRectShape takes eight values, an x and a y radius for each of the four corners, so
        // repeating one radius rounds every corner evenly.
        val radii = FloatArray(8) { radius }

        ShapeDrawable(RoundRectShape(radii, null, null)).apply {
            paint.color = Color.WHITE
        }.also { drawable ->
            background = drawable
            // Clips the view's content to the rounded outline of its background.
            clipToOutline = true
        }
    }

    @JvmStatic
    fun View.setRippleBackground(@ColorRes colorRes: Int, @DimenRes radiusRes: Int) {
        val color = getColorCompat(colorRes)
        val rippleColor = getColorCompat(R.color.chat_ripple)
        // A radiusRes of 0 means no radius, giving square corners, rather than a lookup of
        // resource 0.
        val radius = radiusRes.takeIf { it != 0 }?.let { getDimension(it) } ?: 0f
        val radii = FloatArray(8) { radius }

        ShapeDrawable(RoundRectShape(radii, null, null)).apply {
            paint.color = color
        }.also { shape ->
            ShapeDrawable(RoundRectShape(radii, null, null)).apply {
                // The mask confines the ripple to the same rounded shape; only the mask's alpha is
                // used, so its white paint never shows.
                paint.color = Color.WHITE
            }.let { mask ->
                background = RippleDrawable(
                    ColorStateList.valueOf(rippleColor),
                    shape,
                    mask
                )
            }
        }
    }

    @JvmStatic
    fun View.setRoundedStrokeBackground(@DimenRes radiusRes: Int) {
        val radius = getDimension(radiusRes)
        val radii = FloatArray(8) { radius }

        // The GradientDrawable has a stroke but no fill color, so only the outline is drawn around
        // a transparent body.
        background = GradientDrawable().apply {
            cornerRadii = radii
            setStroke(
                getDimensionPixelSize(R.dimen.chat_bubble_stroke),
                getColorCompat(R.color.chat_default_outline)
            )
        }
        clipToOutline = true
    }

    /**
     * Only the style's marginRes is applied, and only to the left and right margins.
     */
    @JvmStatic
    fun View.applyItemStyle(itemStyle: Styles.ItemStyle) {
        setMarginsDp(itemStyle.marginRes)
    }

    // Utility functions
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun <T> Array<out T>.newArrayOf(size: Int): Array<T?> =
        java.lang.reflect.Array.newInstance(this::class.java.componentType, size) as Array<T?>

    /**
     * Throws IndexOutOfBoundsException on an empty list, where lastIndex is -1.
     */
    @JvmStatic
    fun List<*>.lastItem() = this[lastIndex]

    @JvmStatic
    fun checkFromToIndex(fromIndex: Int, toIndex: Int) {
        // Equal indexes pass; only a fromIndex greater than toIndex throws.
        if (fromIndex > toIndex) {
            throw IndexOutOfBoundsException("toIndex ($fromIndex) is greater than size ($toIndex).")
        }
    }

    /**
     * Builds the standard library's internal failure wrapper, which Result stores as its value, by
     * suppressing the visibility checks. throwOnFailure below rethrows the wrapped exception.
     */
    @Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
    @JvmStatic
    fun createFailure(exception: Throwable): Any = Result.Failure(exception)

    @Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
    @JvmStatic
    fun Any?.throwOnFailure() {
        // Any value that is not that failure wrapper passes through silently.
        if (this is Result.Failure) {
            throw exception
        }
    }

    // Extension to convert OrderDiagnosisDto to OrderDiagnosisResponse
    @JvmStatic
    fun OrderDiagnosisDto.toOrderDiagnosisResponse() = OrderDiagnosisResponse(
        status = Status.valueOf(
            status.name
        ),
        stage = orderStatus?.name?.let { Stage.valueOf(it) },
        createdAt = createdAt,
        pharmacy = pharmacy?.let {
            // Status and stage are matched by enum constant name, so a name missing from the
            // response enums makes valueOf throw IllegalArgumentException. latLong holds latitude
            // first, then longitude.
            Pharmacy(
                id = it.id,
                name = it.name,
                street = it.street,
                city = it.city,
                zip = it.zip,
                phone = it.phone,
                latLong = listOf(
                    it.latitude, it.longitude
                )
            )
        },
        delivery = delivery?.let {
            // Delivery carries only the address fields; unlike Pharmacy, it has no phone or
            // coordinates.
            Delivery(
                id = it.id,
                name = it.name,
                street = it.street,
                city = it.city,
                zip = it.zip

            )
        },
        tags = tags?.toList()
    )

    @JvmStatic
    fun View.setDebouncedClickListener(
        debounceInterval: Long = 600,
        onClick: () -> Unit
    ) {
        // The listener lambda captures this value, so each listener keeps its own timestamp. With
        // the 600 ms default, clicks at 10,000, 10,500 and 10,700 ms run onClick for the first and
        // third only, because a gap of 500 is not above 600 but 700 is.
        var lastClickTime = 0L

        setOnClickListener {
            // elapsedRealtime is monotonic, so changes to the wall clock cannot shorten or
            // lengthen the gap.
            val currentTime = SystemClock.elapsedRealtime()
            if (currentTime - lastClickTime > debounceInterval) {
                // The timestamp is updated only on accepted clicks, so ignored taps do not extend
                // the window.
                lastClickTime = currentTime
                onClick()
            }
        }
    }



    @JvmStatic
    fun SharedPreferences.remove(key: String) {
        // Skips opening an editor when the key is absent.
        if (contains(key)) {
            // The KTX edit block applies the change asynchronously by default instead of
            // committing it.
            edit{ remove(key) }
        }
    }

    @JvmStatic
    fun SharedPreferences.clear() {
        edit { clear() }
    }

    @JvmStatic
    fun SharedPreferences.put(key: String, value: Any?) {
        // Values of any type not listed, such as Double, are only logged, and nothing is stored.
        when (value) {
            // A null value goes through putString(key, null), which SharedPreferences treats as
            // removing the key.
            null, is String -> edit { putString(key, value as? String) }
            is Int -> edit { putInt(key, value) }
            is Boolean -> edit { putBoolean(key, value) }
            is Float -> edit { putFloat(key, value) }
            is Long -> edit { putLong(key, value) }
            else -> AppLog.error("SharedPreferences Unsupported Type: $value")
        }
    }

    /**
     * Returns null both when the key is missing and when its value is JSON null.
     */
    @JvmStatic
    fun optStringOrNull(jsonObject: JSONObject, key: String): String? =
        if (jsonObject.has(key) && !jsonObject.isNull(key)) jsonObject.getString(key) else null

    @JvmStatic
    fun generateUuid(): String = UUID.randomUUID().toString()

    @JvmStatic
    fun JSONObject.toSymptomsSection(
        children: List<SymptomItem>,
        noRange: Boolean,
        categoryMap: Map<SymptomCategory, Int>
    ): SymptomsSection {
        // The id, range and title fields, and each range entry's value and displayValue, are
        // required; getString and getJSONArray throw JSONException when they are missing.
        val id = getString("id")
        val ranges = ArrayList<SymptomsSection.RangeItem>()
        val rangeArray = getJSONArray("range")
        for (index in 0 until rangeArray.length()) {
            val rangeItem = rangeArray.getJSONObject(index)
            // The lookup does not depend on the range entry, so every entry is compared with the
            // same child. When no child matches the section id, no range items are added at all.
            val child = children.firstOrNull { item ->
                // The pH parameter is keyed with its mixed-case spelling
                val key = if (item.parameter?.name == "PH") "pH" else item.parameter?.name
                id == key
            }
            if (child != null) {
                // Example: a section with id pH, a child whose parameter is PH with value 6, and
                // range values 5, 6 and 7 give three items. Only the 6 is marked as matching and
                // takes its category color; the other two get range_mismatch.
                val matches = rangeItem.getString("value") == child.value
                // When noRange is set, every entry takes the IRRELEVANT color, whether it matches
                // or not.
                val color = when {
                    noRange -> categoryMap[SymptomCategory.IRRELEVANT]
                    matches -> categoryMap[child.category]
                    // color for a value that doesn't match
                    else -> R.color.range_mismatch
                }
                // A category that is absent from categoryMap leaves color null, which is stored as
                // 0.
                ranges.add(
                    SymptomsSection.RangeItem(
                        rangeItem.getString("displayValue"),
                        optStringOrNull(rangeItem, "displaySubtitle"),
                        color ?: 0,
                        matches
                    )
                )
            }
        }
        return SymptomsSection(getString("title"), optStringOrNull(this, "subtitle"), ranges, null, false)
    }

}
