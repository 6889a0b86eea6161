/*
 * Wraps a Response callback as an Answer handler, passing each answer straight through.
 */
package io.healthy.dip.questionnaire

import unnamed.Answer
import unnamed.Response

class AnswerTextCallback(val callback: (Response) -> Unit) :
    (Answer) -> Unit {

    override fun invoke(answer: Answer) {
        callback(answer)
    }

}
