/*
 * Keeps one questionnaire kind and its answers as encrypted JSON files in the store's
 * questionnaires folder, named after the kind, for example SYMPTOMSQuestionnaire.json and
 * SYMPTOMSAnswers.json. The questionnaire is read at most once per instance, while the answers are
 * read anew on each call. of gives a fresh instance over the same store.
 */
package io.healthy.dip.questionnaire

import io.healthy.urine.core.QuestionnaireResponse
import io.healthy.urine.model.json
import org.json.JSONObject
import unnamed.JsonFileStore

/**
 * One kind of questionnaire in the questionnaire store (questionnaires/<KIND>Questionnaire.json,
 * encrypted), with the answers given to it: its id and version are the meta data the questionnaire
 * screens send answers under.
 */
class QuestionnaireRepository(private val store: JsonFileStore, val kind: Kind = Kind.ELIGIBILITY) {
    enum class Kind { ELIGIBILITY, SYMPTOMS, PCP }

    /**
     * Lazy and cached: a questionnaire saved after the first read stays unseen by this instance,
     * and only a new instance from of sees it. A missing file, or one that is not a JSON object,
     * gives null.
     */
    private val stored by lazy {
        (store.readJson(FOLDER, "${kind}Questionnaire.json", shouldEncrypt = true) as? JSONObject)?.let {
            json.decodeFromString<QuestionnaireResponse>(it.toString())
        }
    }

    /** The stored questionnaire, or null when none was fetched. */
    fun getQuestionnaire(): QuestionnaireResponse? = stored

    /**
     * Both id and version throw IllegalStateException when no questionnaire of this kind is
     * stored.
     */
    val id: String get() = checkNotNull(stored) { "No $kind questionnaire" }.id
    val version: Int get() = checkNotNull(stored) { "No $kind questionnaire" }.version

    /** The same store's repository of another kind. */
    fun of(kind: Kind) = QuestionnaireRepository(store, kind)

    fun saveQuestionnaire(questionnaire: QuestionnaireResponse) {
        // Encodes through the app's json into an org.json object, because the store takes a
        // JSONObject.
        store.saveJson(JSONObject(json.encodeToString(QuestionnaireResponse.serializer(), questionnaire)), FOLDER, "${kind}Questionnaire.json", shouldEncrypt = true)
    }

    fun saveAnswers(answers: JSONObject) {
        // Answers are kept per kind, beside that kind's questionnaire file.
        store.saveJson(answers, FOLDER, "${kind}Answers.json", shouldEncrypt = true)
    }

    /** The answers saved last, or none. */
    fun getAnswers(): JSONObject = store.readJson(FOLDER, "${kind}Answers.json", shouldEncrypt = true) as? JSONObject ?: JSONObject()

    private companion object {
        const val FOLDER = "questionnaires"
    }
}
