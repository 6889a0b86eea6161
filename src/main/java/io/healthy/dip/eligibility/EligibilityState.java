package io.healthy.dip.eligibility;

import io.healthy.dip.questionnaire.QuestionnaireRepository;
import unnamed.ChatSession;
import unnamed.QuestionnaireResult;

/**
 * Mutable holder. Session, route, result and questionnaire start null, and mode defaults to CHAT.
 */
public final class EligibilityState {
    public ChatSession session;
    public EligibilityRoute route;
    public QuestionnaireRepository result;
    public QuestionnaireResult questionnaire;

    public enum EligibilityRoute {
        BOOTS_IR,
        ONLINE
    }

    public enum EligibilityMode {
        CHAT,
        QUESTIONNAIRE
    }

    public EligibilityMode mode = EligibilityMode.CHAT;
}
