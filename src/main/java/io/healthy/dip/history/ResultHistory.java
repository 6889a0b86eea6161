/*
 * Keeps the most recent urine test result, with its optional interpretation and diagnosis, both in
 * memory and in resultHistory.json. The constructor restores these fields from the file and
 * accepts two layouts: the current one, and an older one with createdAt and patchResults at the
 * top level. It then subscribes to the model store. On each storeDidUpdate call the store's
 * exam-results local id is compared with the remembered one; a new id rebuilds the fields,
 * publishes visibility through resultsVisibility and rewrites the file. Two HistorySource objects
 * expose the urine and diagnosis items, currentItem picks one of them from displayMode, and each
 * item hides itself once its timestamp ages past the expiry window.
 */
package io.healthy.dip.history;

import io.healthy.urine.core.OrderDiagnosisResponse;
import io.healthy.urine.model.Model;
import io.healthy.urine.model.ResultsState;
import io.healthy.urine.model.SerializationKt;
import io.healthy.urine.model.Store;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.SerializersKt;
import kotlinx.serialization.json.Json;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppLog;
import unnamed.AppUtils;
import unnamed.JsonFileStore;
import unnamed.LiveValue;
import unnamed.OrderDiagnosisDto;
import unnamed.SymptomItem;
import unnamed.SymptomType;
import unnamed.UrineResult;

public final class ResultHistory implements Store.Subscriber {
    public static final Companion Companion = new Companion(null);
    /**
     * Selects which HistorySource currentItem returns; it stays ONLY_RESULTS unless the file or
     * the store supplies another mode.
     */
    public DisplayMode displayMode;
    public OrderDiagnosisResponse diagnosis;
    public final HistorySource diagnosisHistoryItem;
    public Interpretation interpretation;
    public final Model model;
    /**
     * Receives currentItem().isVisible() each time new results arrive from the store; loading from
     * the file does not update it.
     */
    public final LiveValue<Boolean> resultsVisibility;
    /**
     * Local id of the exam results last taken from the store or the file; storeDidUpdate ignores
     * store results whose id equals it, so each set of results is handled once.
     */
    public String resultsLocalId;
    public final JsonFileStore storage;
    public final HistorySource urineHistoryItem;
    public UrineResult urineResult;

    public enum DisplayMode {
        ONLY_RESULTS,
        RESULTS_WITH_INTERPRETATION,
        RESULTS_WITH_DIAGNOSIS;

        public static final Companion Companion = new Companion(null);

