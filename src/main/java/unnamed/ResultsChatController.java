/*
 * Sets up the chat shown on the results screen and routes its events to the screen. The
 * constructor reads the Model once to build a map of per-patch results and eight flags for the
 * chat script, then creates a ScriptedChatSession and registers itself as that session's listener.
 * Triggers from the chat come back through onTrigger and are forwarded to the ResultsViewListener,
 * which outside code assigns and which stays null until then, so every forward is skipped while it
 * is unset. resetChat wraps the current chat in a new LiveValue that the screen reads through
 * chatState.
 */
package unnamed;

import io.healthy.urine.model.ExamState;
import io.healthy.urine.model.Model;
import io.healthy.urine.model.ModelKt;
import io.healthy.urine.model.ResultsState;

import java.util.ArrayList;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class ResultsChatController implements ChatSession.Listener {
    public final Model model;
    public final SessionInfo preferences;
    public final Analytics analytics;
    /**
     * True when the partner transmission status is PENDING or ERROR, and false when it is null or
     * any other value. It is sent to the chat as "partnerFailure".
     */
    public boolean partnerFailed;
    /**
     * Keyed by patch name; the pH patch is stored under "pH", not its enum name.
     */
    public Map<String, ResultItems.Result> resultsMap;

    /**
     * Null until set from outside, including during the constructor, so the resetChat call there
     * never shows the chat.
     */
    public ResultsViewListener listener;
    public LiveValue<ChatSession> chatState;
    public ChatSession chat;

    public ResultsChatController(
            final Model model,
            final SessionInfo preferences,
            final Analytics analytics,
            final AppInfoProvider appUtils,
            final ChatTracker chatTracker,
            final ChatSession chatSession
    ) {
        Intrinsics.checkNotNullParameter(model, "model");
        Intrinsics.checkNotNullParameter(preferences, "preferences");
        Intrinsics.checkNotNullParameter(analytics, "analytics");
        Intrinsics.checkNotNullParameter(appUtils, "appUtils");

        this.model = model;
        this.preferences = preferences;
        this.analytics = analytics;
        ResultsState.ExamResults.InterpretationConfig.ResultsLevel resultsLevel = null;
        chatState = new LiveValue<>();

        ResultsState.PartnerTransmissionStatus partnerTransmissionStatus =
                this.model.getState().getResultsState().getPartnerTransmissionStatus();
        boolean withDoctorNote = false;
        partnerFailed = partnerTransmissionStatus != null &&
                (partnerTransmissionStatus == ResultsState.PartnerTransmissionStatus.PENDING ||
                partnerTransmissionStatus == ResultsState.PartnerTransmissionStatus.ERROR);

        ExamState.ScanSession scanSession = model.getState().getExamState().getScanSession();
        ResultsState.ExamResults examResults;
        Iterable<ResultsState.ExamResults.Result> results;
        // A missing scan session or missing exam results leaves results null, and construction
        // then fails with IllegalStateException.
        if (scanSession != null && (examResults = scanSession.getExamResults()) != null) {
            results = examResults.getResults();
        } else {
            results = null;
        }
        if (results == null) {
            throw new IllegalStateException("ResultsViewModel initialized but the model doesn't contain results");
        }

        // Presizes the list to the result count, or to 10 when the iterable is not a Collection.
        ArrayList resultPairs = new ArrayList(CollectionsKt.collectionSizeOrDefault(results, 10));
        for (ResultsState.ExamResults.Result result : results) {
            Intrinsics.checkNotNullParameter(result, "<this>");
            // the chat expects the pH patch spelled "pH"
            String patchName = Intrinsics.areEqual(result.getPatch().name(), "PH") ? "pH" : result.getPatch().name();
            String value = result.getValue();
            // The analysis enum is translated by name, so valueOf throws if
            // ResultItems.Result.Analysis lacks a constant with the same name.
            ResultItems.Result.Analysis analysis = ResultItems.Result.Analysis.valueOf(result.getAnalysis().name());
            resultPairs.add(new Pair(patchName, new ResultItems.Result(value, analysis)));
        }
        // If two results share a patch name, the pair that comes later in the list wins.
        resultsMap = MapsKt.toMap(resultPairs);

        JSONObject input = appUtils.loadRawJson("chat_input_results");
        // Eight entries, one per key the chat script reads; every index 0 to 7 is filled below
        // before mapOf uses the array.
        Pair[] pairs = new Pair[8];
        Boolean showSurvey = AppUtils.shouldShowSurvey(preferences, model.getState().getClientState().getSurveyUrl(),
                model.getState().getClientState().getSuccessCounter());
        pairs[0] = new Pair<>("showSurvey", showSurvey);

        ExamState.ScanSession levelSession = model.getState().getExamState().getScanSession();
        ResultsState.ExamResults levelResults;
        ResultsState.ExamResults.InterpretationConfig interpretationConfig;
        boolean positiveResults;
        if (levelSession != null && (levelResults = levelSession.getExamResults()) != null
                && (interpretationConfig = levelResults.getInterpretationConfig()) != null) {
            // Positive only for a MODERATE or SEVERE level. Any missing link in the chain gives
            // false.
            positiveResults = Utils.isElevatedResult(interpretationConfig);
        } else {
            positiveResults = false;
        }
        pairs[1] = new Pair<>("positiveResults", positiveResults);

        Boolean acrOnly = model.getState().getResultsState().getShowAcrResultOnly();
        pairs[2] = new Pair<>("acrOnly", acrOnly);

        boolean hasBloodPressureOption = model.getState().getPreScanFlowState().getHasBloodPressureOption();
        boolean withSurvey = AppUtils.shouldShowSurvey(preferences, model.getState().getClientState().getSurveyUrl(),
                model.getState().getClientState().getSuccessCounter());
        // Both flags true gives BLOOD_PRESSURE_WITH_SURVEY, blood pressure without survey gives
        // BLOOD_PRESSURE_WITHOUT_SURVEY, and no blood pressure option gives WITHOUT_BLOOD_PRESSURE
        // whatever the survey flag is.
        String flowType = hasBloodPressureOption && withSurvey ? "BLOOD_PRESSURE_WITH_SURVEY"
                : hasBloodPressureOption && !withSurvey ? "BLOOD_PRESSURE_WITHOUT_SURVEY" : "WITHOUT_BLOOD_PRESSURE";
        pairs[3] = new Pair<>("resultsFlowType", flowType);

        pairs[4] = new Pair<>("partnerFailure", partnerFailed);

        Boolean withFollowupKit = model.getState().getClientState().getEnableFollowupTests();
        pairs[5] = new Pair<>("withFollowupKit", withFollowupKit);

        ExamState.ScanSession noteSession = model.getState().getExamState().getScanSession();
        if (noteSession != null) {
            ResultsState.ExamResults noteResults = noteSession.getExamResults();
            if (noteResults != null) {
                ResultsState.ExamResults.InterpretationConfig noteConfig = noteResults.getInterpretationConfig();
                if (noteConfig != null) {
                    // Stays false unless the session, results and interpretation config are all
                    // present.
                    withDoctorNote = noteConfig.getWithDoctorNotes();
                }
            }
        }
        pairs[6] = new Pair<>("withDoctorNote", withDoctorNote);

        ExamState.ScanSession resultsLevelSession = model.getState().getExamState().getScanSession();
        if (resultsLevelSession != null) {
            ResultsState.ExamResults levelExamResults = resultsLevelSession.getExamResults();
            if (levelExamResults != null) {
                ResultsState.ExamResults.InterpretationConfig levelConfig = levelExamResults.getInterpretationConfig();
                if (levelConfig != null) {
                    resultsLevel = levelConfig.getResultsLevel();
                }
            }
        }
        String levelName;
        // A missing results level is sent as an empty string rather than null.
        if (resultsLevel == null || (levelName = resultsLevel.name()) == null) {
            levelName = "";
        }
        pairs[7] = new Pair<>("resultsLevel", levelName);

        Map info = MapsKt.mapOf(pairs);

        // Bundles the raw script JSON loaded as "chat_input_results", the flag map and the results
        // map for the scripted session.
        ChatInputConfig config = new ChatInputConfig(input, info, resultsMap);
        ChatEventSource eventSource = analytics.getEventSource();
        boolean soundOn = model.getState().getScanFlowState().isSoundOn();
        ScriptedChatSession session = new ScriptedChatSession(
                config,
                chatTracker,
                eventSource,
                soundOn
        );
        chat = session;
        // Triggers from the session reach onTrigger only after this assignment.
        session.listener = this;
        // Runs last, so chatState wraps the fully configured session.
        resetChat();
    }

    @Override
    public void onTrigger(final String triggerName, final Object trigger) {
        Intrinsics.checkNotNullParameter(triggerName, "triggerName");
        switch (triggerName) {
            case "RESULT_FLOW_WILL_FINISH": {
                // The in-app review is requested only when the scan flow state allows it.
                if (!model.getState().getScanFlowState().getShowInAppReview()) {
                    break;
                }
                final ResultsViewListener listener = this.listener;
                if (listener == null) {
                    break;
                }
                listener.requestInAppReview();
                break;
            }
            case "RESULTS_GO_TO_BLOOD_PRESSURE": {
                final ResultsViewListener listener = this.listener;
                if (listener == null) {
                    break;
                }
                listener.openBloodPressure();
                break;
            }
            case "RESULT_FLOW_FINISH_WITH_SURVEY_BUTTON_CLICK": {
                final ResultsViewListener listener = this.listener;
                if (listener == null) {
                    break;
                }
                // The boolean tells the listener whether the flow finished through the survey
                // button (true) or the plain finish button (false).
                listener.onFlowFinished(true);
                break;
            }
            case "RESULT_FLOW_FINISH_BUTTON_CLICK": {
                final ResultsViewListener listener = this.listener;
                if (listener == null) {
                    break;
                }
                listener.onFlowFinished(false);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void toggleSound() {
        // Sound state is toggled in the model, with analytics passed along to
        // ModelKt.toggleChatSound.
        ModelKt.toggleChatSound(model, analytics);
    }

    public void cancelChat() {
        final ResultsViewListener listener = this.listener;
        if (listener != null) {
            listener.showCancellationDialog();
        }
        // The cancel event is tracked even when no listener is set to show the dialog.
        analytics.track(AnalyticsEvent.CANCEL, new Object[]{"Results Chat"}, true);
    }

    public final void resetChat() {
        // fresh state bound to the current chat session
        LiveValue<ChatSession> state = new LiveValue<>();
        // A new LiveValue replaces the old one instead of updating it, so readers must fetch
        // chatState again after a reset to see the current instance.
        state.update(chat);
        Intrinsics.checkNotNullParameter(state, "<set-?>");
        chatState = state;
        final ResultsViewListener listener = this.listener;
        if (listener != null) {
            listener.showChat();
        }
    }
}
