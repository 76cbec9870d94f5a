/*
 * Sends an audio clip with a prompt, or a short text-only check, to a generateContent endpoint
 * over HttpURLConnection and returns the result through callbacks. Both public entry points read
 * the key and build the JSON body on the calling thread. They then run the request on one daemon
 * worker thread, which goes through postWithFallback and post. Each outcome that reaches the
 * worker is posted to the main looper, where 2xx bodies are parsed and other replies are turned
 * into a failure kind or message.
 */
package com.cybenia.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import kotlin.text.Charsets

/**
 * A direct REST call to generativelanguage, with no SDK. Primary model with a
 * one-time fallback to the lite model on overload or transport error, exactly
 * one retry total.
 */
object GeminiClient {

    private const val PRIMARY_MODEL = "gemini-3.5-flash"
    private const val FALLBACK_MODEL = "gemini-3.5-flash-lite"

    /** System property that points the client at another server (a stand-in on this machine). */
    const val BASE_URL_PROPERTY = "umt.gemini.baseUrl"

    /**
     * When the property is set it replaces only the scheme-and-host prefix; the versioned path and
     * model name are still appended to it.
     */
    private fun endpointFor(model: String) =
        (System.getProperty(BASE_URL_PROPERTY) ?: "https://generativelanguage.googleapis.com") +
            "/v1beta/models/$model:generateContent"

    private sealed class Part {
        data class Text(val text: String) : Part()
        data class InlineData(val mimeType: String, val base64: String) : Part()
    }

    /**
     * An HTTP reply, including a non-2xx one, is kept apart from getting no reply at all, so the
     * retry rule and the callbacks can handle the two cases differently.
     */
    private sealed class Outcome {
        data class Responded(val code: Int, val body: String) : Outcome()
        data class TransportError(val message: String) : Outcome()
    }