        public static final class Companion {
            public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            }
        }
    }

    /**
     * Value pair of a severity level and a doctor-notes flag; equality and hashing use both
     * fields.
     */
    public static final class Interpretation {
        public static final Companion Companion = new Companion(null);
        public final ResultsLevel level;
        public final boolean withDoctorNotes;

        public enum ResultsLevel {
            NORMAL,
            MODERATE,
            SEVERE
        }

        public static final class Companion {
            public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            }
        }

        public Interpretation(ResultsLevel resultsLevel, boolean withDoctorNotes) {
            Intrinsics.checkNotNullParameter(resultsLevel, "resultsLevel");
            this.level = resultsLevel;
            this.withDoctorNotes = withDoctorNotes;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Interpretation)) {
                return false;
            }
            Interpretation interpretation = (Interpretation) obj;
            return this.level == interpretation.level && this.withDoctorNotes == interpretation.withDoctorNotes;
        }

        @Override
        public int hashCode() {
            // The level hash times 31, plus 1 when withDoctorNotes is set; a level hashing to h
            // gives 31h + 1 with notes and 31h without.
            int result = this.level.hashCode() * 31;
            int doctorNotes = this.withDoctorNotes ? 1 : 0;
            return result + (doctorNotes != 0 ? 1 : doctorNotes);
        }

        @Override
        public String toString() {
            return "Interpretation(resultsLevel=" + this.level + ", withDoctorNote=" + this.withDoctorNotes + ")";
        }
    }

    public ResultHistory(Model model, JsonFileStore jsonFileStore) {
        Intrinsics.checkNotNullParameter(model, "model");
        Intrinsics.checkNotNullParameter(jsonFileStore, "serializer");
        this.model = model;
        this.storage = jsonFileStore;
        this.displayMode = DisplayMode.ONLY_RESULTS;
        this.resultsVisibility = new LiveValue<>();
        // If the file cannot be read, every restorable field stays null and displayMode stays
        // ONLY_RESULTS.
        if (jsonFileStore.canReadFile("", "resultHistory.json")) {
            try {
                Object stored = jsonFileStore.readJson("", "resultHistory.json", true, null);
                JSONObject history = null;
                if (stored instanceof JSONObject) {
                    history = (JSONObject) stored;
                } else if (stored instanceof JSONArray) {
                    if (((JSONArray) stored).length() > 0) {
                        history = ((JSONArray) stored).getJSONObject(0);
                    }
                } else if (stored == null) {
                    AppLog.error("History results failed to load from file, resultHistory.json is null ");
                } else {
                    AppLog.error("History results failed to load from file, file type: " + Reflection.getOrCreateKotlinClass(stored.getClass()));
                }
                if (history != null) {
                    // Older layout without a "urineResult" key. createdAt is required (getLong
                    // throws when it is absent, and the outer catch handles that), while
                    // patchResults is optional.
                    if (!history.has("urineResult")) {
                        JSONObject urineJson = new JSONObject();
                        urineJson.put("createdAt", history.getLong("createdAt"));
                        urineJson.put("patchResults", history.optJSONArray("patchResults"));
                        this.urineResult = UrineResult.Companion.fromJson(urineJson);
                        this.displayMode = DisplayMode.ONLY_RESULTS;
                    } else {
                        // Current layout, the one storeDidUpdate writes: each part is optional and
                        // is read under its own key.
                        this.resultsLocalId = AppUtils.optStringOrNull(history, "resultsLocalId");
                        JSONObject urineJson = history.optJSONObject("urineResult");
                        this.urineResult = urineJson == null ? null : UrineResult.Companion.fromJson(urineJson);
                        Object storedDiagnosis = history.opt("diagnosis");
                        // parseDiagnosis accepts either a serialized string or an older JSON
                        // object.
                        this.diagnosis = storedDiagnosis == null ? null : parseDiagnosis(storedDiagnosis);
                        JSONObject interpretationJson = history.optJSONObject("resultsInterpretation");
                        Interpretation parsedInterpretation;
                        if (interpretationJson == null) {
                            parsedInterpretation = null;
                        } else {
                            Objects.requireNonNull(Interpretation.Companion);
                            Intrinsics.checkNotNullParameter(interpretationJson, "json");
                            String level = interpretationJson.getString("resultsLevel");
                            Intrinsics.checkNotNullExpressionValue(level, "json.getString(RESULTS_LEVEL_KEY)");
                            // valueOf throws on an unknown level name; the outer catch then logs
                            // it, and the fields already assigned above keep their values.
                            Interpretation.ResultsLevel resultsLevel = Interpretation.ResultsLevel.valueOf(level);
                            boolean withDoctorNotes = interpretationJson.getBoolean("withDoctorsNotes");
                            parsedInterpretation = new Interpretation(resultsLevel, withDoctorNotes);
                        }
                        this.interpretation = parsedInterpretation;
                        // The resultsType name takes priority, then the older withDiagnosis
                        // boolean, otherwise ONLY_RESULTS. For example, {"withDiagnosis":true}
                        // with no resultsType gives RESULTS_WITH_DIAGNOSIS.
                        if (history.has("resultsType")) {
                            String resultsType = history.getString("resultsType");
                            Intrinsics.checkNotNullExpressionValue(resultsType, "getString(RESULTS_TYPE_KEY)");
                            this.displayMode = DisplayMode.valueOf(resultsType);
                        } else if (history.has("withDiagnosis") && history.getBoolean("withDiagnosis")) {
                            this.displayMode = DisplayMode.RESULTS_WITH_DIAGNOSIS;
                        } else {
                            this.displayMode = DisplayMode.ONLY_RESULTS;
                        }
                    }
                }
            } catch (Exception e) {
                // Loading stops at the first failure, so the object can be partly restored but is
                // still subscribed below.
                AppLog.error("History results failed to load from file", null, e);
            }
        }
        // Subscribing after the load means a resultsLocalId read from the file is already in
        // place, so storeDidUpdate skips results that were saved before.
        model.subscribe(this);
        // Urine item: timestamped by the result's createdAt, and visible while a result exists and
        // has not expired.
        this.urineHistoryItem = new HistorySource() {
            @Override // io.healthy.dip.history.ResultHistory.HistorySource
            public Long timestamp() {
                UrineResult urineResult = ResultHistory.this.urineResult;
                if (urineResult == null) {
                    return null;
                }
                return Long.valueOf(urineResult.createdAt);
            }

            @Override // io.healthy.dip.history.ResultHistory.HistorySource
            public boolean isVisible() {
                return ResultHistory.this.urineResult != null && !HistorySource.ExpiryCheck.isExpired(this);
            }
        };
        // Diagnosis item: timestamped by the diagnosis. It is visible only when a urine result
        // exists, the diagnosis status is HAS_DIAGNOSIS, and the diagnosis timestamp has not
        // expired; a null timestamp never counts as expired.
        this.diagnosisHistoryItem = new HistorySource() {
            @Override // io.healthy.dip.history.ResultHistory.HistorySource
            public Long timestamp() {
                OrderDiagnosisResponse orderDiagnosisResponse = ResultHistory.this.diagnosis;
                if (orderDiagnosisResponse == null) {
                    return null;
                }
                return orderDiagnosisResponse.timestamp;
            }

            @Override // io.healthy.dip.history.ResultHistory.HistorySource
            public boolean isVisible() {
                if (ResultHistory.this.urineResult != null) {
                    OrderDiagnosisResponse orderDiagnosisResponse = ResultHistory.this.diagnosis;
                    if ((orderDiagnosisResponse == null ? null : orderDiagnosisResponse.status) == OrderDiagnosisResponse.Status.HAS_DIAGNOSIS && !HistorySource.ExpiryCheck.isExpired(this)) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    // Stored diagnoses are serialized OrderDiagnosisResponse strings; older files hold a diagnosis JSON object instead.
    public final OrderDiagnosisResponse parseDiagnosis(Object stored) {
        try {
            // A JSONObject value makes this cast throw, which sends control to the object fallback
            // below.
            String serialized = (String) stored;
            Json json = SerializationKt.getJson();
            KSerializer<Object> serializer = SerializersKt.serializer(json.getSerializersModule(), Reflection.typeOf(OrderDiagnosisResponse.class));
            return (OrderDiagnosisResponse) json.decodeFromString(serializer, serialized);
        } catch (Exception e) {
            // Remains null when the fallback also fails or the DTO parses to null, so callers get
            // null rather than an exception.
            OrderDiagnosisResponse response = null;
            AppLog.warn("Results history deserialization OrderDiagnosisResponse failed. Falling back to Diagnosis", null, e, null);
            try {
                // A value that is neither a String nor a JSONObject fails here as well and yields
                // null.
                JSONObject diagnosisJson = (JSONObject) stored;
                OrderDiagnosisDto dto = OrderDiagnosisDto.Companion.fromJson(diagnosisJson);
                AppLog.verbose("Results history deserialization Diagnosis fallback successful");
                if (dto != null) {
                    response = AppUtils.toOrderDiagnosisResponse(dto);
                }
            } catch (Exception e2) {
                AppLog.warn("Results history Diagnosis fallback failed", null, e2, null);
            }
            return response;
        }
    }

    public final HistorySource currentItem() {
        // Ordinals 0 and 1 (ONLY_RESULTS, RESULTS_WITH_INTERPRETATION) map to the urine item, and
        // 2 (RESULTS_WITH_DIAGNOSIS) maps to the diagnosis item.
        int ordinal = this.displayMode.ordinal();
        if (ordinal == 0 || ordinal == 1) {
            return this.urineHistoryItem;
        }
        if (ordinal != 2) {
            throw new NoWhenBranchMatchedException();
        }
        return this.diagnosisHistoryItem;
    }

    @Override // io.healthy.urine.model.Store.Subscriber
    public void storeDidUpdate() {
        try {
            ArrayList items;
            JSONObject urineJson;
            DisplayMode displayMode;
            Interpretation interpretation;
            ResultsState.ExamResults examResults = this.model.getState().getResultsState().getExamResults();
            if (examResults != null) {
                // areEqual handles nulls on either side; when the ids match, the method does
                // nothing.
                if (!Intrinsics.areEqual(examResults.getLocalId(), this.resultsLocalId)) {
                    AppLog.verbose("ResultHistory found new results in store");
                    this.resultsLocalId = examResults.getLocalId();
                    Iterable<ResultsState.ExamResults.Result> results = examResults.getResults();
                    // Presizes the list to the result count when results is a Collection, and to
                    // 10 otherwise.
                    items = new ArrayList(CollectionsKt.collectionSizeOrDefault(results, 10));
                    for (ResultsState.ExamResults.Result result : results) {
                        // Converts between enums by constant name; a patch or analysis name with
                        // no matching SymptomType or SymptomCategory constant throws, and the
                        // catch at the end rethrows it.
                        items.add(new SymptomItem(SymptomType.valueOf(result.getPatch().name()), result.getValue(), SymptomItem.SymptomCategory.valueOf(result.getAnalysis().name())));
                    }
                    ResultsState.ExamResults.ResultsType resultsType = examResults.getResultsType();
                    ResultsState.ExamResults.InterpretationConfig interpretationConfig = examResults.getInterpretationConfig();
                    Objects.requireNonNull(DisplayMode.Companion);
                    Intrinsics.checkNotNullParameter(resultsType, "resultsType");
                    // Maps each store results type to the display mode of the same meaning; the
                    // branches differ only in underscore placement.
                    switch (resultsType) {
                        case ONLYRESULTS:
                            displayMode = DisplayMode.ONLY_RESULTS;
                            break;
                        case RESULTSWITHDIAGNOSIS:
                            displayMode = DisplayMode.RESULTS_WITH_DIAGNOSIS;
                            break;
                        case RESULTSWITHINTERPRETATION:
                            displayMode = DisplayMode.RESULTS_WITH_INTERPRETATION;
                            break;
                        default:
                            throw new NoWhenBranchMatchedException();
                    }
                    this.displayMode = displayMode;
                    // With no interpretation config, any interpretation restored from the file is
                    // cleared.
                    if (interpretationConfig == null) {
                        interpretation = null;
                    } else {
                        Objects.requireNonNull(Interpretation.Companion);
                        Intrinsics.checkNotNullParameter(interpretationConfig, "interpretationConfig");
                        switch (interpretationConfig.getResultsLevel()) {
                            case NORMAL:
                                interpretation = new Interpretation(Interpretation.ResultsLevel.NORMAL, interpretationConfig.getWithDoctorNotes());
                                break;
                            case MODERATE:
                                interpretation = new Interpretation(Interpretation.ResultsLevel.MODERATE, interpretationConfig.getWithDoctorNotes());
                                break;
                            case SEVERE:
                                interpretation = new Interpretation(Interpretation.ResultsLevel.SEVERE, interpretationConfig.getWithDoctorNotes());
                                break;
                            default:
                                throw new NoWhenBranchMatchedException();
                        }
                    }
                    this.interpretation = interpretation;
                    this.urineResult = new UrineResult(items);
                    // New results drop any earlier diagnosis, so the diagnosis item is hidden
                    // until a diagnosis is set again.
                    this.diagnosis = null;
                    // Runs only after displayMode and urineResult are assigned, so currentItem and
                    // isVisible see the new results.
                    this.resultsVisibility.update(currentItem().isVisible());
                    // Written with the same keys the constructor reads, including "urineResult",
                    // so a reload takes the current-layout path.
                    JSONObject historyJson = new JSONObject();
                    historyJson.put("resultsLocalId", this.resultsLocalId);
                    UrineResult urineResult = this.urineResult;
                    if (urineResult == null) {
                        urineJson = null;
                    } else {
                        try {
                            urineJson = new JSONObject();
                            urineJson.put("createdAt", urineResult.createdAt);
                            JSONArray jSONArray = new JSONArray();
                            Iterator<SymptomItem> it = urineResult.results.iterator();
                            while (it.hasNext()) {
                                jSONArray.put(it.next().toJson());
                            }
                            urineJson.put("patchResults", jSONArray);
                        } catch (Exception e) {
                            AppLog.error("Error converting dip.results.Result object to JSONObject", null, e);
                            urineJson = null;
                        }
                    }
                    // org.json removes the key when the value is null, so absent parts are left
                    // out of the file rather than stored as null.
                    historyJson.put("urineResult", urineJson);
                    OrderDiagnosisResponse orderDiagnosisResponse = this.diagnosis;
                    String serializedDiagnosis;
                    if (orderDiagnosisResponse == null) {
                        serializedDiagnosis = null;
                    } else {
                        // Uses the same shared Json instance and serializer that parseDiagnosis
                        // decodes with.
                        Json json = SerializationKt.getJson();
                        serializedDiagnosis = json.encodeToString(SerializersKt.serializer(json.getSerializersModule(), Reflection.typeOf(OrderDiagnosisResponse.class)), orderDiagnosisResponse);
                    }
                    historyJson.put("diagnosis", serializedDiagnosis);
                    // An enum's toString is its constant name here, which matches the
                    // DisplayMode.valueOf call in the constructor.
                    historyJson.put("resultsType", this.displayMode.toString());
                    Interpretation savedInterpretation = this.interpretation;
                    JSONObject interpretationJson = null;
                    if (savedInterpretation != null) {
                        interpretationJson = new JSONObject();
                        interpretationJson.put("resultsLevel", savedInterpretation.level.toString());
                        interpretationJson.put("withDoctorsNotes", savedInterpretation.withDoctorNotes);
                    }
                    historyJson.put("resultsInterpretation", interpretationJson);
                    // Overwrites the whole file, so only the latest results are kept.
                    this.storage.saveJson(historyJson, "", "resultHistory.json", true, null);
                }
            }
        } catch (Throwable thrown) {
            // Rethrows every failure unchanged, including checked JSONException from the put
            // calls, even though storeDidUpdate declares no checked exceptions.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as it is; the
        // RuntimeException return type lets callers write throw.
        throw (T) thrown;
    }

    /**
     * Implemented only by the two anonymous items built in the constructor, which read
     * ResultHistory's current fields on each call.
     */
    public interface HistorySource {
        Long timestamp();

        public static final class ExpiryCheck {
            // An item expires three days after its timestamp.
            public static boolean isExpired(HistorySource historySource) {
                Number timestamp = historySource.timestamp();
                if (timestamp != null) {
                    // Example: a timestamp exactly 259200000 ms (3 × 24 × 3600 × 1000) before now
                    // gives age 259200000, which meets the >= check and counts as expired. A
                    // missing timestamp never expires.
                    long age = System.currentTimeMillis() - timestamp.longValue();
                    Objects.requireNonNull(ResultHistory.Companion);
                    if (age >= 259200000L) {
                        return true;
                    }
                }
                return false;
            }
        }

        boolean isVisible();
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
        }
    }
}
