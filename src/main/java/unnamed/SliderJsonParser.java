/*
 * A one-argument function that parses one slider JSON object into a SliderQuestion.Slider and puts
 * it into the map given to the constructor, returning Unit. Applying it to each slider object
 * fills that shared map. A missing "key", "displayWhen", "questionKey" or "selectionIncludes"
 * raises JSONException, which propagates unchecked.
 */
package unnamed;

import android.graphics.Color;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class SliderJsonParser extends Lambda implements Function1 {
    public final Map<String, SliderQuestion.Slider> slidersByKey;

    public SliderJsonParser(Map<String, SliderQuestion.Slider> map) {
        super(1);
        this.slidersByKey = map;
    }

    @Override
    public Object invoke(Object o) {
        try {
            // Throws ClassCastException if the argument is not a JSONObject.
            JSONObject sliderJson = (JSONObject) o;
            Intrinsics.checkNotNullParameter(sliderJson, "sliderJson");
            String key = sliderJson.getString("key");
            String sliderLabel = QuestionJson.readString(sliderJson, "sliderLabel");
            String sliderFillTextColor = QuestionJson.readString(sliderJson, "fillTextColor");
            // An empty string leaves the colour null; anything else goes through Color.parseColor,
            // so "#FF0000" becomes the opaque red int, while an unrecognised string throws
            // IllegalArgumentException.
            Integer fillTextColor = sliderFillTextColor.length() > 0 ? Integer.valueOf(Color.parseColor(sliderFillTextColor)) : null;
            String sliderBackgroundColor = QuestionJson.readString(sliderJson, "fillBackgroundColor");
            Integer fillBackgroundColor = sliderBackgroundColor.length() > 0 ? Integer.valueOf(Color.parseColor(sliderBackgroundColor)) : null;
            // The display condition is required: a slider without "displayWhen" fails the whole
            // call before anything is stored.
            JSONObject displayWhenJson = sliderJson.getJSONObject("displayWhen");
            String displayWhenQuestionKey = displayWhenJson.getString("questionKey");
            String displayWhenSelectionIncludes = displayWhenJson.getString("selectionIncludes");
            Intrinsics.checkNotNullExpressionValue(displayWhenQuestionKey, "questionKey");
            Intrinsics.checkNotNullExpressionValue(displayWhenSelectionIncludes, "selectionIncludes");
            DisplayCondition displayWhen = new DisplayCondition(displayWhenQuestionKey, displayWhenSelectionIncludes);
            List<SliderOption> options = QuestionJson.parseOptions(sliderJson);
            Intrinsics.checkNotNullExpressionValue(key, "key");
            // Keyed by the slider's own key, so a later slider with the same key replaces the
            // earlier one.
            this.slidersByKey.put(key, new SliderQuestion.Slider(key, sliderLabel, fillTextColor, fillBackgroundColor, options, displayWhen));
            return Unit.INSTANCE;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Lets checked exceptions pass without a throws clause.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