    /**
     * With a single thread, a second call waits until the first one finishes, including any retry
     * pause; being a daemon, the thread does not keep the process alive.
     */
    private val executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "umt-gemini").apply { isDaemon = true }
    }
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Sends the WAV + prompt; delivers the result or a failure on the main thread.
     */
    fun interpret(
        ctx: Context,
        wav: ByteArray,
        manualSource: String?,
        target: String,
        onSuccess: (GeminiResult) -> Unit,
        onFailure: (GeminiFailure) -> Unit
    ) {
        // A missing key is reported at once on the caller's thread, not posted through mainHandler
        // like every other outcome.
        val apiKey = SecureStore.apiKey(ctx)
        if (apiKey.isNullOrBlank()) {
            onFailure(GeminiFailure(FailureKind.AUTH, "no API key saved"))
            return
        }
        // NO_WRAP yields base64 with no line breaks, so the audio sits in one JSON string value.
        val body = buildBody(
            listOf(
                Part.Text(GeminiPrompt.build(manualSource, target)),
                Part.InlineData("audio/wav", Base64.encodeToString(wav, Base64.NO_WRAP))
            )
        )
        executor.execute {
            val outcome = postWithFallback(apiKey, body)
            mainHandler.post {
                when (outcome) {
                    is Outcome.Responded -> if (outcome.code in 200..299) {
                        // A 2xx reply that GeminiParse cannot turn into a result is reported as
                        // CLIP, not NETWORK.
                        val result = GeminiParse.parseResponse(outcome.body)
                        if (result != null) onSuccess(result)
                        else onFailure(GeminiFailure(FailureKind.CLIP, "the reply could not be read"))
                    } else onFailure(
                        GeminiFailure(GeminiError.classify(outcome.code, outcome.body), "HTTP ${outcome.code}")
                    )
                    is Outcome.TransportError -> onFailure(
                        GeminiFailure(FailureKind.NETWORK, outcome.message)
                    )
                }
            }
        }
    }

    /**
     * Sends a tiny text-only prompt to `generateContent` to verify a key.
     * [keyOverride] is used when not blank; otherwise falls back to
     * [SecureStore.apiKey]. onDone(ok, message) on the main thread.
     */
    fun testKey(ctx: Context, keyOverride: String?, onDone: (Boolean, String) -> Unit) {
        // A blank override counts as absent, so the stored key is tested instead.
        val apiKey = keyOverride?.takeIf { it.isNotBlank() } ?: SecureStore.apiKey(ctx)
        if (apiKey.isNullOrBlank()) {
            onDone(false, "no key")
            return
        }
        val body = buildBody(listOf(Part.Text("Reply with the single word: ready")))
        executor.execute {
            val outcome = postWithFallback(apiKey, body)
            mainHandler.post {
                when (outcome) {
                    is Outcome.Responded ->
                        if (outcome.code in 200..299 && GeminiParse.extractText(outcome.body) != null) onDone(true, "ok")
                        else onDone(false, "HTTP ${outcome.code}: ${errorSnippet(outcome.body) ?: "no answer"}")
                    is Outcome.TransportError -> onDone(false, outcome.message)
                }
            }
        }
    }

    /** JSON request body for the given parts. */
    private fun buildBody(parts: List<Part>): String {
        val sb = StringBuilder()
        // The JSON is built by hand; every variable value goes through MiniJson.quote, so only the
        // fixed keys and punctuation are written raw.
        sb.append("""{"contents":[{"parts":[""")
        parts.forEachIndexed { i, part ->
            if (i > 0) sb.append(',')
            when (part) {
                is Part.Text ->
                    sb.append("""{"text":""").append(MiniJson.quote(part.text)).append('}')
                is Part.InlineData ->
                    sb.append("""{"inline_data":{"mime_type":""")
                        .append(MiniJson.quote(part.mimeType))
                        .append(""","data":""").append(MiniJson.quote(part.base64)).append("}}")
            }
        }
        sb.append("""]}],"generationConfig":""")
        // This asks for a JSON reply at temperature 0, so the same input should give answers that
        // are as repeatable as the service allows.
        sb.append("""{"responseMimeType":"application/json","temperature":0}}""")
        return sb.toString()
    }

    // --- transport (one retry total on overload/transport) ------------------

    private fun postWithFallback(apiKey: String, body: String): Outcome {
        val first = post(apiKey, body, PRIMARY_MODEL)
        // Only a missing reply, 503 or 429 leads to a second attempt; any other code, such as 400
        // or 500, is returned as the first outcome unchanged.
        val retryable = when (first) {
            is Outcome.TransportError -> true
            is Outcome.Responded -> first.code == 503 || first.code == 429
        }
        if (!retryable) return first
        // If the pause is interrupted, the interrupt flag is restored and the fallback request is
        // still sent.
        try { Thread.sleep(1500) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
        // The fallback outcome is returned whatever it is, so no more than two requests go out per
        // call.
        return post(apiKey, body, FALLBACK_MODEL)
    }

    private fun post(apiKey: String, body: String, model: String): Outcome {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(endpointFor(model)).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 60_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("x-goog-api-key", apiKey)
            }
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // Non-2xx bodies come from errorStream, which may be null; in that case the body
            // becomes an empty string.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            Outcome.Responded(code, stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "")
        } catch (e: Exception) {
            // Any exception, including a malformed base URL from the property, becomes a
            // TransportError carrying the exception message or, if that is null, the class name.
            Outcome.TransportError(e.message ?: e.javaClass.simpleName)
        } finally {
            // disconnect runs on both success and failure.
            conn?.disconnect()
        }
    }

    /** The API's own error message for the settings test line (truncated). */
    private fun errorSnippet(body: String): String? {
        // Returns null when the body is not JSON, has no error object, or its message is not a
        // string; otherwise the message is cut to 120 characters.
        val err = (MiniJson.parseOrNull(body) as? Map<*, *>)?.get("error") as? Map<*, *>
        return (err?.get("message") as? String)?.take(120)
    }
}
