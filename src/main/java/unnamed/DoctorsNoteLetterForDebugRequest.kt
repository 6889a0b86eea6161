package unnamed

/**
 * What DoctorsNoteRepository.getDoctorsNoteForDebug is asked with; nothing builds one yet and the
 * only repository reads nothing from it.
 */
class DoctorsNoteLetterForDebugRequest
