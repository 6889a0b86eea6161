package io.healthy.dip.dob;

import unnamed.ChatSession;

public final class DobFlowConfig {
    /**
     * Starts at CHAT until reassigned; chatSession starts null.
     */
    public EntryPoint entry = EntryPoint.CHAT;
    public ChatSession chatSession;
    public LoadingState loadingState = LoadingState.IDLE;

    public enum EntryPoint {
        DOB,
        CHAT
    }
}
