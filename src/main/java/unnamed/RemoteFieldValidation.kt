/*
 * Holds one form field's name, index, payload and rules, so that invoking it runs the repository's
 * validation for that field and returns the repository's result unchanged.
 */
package unnamed

import org.json.JSONObject

class RemoteFieldValidation(
    private val formViewModel: FormViewModel,
    private val fieldName: String,
    private val fieldIndex: Int,
    private val payload: JSONObject,
    private val formField: Form.Field
) {
    /**
     * Passes the field's own validation rules along with the payload to the form repository.
     */
    suspend operator fun invoke(): Any? =
        formViewModel.formRepository.validate(fieldName, fieldIndex, payload, formField.validation)
}
