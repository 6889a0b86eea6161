/*
 * Holds client settings and session values as one serializable state object, with defaults for
 * missing fields. Its nested serializer reads JSON that has older key names by passing the tree
 * through updateKeys with old-to-new key pairs before the generated decoder runs.
 */
package io.healthy.urine.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonTransformingSerializer
import unnamed.AppUtils

/**
 * When decoding, a field absent from the JSON gets its default, so globalId and deviceUuid get
 * fresh AppUtils.generateUuid values.
 */
@Serializable
data class ClientState(var isSkipEnabled: Boolean = false,
                       var successCounter: Int = 0,
                       var sessionToken: String? = null,
                       var globalId: String = AppUtils.generateUuid(),
                       var singleKit: Boolean = false,
                       var isSingleFrameEnabled: Boolean = false,
                       var partner: String = "",
                       var patientId: String? = null,
                       var deviceUuid: String = AppUtils.generateUuid(),
                       var termsUrl: String = "https://company.example/docs/dip-eu/e2e/terms-and-conditions/",
                       var privacyUrl: String = "",
                       var consentUrl: String = "",
                       var surveyUrl: String = "",
                       var faqUrl: String = "https://company.example/docs/dip-eu/e2e/faq/",
                       var supportEmail: String = "support@company.example",
                       var supportNumber: String = "",
                       var isConsented: Boolean = true,
                       var enableFollowupTests: Boolean = false,
                       var isSubsequentTest: Boolean = false

) {
    /**
     * Only deserialization is transformed, and encoding is left unchanged.
     */
    class UpdateKeysSerializer(private val oldKeysToNewKeys: List<Pair<String, String>>) :
        JsonTransformingSerializer<ClientState>(serializer()) {

        override fun transformDeserialize(element: JsonElement): JsonElement {
            // The generated serializer sees the keys as updateKeys returns them.
            return updateKeys(element, oldKeysToNewKeys)
        }
    }
}
