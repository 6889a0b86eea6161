/*
 * Repository that ignores the server and both inputs, answering every call at once with Success
 * holding an empty letter string, so it never yields Failure.
 */
package io.healthy.dip.history

import androidx.annotation.Keep

import unnamed.DoctorsNoteLetterForDebugRequest
import unnamed.Server

@Keep
class EmptyDoctorsNoteRepository(server: Server) : DoctorsNoteRepository(server) {
    override suspend fun getDoctorsNoteFromServer(orderId: String): DoctorsNoteResult.Success = DoctorsNoteResult.Success("")
    override suspend fun getDoctorsNoteForDebug(doctorsNoteLetterForDebugRequest: DoctorsNoteLetterForDebugRequest) = DoctorsNoteResult.Success("")
}
