/*
 * Abstract source of doctor's note letters, read by order id or by a debug request; both
 * suspending calls return a sealed result, Success with letter text or Failure, isRecoverable
 * false by default.
 */
package io.healthy.dip.history

import androidx.annotation.Keep

import unnamed.DoctorsNoteLetterForDebugRequest
import unnamed.Server

@Keep
abstract class DoctorsNoteRepository(var server: Server) {
    abstract suspend fun getDoctorsNoteFromServer(orderId: String): DoctorsNoteResult
    abstract suspend fun getDoctorsNoteForDebug(doctorsNoteLetterForDebugRequest: DoctorsNoteLetterForDebugRequest): DoctorsNoteResult

    sealed class DoctorsNoteResult {
        data class Success(val letterContent: String) : DoctorsNoteResult()
        data class Failure(val isRecoverable: Boolean = false) : DoctorsNoteResult()
    }
}
