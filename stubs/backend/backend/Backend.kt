package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.LocalDate
import java.time.Period
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * A STAND-IN FOR THE APP'S BACKEND, which cannot be had here. A small HTTP server on 127.0.0.1
 * (the JDK's com.sun.net.httpserver, any free port) that serves every endpoint Server calls, keeps
 * its state in memory and computes each answer from what the app sent:
 * - verification codes are random; the SMS goes to this stand-in's log and to the phone (Phone), as
 *   an SMS gateway would deliver it; a right code gives a nonce, the nonce a session token (known
 *   patient) or a new patient, whose first date of birth checked is kept as theirs;
 * - a call without a session token it issued is refused;
 * - orders are made by init, questionnaires come from backend/backend.json, answers and PCP
 *   answers are kept per order, the PCP confirmation status follows them; a remote validation
 *   takes a non-blank answer that matches the pattern its params may name;
 * - exams, uploaded images and traces, and blood-pressure measurements are kept; a colour board QR
 *   id is valid when its last digit is the sum of its other digits mod 10;
 * - exam results come from the addExam request and the exam's uploaded trace: a failed run gives
 *   its boundary as the error; a good run's trace lists the colour of each of the stick's patches
 *   in the stick type's order (stickPatches), and each patch gets the value and analysis of the
 *   nearest colour on its scale (colorScales in backend.json). A trace with no readable stick
 *   (none uploaded, or not one colour for each patch) gives the error unreadableStick. The
 *   results level is normal with no positive patch, moderate with one and severe with more; a
 *   raised level comes with a doctor's note. The result date is the exam's own time.
 * Refusals are JSON {"message": …} with the status Server maps (400, 401, 404, 409, 412).
 */
class Backend : Closeable {
    private val data = Json.parseToJsonElement(javaClass.getResource("/backend/backend.json")!!.readText()).jsonObject
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val random = SecureRandom()

    class Patient(val id: String, val phoneNumber: String, var dateOfBirth: String?, val partner: String)

    class Order(val id: String, val patientId: String, var status: String?) {
        var answers: JsonObject? = null
        var pcpAnswers: JsonObject? = null
        var pcpSkipped = false
    }

    class Exam(val id: String, val orderId: String, val request: JsonObject) {
        val images = mutableMapOf<String, Int>()
        var trace: ByteArray? = null
    }

    /** What the stand-in printed: requests, and the verification codes it "sent". */
    val log = CopyOnWriteArrayList<String>()
    val patients = data.getValue("patients").jsonArray.map {
        val p = it.jsonObject
        Patient(UUID.randomUUID().toString(), p.str("phoneNumber"), p.str("dateOfBirth"), p.str("partner"))
    }.toMutableList()
    val orders = LinkedHashMap<String, Order>()
    val exams = mutableMapOf<String, Exam>()
    val measurements = mutableListOf<Pair<String, JsonObject>>()
    val logs = mutableListOf<JsonObject>()
    private val codes = mutableMapOf<String, String>()
    private val nonces = mutableMapOf<String, String>()
    private val sessions = mutableMapOf<String, Patient>()

    val url: String get() = "http://127.0.0.1:${http.address.port}"

    /** Apps older than this are blocked at init (blockFlow invalidAppVersion). */
    var minAppVersion: String = data.getValue("minAppVersion").jsonPrimitive.content

    fun start() = apply {
        http.createContext("/") { exchange -> exchange.use { answer(it) } }
        http.start()
        say("Backend stand-in listening at $url")
    }

    override fun close() = http.stop(0)

    private class Refused(val status: Int, message: String) : Exception(message)

    private class Call(val method: String, val path: List<String>, val query: Map<String, String>, val bytes: ByteArray, val token: String?) {
        fun json(): JsonObject = runCatching { Json.parseToJsonElement(String(bytes)).jsonObject }
            .getOrElse { throw Refused(400, "Body is not a JSON object") }
    }

    @Synchronized
    private fun answer(exchange: HttpExchange) {
        val uri = exchange.requestURI
        val call = Call(
            exchange.requestMethod,
            uri.path.trim('/').split('/'),
            uri.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            },
            exchange.requestBody.readBytes(),
            exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "),
        )
        val (status, body) = try {
            200 to route(call)
        } catch (e: Refused) {
            e.status to buildJsonObject { put("message", e.message) }
        }
        say("${call.method} ${uri.path} -> $status")
        val out = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, out.size.toLong())
        exchange.responseBody.write(out)
    }

    private fun route(c: Call): JsonObject {
        val p = c.path
        val endpoint = "${c.method} ${p[0]}"
        return when {
            endpoint == "POST datalog" -> ok().also { logs += c.json() }
            endpoint == "POST verification" && p.getOrNull(1) == "send-verification-code" -> sendCode(c.json())
            endpoint == "POST verification" && p.getOrNull(1) == "validate-verification-code" -> checkCode(c.json())
            endpoint == "GET auth" && p.getOrNull(1) == "session-token" -> sessionToken(c.query["session_nonce"], c.query["phone_number"])
            endpoint == "POST auth" && p.getOrNull(1) == "create-patient" -> createPatient(c.json())
            else -> authorized(c, patientOf(c))
        }
    }

    private fun authorized(c: Call, patient: Patient): JsonObject {
        val p = c.path
        return when ("${c.method} ${p[0]}") {
            "POST init" -> init(c.json(), patient)
            "GET flow-configuration" -> data.getValue("flowConfiguration").jsonObject
            "GET questions" -> order(p, patient).let {
                buildJsonObject { put("eligibility", questionnaire("eligibility")); put("symptoms", questionnaire("symptoms")) }
            }
            "POST setQuestionnaireAnswers" -> order(p, patient).let { order ->
                val body = c.json()
                listOf("eligibility", "symptoms").forEach { checkVersion(it, body.obj(it)) }
                order.answers = body
                ok()
            }
            "GET nextFlow" -> nextFlow(order(p, patient), patient)
            "GET pcp-questionnaire" -> order(p, patient).let { buildJsonObject { put("pcp", questionnaire("pcp")) } }
            "POST pcp-answers" -> order(p, patient).let { order ->
                order.pcpAnswers = c.json().obj("pcp").also { checkVersion("pcp", it) }
                ok()
            }
            "POST skippedPcp" -> order(p, patient).let { it.pcpSkipped = true; ok() }
            "GET getPcpConfirmationStatus" -> {
                val order = orders.values.lastOrNull { it.patientId == patient.id } ?: throw Refused(404, "No order")
                val status = when {
                    order.pcpAnswers != null -> "PENDING"
                    order.pcpSkipped -> "SKIPPED"
                    else -> "NOT_SUBMITTED"
                }
                buildJsonObject { put("status", status) }
            }
            "POST answerRemoteValidation" -> remoteValidation(c.json())
            "POST patient-identity-verification" -> {
                // The app may send a time with the day (yyyy-MM-ddTHH:mmZ): the day is compared.
                val dateOfBirth = c.json().str("dateOfBirth").take(10)
                when (patient.dateOfBirth) {
                    null -> ok().also { patient.dateOfBirth = dateOfBirth }
                    dateOfBirth -> ok()
                    else -> throw Refused(400, "Date of birth does not match")
                }
            }
            "POST updateOrderStatus" -> order(p, patient).let {
                it.status = c.json().strOrNull("status")
                ok()
            }
            "POST addExam" -> {
                val body = c.json()
                val order = orders[body.obj("examData").str("orderId")]?.takeIf { it.patientId == patient.id }
                    ?: throw Refused(404, "Unknown order")
                val exam = Exam(UUID.randomUUID().toString(), order.id, body).also { exams[it.id] = it }
                buildJsonObject { put("examId", exam.id) }
            }
            "POST uploadImage" -> exam(p, patient).let {
                if (c.bytes.isEmpty() || p.size < 3) throw Refused(400, "No image")
                it.images[p[2]] = c.bytes.size
                ok()
            }
            "POST uploadTrace" -> exam(p, patient).let {
                // A trace is gzip: it starts with the bytes 1f 8b.
                if (c.bytes.size < 2 || c.bytes[0] != 0x1f.toByte() || c.bytes[1] != 0x8b.toByte()) throw Refused(400, "Trace is not gzip")
                it.trace = c.bytes
                ok()
            }
            "GET validateColorBoardQr" -> {
                val digits = p.getOrNull(1).orEmpty().filter(Char::isDigit).map(Char::digitToInt)
                val valid = digits.size > 1 && digits.last() == digits.dropLast(1).sum() % 10
                buildJsonObject { put("valid", valid) }
            }
            "GET getExamResults" -> results(exam(p, patient))
            "POST addMeasurement" -> {
                val body = c.json()
                if (body.strOrNull("type") != "blood_pressure") throw Refused(400, "Unknown measurement type")
                val values = body.obj("values")
                if (values.int("systole") <= values.int("diastole")) throw Refused(400, "Systole must be above diastole")
                measurements += patient.id to values
                ok()
            }
            else -> throw Refused(404, "No endpoint ${c.method} /${p.joinToString("/")}")
        }
    }

    private fun sendCode(body: JsonObject): JsonObject {
        val phone = body.str("phoneNumber")
        if (!phone.matches(Regex("\\+?[0-9]{6,15}"))) throw Refused(400, "Invalid phone number")
        val code = (1..6).map { random.nextInt(10) }.joinToString("")
        codes[phone] = code
        val sms = "your verification code is $code"
        say("SMS to $phone: $sms")
        Phone.receiveSms(sms)
        return ok()
    }

    private fun checkCode(body: JsonObject): JsonObject {
        val phone = body.str("phoneNumber")
        if (codes[phone] == null || codes[phone] != body.str("code")) throw Refused(400, "Wrong verification code")
        codes.remove(phone)
        val nonce = UUID.randomUUID().toString()
        nonces[nonce] = phone
        return buildJsonObject { put("sessionNonce", nonce) }
    }

    private fun sessionToken(nonce: String?, phone: String?): JsonObject {
        if (nonce == null || nonces[nonce] != phone) throw Refused(401, "Unknown session nonce")
        val matches = patients.filter { it.phoneNumber == phone }
        if (matches.size > 1) throw Refused(409, "More than one patient has this phone number")
        val patient = matches.firstOrNull() ?: throw Refused(412, "Patient creation required")
        nonces.remove(nonce)
        return session(patient)
    }

    private fun createPatient(body: JsonObject): JsonObject {
        val nonce = body.str("sessionNonce")
        val phone = body.str("phoneNumber")
        if (nonces[nonce] != phone) throw Refused(401, "Unknown session nonce")
        if (patients.any { it.phoneNumber == phone }) throw Refused(409, "A patient has this phone number")
        nonces.remove(nonce)
        val patient = Patient(UUID.randomUUID().toString(), phone, null, "").also { patients += it }
        return session(patient)
    }

    private fun session(patient: Patient): JsonObject {
        val token = UUID.randomUUID().toString()
        sessions[token] = patient
        return buildJsonObject {
            put("sessionToken", token)
            put("patientId", patient.id)
            put("partner", patient.partner)
        }
    }

    private fun patientOf(c: Call): Patient = sessions[c.token] ?: throw Refused(401, "Unknown session token")

    /**
     * The order named in the init request when it is this patient's, else a new one. The answer
     * is the init settings with the order's id.
     */
    private fun init(body: JsonObject, patient: Patient): JsonObject {
        val order = body.strOrNull("orderId")?.let { orders[it] }?.takeIf { it.patientId == patient.id }
            ?: Order(UUID.randomUUID().toString(), patient.id, null).also { orders[it.id] = it }
        body.strOrNull("status")?.let { order.status = it }
        val outdated = body.strOrNull("appVersion")?.let { version(it) < version(minAppVersion) } ?: false
        return JsonObject(data.getValue("init").jsonObject + ("orderId" to JsonPrimitive(order.id)) +
            listOfNotNull(if (outdated) "blockFlow" to JsonPrimitive("invalidAppVersion") else null))
    }

    /**
     * The flow after the exam, from the order and its patient: a patient whose date of birth shows
     * the data's minimum age may talk to a doctor (the analysis chat's eligibility), the symptoms
     * are asked until the order has answers, the survey follows an order that has an exam, and a
     * patient who signed in with a phone number has consented.
     */
    private fun nextFlow(order: Order, patient: Patient): JsonObject {
        val rules = data.getValue("nextFlow").jsonObject
        val age = patient.dateOfBirth?.let { Period.between(LocalDate.parse(it), LocalDate.now()).years }
        return buildJsonObject {
            putJsonObject("chatDependencies") {
                putJsonObject("analysis") { put("value", age != null && age >= rules.int("onlineDoctorMinAge")) }
                putJsonObject("symptoms") { put("value", if (order.answers == null) "ask" else "answered") }
            }
            putJsonObject("serverProperties") {
                if (exams.values.any { it.orderId == order.id }) put("surveyUrl", rules.str("surveyUrl"))
                put("isConsented", patient.phoneNumber.isNotEmpty())
            }
        }
    }

    /** "7.4.0" as comparable numbers, e.g. 7004000. */
    private fun version(name: String) = name.split('.').take(3).map { it.toIntOrNull() ?: 0 }
        .let { parts -> (parts + listOf(0, 0, 0)).take(3).fold(0) { total, part -> total * 1000 + part } }

    private fun remoteValidation(body: JsonObject): JsonObject {
        val id = body.str("questionnaireId")
        val name = listOf("eligibility", "symptoms", "pcp").firstOrNull { questionnaire(it).str("id") == id }
            ?: throw Refused(404, "Unknown questionnaire $id")
        checkVersion(name, body)
        val answer = body["answer"]
        val given = when (answer) {
            null -> false
            is JsonPrimitive -> !answer.contentOrNull.isNullOrBlank()
            is JsonArray -> answer.isNotEmpty()
            is JsonObject -> answer.isNotEmpty()
        }
        // A field's params may name a pattern its text answer must match.
        val pattern = (body["params"] as? JsonObject)?.strOrNull("pattern")
        val matches = pattern == null || (answer as? JsonPrimitive)?.contentOrNull.orEmpty().matches(Regex(pattern))
        return buildJsonObject {
            put("valid", given && matches)
            if (!given) put("message", "An answer is required") else if (!matches) put("message", "This answer is not valid")
        }
    }

    private fun results(exam: Exam): JsonObject {
        val algo = exam.request.obj("algoData")
        val output = algo.obj("clientAlgoOutput")
        val patches = data.getValue("stickPatches").jsonObject[algo.strOrNull("stickType")]?.jsonArray
        val colors = exam.trace?.let { trace ->
            runCatching { Json.parseToJsonElement(GZIPInputStream(trace.inputStream()).reader().readText()).jsonObject }
                .getOrNull()?.get("patches") as? JsonArray
        }
        val error = when {
            output["success"]?.let { (it as? JsonPrimitive)?.booleanOrNull } != true ->
                output.strOrNull("boundaryError") ?: "algorithmFailure"
            (output["validFrames"] as? JsonPrimitive)?.intOrNull == 0 -> "noValidFrames"
            patches == null -> "unknownStick"
            colors?.size != patches.size -> "unreadableStick"
            else -> null
        }
        val levels = if (error != null) emptyMap() else patches!!.zip(colors!!).associate { (patch, color) ->
            val name = (patch as JsonPrimitive).content
            name to data.getValue("colorScales").jsonObject.getValue(name).jsonArray.map { it.jsonObject }
                .minBy { distance(it.str("color"), (color as JsonPrimitive).content) }
        }
        val positives = levels.values.count { it.str("analysis") == "positive" }
        return buildJsonObject {
            if (error != null) {
                put("error", error)
            } else {
                putJsonObject("results") {
                    levels.forEach { (name, level) ->
                        putJsonObject(name) {
                            put("value", level.str("value"))
                            put("analysis", level.str("analysis"))
                        }
                    }
                }
                putJsonObject("interpretationConfig") {
                    put("resultsLevel", if (positives == 0) "normal" else if (positives == 1) "moderate" else "severe")
                    put("withDoctorNotes", positives > 0)
                }
            }
            put("resultDate", exam.request.obj("examData").getValue("clientCreatedAt"))
            put("resultsType", if (error == null) "resultsWithInterpretation" else "onlyResults")
        }
    }

    /** The squared distance of two colours written as #rrggbb. */
    private fun distance(a: String, b: String) = (0..2).sumOf { i ->
        val channel = { color: String -> color.removePrefix("#").substring(2 * i, 2 * i + 2).toInt(16) }
        (channel(a) - channel(b)).let { it * it }
    }

    private fun questionnaire(name: String) = data.getValue("questionnaires").jsonObject.getValue(name).jsonObject

    private fun checkVersion(name: String, sent: JsonObject) {
        val current = questionnaire(name)
        if (sent.strOrNull("questionnaireId") != current.str("id") || sent.int("questionnaireVersion") != current.int("version")) {
            throw Refused(412, "Not the current $name questionnaire")
        }
    }

    private fun order(p: List<String>, patient: Patient) =
        orders[p.getOrNull(1)]?.takeIf { it.patientId == patient.id } ?: throw Refused(404, "Unknown order")

    private fun exam(p: List<String>, patient: Patient) =
        exams[p.getOrNull(1)]?.takeIf { orders[it.orderId]?.patientId == patient.id } ?: throw Refused(404, "Unknown exam")

    private fun ok() = JsonObject(emptyMap())

    private fun say(line: String) {
        log += line
        println("[backend] $line")
    }

    companion object {
        /**
         * Starts a stand-in and points the app at it: the System properties dip.server.url and
         * dip.logs.url that AppConfiguration reads.
         */
        @JvmStatic
        fun startForApp(): Backend = Backend().start().also {
            System.setProperty("dip.server.url", it.url)
            System.setProperty("dip.logs.url", "${it.url}/datalog")
        }

        private fun JsonObject.strOrNull(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

        private fun JsonObject.str(key: String) = strOrNull(key) ?: throw Refused(400, "Missing $key")

        private fun JsonObject.int(key: String) = (this[key] as? JsonPrimitive)?.intOrNull ?: throw Refused(400, "Missing $key")

        private fun JsonObject.obj(key: String) = this[key] as? JsonObject ?: throw Refused(400, "Missing $key")
    }
}
