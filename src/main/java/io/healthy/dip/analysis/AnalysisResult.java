package io.healthy.dip.analysis;

import unnamed.ChatSession;

/**
 * Mutable result holder. description and detail start empty rather than null. consent, errorCode
 * and chatSession stay null until set.
 */
public final class AnalysisResult {
    public enum ErrorCode {
        BOUNDARY_COLOR,
        BOUNDARY_NORMALIZER,
        BOUNDARY_STICK,
        BOUNDARY_SHADOW,
        BOUNDARY_FOCUS,
        BOUNDARY_REFLECTION,
        BOUNDARY_GENERAL,

        BOUNDARY_STICK_FACE_DOWN,

        SENDING_NETWORK,
        SENDING_INFO,
        SENDING_SUPPORT,

        INVALID_ID_NUMBER,
        RESULTS_DRY_STICK,
        RESULTS_FLOW_MISMATCH,
        USED_QR,
        RESULTS_GENERAL_ERROR,
        EXAM_CORRUPTED,
        NEXT_FLOW_FATAL_ERROR,
        GET_QUESTIONS_FATAL_ERROR,
        STORE_LOCATOR_CUSTOM_URL_FATAL_ERROR,
        GET_DOCTORS_NOTE_FATAL_ERROR
    }

    public enum ConsentStatus {
        CONSENT,
        CONSENT_WARNING
    }

    public ConsentStatus consent;
    public AnalysisResult.ErrorCode errorCode;
    public String description = "";
    public String detail = "";
    /** Shown with the consent step. */
    public String privacyUrl;
    public String termsUrl;
    public ChatSession chatSession;
}
