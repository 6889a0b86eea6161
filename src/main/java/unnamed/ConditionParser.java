/*
 * Maps a key to a Pair of that key and a ConditionGroup, reading the JSON object stored under the
 * key in the captured JSONObject. The nested condition object supplies paramName and paramValue
 * for a ParamCondition, and groupName and altGroupName come from the outer object.
 */
package unnamed;

import org.json.JSONObject;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class ConditionParser extends Lambda implements Function1 {
    @Override
    public Object invoke(Object keyObject) {
        try {
            String key = (String) keyObject;
            JSONObject json = this.json.getJSONObject(key);
            JSONObject conditionJson = json.getJSONObject("condition");
            String paramName = conditionJson.getString("paramName");
            Object paramValue = conditionJson.get("paramValue");
            ParamCondition condition = new ParamCondition(paramName, paramValue);
            String groupName = json.getString("groupName");
            String altGroupName = json.getString("altGroupName");
            ConditionGroup value = new ConditionGroup(condition, groupName, altGroupName);
            return new Pair<>(key, value);
        } catch (Throwable thrown) {
            // Any failure is rethrown unchanged and undeclared, such as a JSONException for a
            // missing field or a ClassCastException for a non-String key.
            throw sneakyThrow(thrown);
        }
    }

    public ConditionParser(JSONObject object) {
        super(1);
        json = object;
    }

    public final JSONObject json;

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
