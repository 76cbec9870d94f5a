// Stand-in for the Gemini API's generateContent endpoint, served on loopback by the JDK's
// HttpServer so that runs here never reach the real service. It does not transcribe or translate:
// its replies are worked out from the request (the languages the prompt names and the length of
// the attached WAV), in the real response envelope. A wrong or missing key is refused as the API
// refuses it (400, "API key not valid").
package geministandin

import com.cybenia.app.MiniJson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * [refusals] maps a model name to the status it answers with (503 overloaded, 429 quota), the way
 * the service answers under load. [models] lists the model of each request, in order.
 */
class GeminiStandIn(private val apiKey: String, port: Int = 0, private val refusals: Map<String, Int> = emptyMap()) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val models = CopyOnWriteArrayList<String>()
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/v1beta/models/") { ex -> ex.use { handle(it) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val model = ex.requestURI.path.substringAfterLast('/').substringBefore(':')
        if (ex.requestMethod != "POST" || !ex.requestURI.path.endsWith(":generateContent")) {
            return reply(ex, 404, error(404, "Not found", "NOT_FOUND"))
        }
        models.add(model)
        // The whole request is read before any answer, as the service does, so a refusal never cuts off the upload.
        val request = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val key = ex.requestHeaders.getFirst("x-goog-api-key")
        if (key != apiKey) return reply(ex, 400, error(400, "API key not valid. Please pass a valid API key.", "INVALID_ARGUMENT"))
        when (refusals[model]) {
            429 -> return reply(ex, 429, error(429, "Resource has been exhausted (e.g. check quota).", "RESOURCE_EXHAUSTED"))
            503 -> return reply(ex, 503, error(503, "The model is overloaded. Please try again later.", "UNAVAILABLE"))
        }
        val body = MiniJson.parseOrNull(request) as? Map<*, *>
        val parts = ((body?.get("contents") as? List<*>)?.firstOrNull() as? Map<*, *>)?.get("parts") as? List<*>
            ?: return reply(ex, 400, error(400, "Invalid JSON payload received.", "INVALID_ARGUMENT"))
        val prompt = parts.mapNotNull { (it as? Map<*, *>)?.get("text") as? String }.joinToString(" ")
        val audio = parts.mapNotNull { (it as? Map<*, *>)?.get("inline_data") as? Map<*, *> }
            .firstOrNull { it["mime_type"] == "audio/wav" }?.get("data") as? String
        val text = if (audio == null) prompt.trim().substringAfterLast(' ') else interpret(prompt, Base64.getDecoder().decode(audio))
        reply(ex, 200, """{"candidates":[{"content":{"parts":[{"text":${MiniJson.quote(text)}}],"role":"model"},"finishReason":"STOP"}]}""")
    }

    /** The model JSON the prompt asks for, made from the named languages and the clip's length. */
    private fun interpret(prompt: String, wav: ByteArray): String {
        fun named(lead: String) = Regex("""$lead (.+?) \(language code ([a-z]+)\)""").find(prompt)?.destructured?.let { (name, code) -> name to code }
        val source = named("The speaker is speaking")
        val target = if ("exactly equal" in prompt) source else named("translate the transcription into")
        val seconds = String.format(Locale.ROOT, "%.1f", wavDataBytes(wav) / 32000.0)
        val original = "[$seconds s of speech in ${source?.first ?: "an undetected language"}]"
        val translation = if (target == source) original else "[$seconds s of speech rendered in ${target?.first}]"
        return """{"detected":${MiniJson.quote(source?.second ?: "und")},"original":${MiniJson.quote(original)},"translation":${MiniJson.quote(translation)}}"""
    }

    /** The length of the WAV's data chunk (its header's own count, else what follows the header). */
    private fun wavDataBytes(wav: ByteArray): Int {
        if (wav.size < 44 || String(wav, 0, 4, Charsets.US_ASCII) != "RIFF") return 0
        val declared = (wav[40].toInt() and 0xFF) or ((wav[41].toInt() and 0xFF) shl 8) or
            ((wav[42].toInt() and 0xFF) shl 16) or ((wav[43].toInt() and 0xFF) shl 24)
        return declared.coerceIn(0, wav.size - 44)
    }

    private fun error(code: Int, message: String, status: String) =
        """{"error":{"code":$code,"message":${MiniJson.quote(message)},"status":"$status"}}"""

    private fun reply(ex: HttpExchange, code: Int, json: String) {
        val bytes = json.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}

/** Starts the stand-in: arguments are the port (0 picks a free one) and the key it accepts. */
fun main(args: Array<String>) {
    val standIn = GeminiStandIn(args.getOrElse(1) { "test-key" }, args.getOrElse(0) { "8765" }.toInt()).start()
    println("Gemini stand-in at ${standIn.baseUrl}, accepting key ${args.getOrElse(1) { "test-key" }}")
}
