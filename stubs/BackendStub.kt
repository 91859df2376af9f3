// Stand-in for the SDK's REST backend (not the real service): an okhttp3 mockwebserver Dispatcher serving, from memory and backend-data.json, the endpoints the SDK calls.
package stubs

import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * Keeps consent logs, the DSAR count, idempotent answers and each tenant's receipt chain in memory.
 * A receipt's eventHash is "sha256:" + hex SHA-256 of "<entity id>\n<request body as received>".
 */
class BackendStub(dataFile: File = File("stubs/backend-data.json")) : Dispatcher() {
    private val tenants = Json.parseToJsonElement(dataFile.readText()).jsonObject.getValue("tenants").jsonArray.map { it.jsonObject }
    private val consentLogs = mutableListOf<JsonObject>()
    private val answered = mutableMapOf<String, Pair<Int, String>>()
    private val chainHead = mutableMapOf<String, Pair<Long, String>>()
    private var dsarCount = 0

    /** Starts this stand-in on the loopback address. */
    fun start(): MockWebServer = MockWebServer().also {
        it.dispatcher = this
        it.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        val seg = path.trim('/').split('/')
        val body = request.body.clone().readUtf8()
        val replayKey = request.getHeader("Idempotency-Key")?.let { "${request.method} $path $it" }
        replayKey?.let { answered[it] }?.let { return respond(it.first, it.second) }
        val (status, json) = try {
            when {
                request.method == "GET" && seg.size == 4 && seg[0] == "cookie-banners" && seg[1] == "public" ->
                    200 to data(tenant("id", seg[2])["banners"]?.jsonObject?.get(seg[3]) ?: notFound("No banner for ${seg[3]}"))
                request.method == "GET" && seg.size == 4 && seg[0] == "dsar-requests" && seg[3] == "widget-config" ->
                    200 to data(tenant("slug", seg[2]).getValue("portal"))
                request.method == "POST" && path == "/cookie-consent-logs" -> recordConsent(body)
                request.method == "POST" && path == "/cookie-consent-logs/check" -> checkConsent(body)
                request.method == "POST" && seg.size == 3 && seg[0] == "dsar-requests" && seg[1] == "public" -> fileDsar(seg[2], body)
                else -> notFound("No route for ${request.method} $path")
            }
        } catch (e: Problem) {
            e.status to problem(e.title, e.message!!)
        } catch (e: IllegalArgumentException) {
            400 to problem("Bad request", e.message ?: "Malformed body")
        }
        if (replayKey != null && status < 300) answered[replayKey] = status to json.toString()
        return respond(status, json.toString())
    }

    private fun recordConsent(body: String): Pair<Int, JsonObject> {
        val req = Json.parseToJsonElement(body).jsonObject
        val tenantId = text(req, "tenantId")
        tenant("id", tenantId)
        text(req, "domain")
        if (text(req, "consentAction") !in ACTIONS) throw Problem(422, "Invalid consent action", "consentAction must be one of $ACTIONS")
        val log = JsonObject(req.filterKeys { it in LOG_FIELDS } + mapOf(
            "id" to JsonPrimitive(UUID.randomUUID().toString()),
            "createdAt" to JsonPrimitive(Instant.now().toString()),
        ))
        consentLogs += log
        return 201 to envelope(log, receipt(tenantId, "consent.recorded", text(log, "id"), body))
    }

    private fun checkConsent(body: String): Pair<Int, JsonObject> {
        val req = Json.parseToJsonElement(body).jsonObject
        val (tenantId, domain, visitorId, purpose) = listOf("tenantId", "domain", "visitorId", "purpose").map { text(req, it) }
        tenant("id", tenantId)
        val latest = consentLogs.lastOrNull {
            it["tenantId"]?.jsonPrimitive?.contentOrNull == tenantId && it["domain"]?.jsonPrimitive?.contentOrNull == domain &&
                it["visitorId"]?.jsonPrimitive?.contentOrNull == visitorId
        }
        val accepted = latest?.get("categoriesAccepted")?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
        return 200 to data(buildJsonObject {
            put("hasConsent", purpose in accepted)
            if (latest != null) {
                put("lastDecisionAt", latest.getValue("createdAt"))
                put("consentAction", latest.getValue("consentAction"))
                latest["regulation"]?.let { put("regulation", it) }
            }
        })
    }

    private fun fileDsar(slug: String, body: String): Pair<Int, JsonObject> {
        val tenantId = text(tenant("slug", slug), "id")
        val req = Json.parseToJsonElement(body).jsonObject
        if (text(req, "requestType") !in REQUEST_TYPES) throw Problem(422, "Invalid request type", "requestType must be one of $REQUEST_TYPES")
        if ((req["identifiers"] as? JsonObject).isNullOrEmpty()) throw Problem(422, "Missing identifiers", "At least one identifier is required to find your data.")
        val now = Instant.now()
        val dsar = buildJsonObject {
            put("id", UUID.randomUUID().toString())
            put("referenceNumber", "DSAR-%d-%05d".format(now.atZone(java.time.ZoneOffset.UTC).year, ++dsarCount))
            put("status", "submitted")
            put("slaDeadline", now.plus(30, ChronoUnit.DAYS).toString())
            put("createdAt", now.toString())
        }
        return 201 to envelope(dsar, receipt(tenantId, "dsar.filed", text(dsar, "id"), body))
    }

    private fun receipt(tenantId: String, eventType: String, entityId: String, body: String): JsonObject {
        val digest = MessageDigest.getInstance("SHA-256").digest("$entityId\n$body".toByteArray())
        val hash = "sha256:" + digest.joinToString("") { "%02x".format(it) }
        val previous = chainHead[tenantId]
        val position = (previous?.first ?: 0L) + 1
        chainHead[tenantId] = position to hash
        return buildJsonObject {
            put("id", UUID.randomUUID().toString())
            put("eventType", eventType)
            put("eventHash", hash)
            if (previous != null) put("previousHash", previous.second)
            put("chainPosition", position)
            put("timestamp", Instant.now().toString())
        }
    }

    private fun tenant(field: String, value: String): JsonObject =
        tenants.firstOrNull { it[field]?.jsonPrimitive?.contentOrNull == value } ?: notFound("Unknown tenant $value")

    private fun text(obj: JsonObject, field: String): String =
        (obj[field] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: throw Problem(422, "Invalid request", "$field is required")

    private fun notFound(detail: String): Nothing = throw Problem(404, "Not found", detail)

    private fun data(value: JsonElement) = buildJsonObject { put("data", value) }
    private fun envelope(value: JsonObject, receipt: JsonObject) = buildJsonObject { put("data", value); put("receipt", receipt) }
    private fun problem(title: String, detail: String) = buildJsonObject { put("title", title); put("detail", detail) }
    private fun respond(status: Int, body: String) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body)

    private class Problem(val status: Int, val title: String, detail: String) : Exception(detail)

    private companion object {
        val ACTIONS = listOf("accept_all", "reject_all", "custom", "dismiss")
        val REQUEST_TYPES = listOf("access", "correction", "erasure", "portability", "objection", "withdrawal", "nomination")
        val LOG_FIELDS = setOf("tenantId", "domain", "visitorId", "consentAction", "categoriesAccepted", "categoriesRejected", "regulation")
    }
}
