package io.healthy.dip.pcp

/** Where the PCP screen stands: its questionnaire open, or answered (or skipped) and sent. */
enum class PcpState { PCP_QUESTIONNAIRE, PCP_FINISHED }

/**
 * Why the PCP screen cannot go on: the questionnaire could not be had (OpenFailure), the answers
 * did not reach the server (RequestFailure) or it refused them (ResponseFailure), or it no longer
 * takes this questionnaire (InvalidQuestionnaire).
 */
enum class PcpError { OpenFailure, ResponseFailure, RequestFailure, InvalidQuestionnaire }
