/*
 * Declares only the nested Result type, which pairs a patch's result text with one of three
 * analysis categories.
 */
package unnamed

/**
 * The results the results chat shows, by patch name.
 */
class ResultItems {
    /** One patch result; the chat script reads it as {patch.result} and {patch.analysis}. */
    data class Result(val result: String, val analysis: Analysis) {
        enum class Analysis { IRRELEVANT, NEGATIVE, POSITIVE }
    }
}
