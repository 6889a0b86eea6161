package io.healthy.dip.eligibility;

import io.healthy.dip.questionnaire.QuestionnaireRepository;
import unnamed.ChatSession;
import unnamed.QuestionnaireResult;

/**
 * Mutable holder. Session, route, questionnaireRepository and questionnaire start null, and mode defaults to CHAT.
 */
public final class EligibilityState {
    public ChatSession session;
    public EligibilityRoute route;
    public QuestionnaireRepository questionnaireRepository;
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
