package io.healthy.dip.dob;

import unnamed.ChatSession;

public final class DobFlowConfig {
    /**
     * Starts at CHAT until reassigned; navigator starts null.
     */
    public EntryPoint entry = EntryPoint.CHAT;
    public ChatSession navigator;
    public LoadingState loadingState = LoadingState.IDLE;

    public enum EntryPoint {
        DOB,
        CHAT
    }
}
