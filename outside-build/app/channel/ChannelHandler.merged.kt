// Moved out of src/main/java/app/channel/ChannelHandler.kt: the members merged into ChannelHandler from other
// libraries (credential, location, web-view, task listeners). They implement types that exist nowhere in the
// project; ChannelHandler keeps only its MethodCallHandler role. Original lines: imports 1-56, class header 62-68,
// members 69-450 and 721-736.
package app.channel

import F4.n_2
import I4.S_2
import I4.W_2
import I4.m_2
import I4.x_2
import K3.p_2
import android.app.AppOpsManager
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.http.SslError
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.util.Rational
import android.view.View
import android.webkit.WebStorage
import androidx.core.content.FileProvider
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl
import bridge.ActivityCallback
import bridge.ReleaseJob
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.microsoft.cognitiveservices.speech.translation.SpeechTranslationConfig
import com.wanmei.boyanotra.MainActivity
import app.continuation.D_2
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import m5.o_2
import org.slf4j.helpers.j_2
import s3.N_2
import speech.SpeechJob
import speech.SpeechTranslatorUtil
import speech.SwitchSourceLanguageJob
import speech.SwitchTargetLanguagesJob
import y0.g0_2
import z4.q_2
import z4.r_2

/**
 * One object serves many callback roles: target holds what each role needs and kind picks the
 * branch in the methods that switch on it, while a, b and d cast target directly, so a target of
 * the wrong type fails only when that method runs.
 */
@Suppress("UNCHECKED_CAST")
class ChannelHandler(
    @JvmField val target: Any?,
    @JvmField val kind: Int
) : t3.d_2, OnCompleteListener<Any?>, OnFailureListener, z4.c_2, z4.b_2, J4.c_2, p_2,
    OnSuccessListener<Any?>, q_2 {

    /**
     * Returns true as soon as the view is an instance of any class in the target array, and an
     * empty array gives false.
     */
    override fun a(view: View): Boolean {
        val classes = target as Array<Class<*>>
        for (viewClass in classes) {
            if (viewClass.isInstance(view)) {
                return true
            }
        }
        return false
    }

    /**
     * Passes five values fetched from the container by type to the B3.e_2 constructor, and the
     * executor is looked up under the key held in target, which must be a t3.q_2 here.
     */
    override fun b(container: l1.d_2): Any? {
        return B3.e_2(
            container.a(Context::class.java) as Context,
            (container.a(o3.g_2::class.java) as o3.g_2).f(),
            container.e(t3.q_2.a(B3.f_2::class.java)),
            container.f(G3.b_2::class.java),
            container.d(target as t3.q_2) as Executor
        )
    }

    /**
     * Each branch replies exactly once, with F1.a_2.S of the outcome or, when anything in the try
     * throws, with m1.c_2.l of that error, but the message casts run before the try, so a
     * malformed message throws out of c with no reply.
     */
    override fun c(message: Any?, reply: g0_2) {
        when (kind) {
            6 -> {
                val api = target as I4.q_2
                // The message is a list whose first element is the Long instance identifier,
                // passed with a new I4.p_2 to api.a.b.
                val identifier = (message as List<Any?>)[0] as Long
                val wrapped = try {
                    (api.a.b as I4.b_2).a(I4.p_2(api, 0), identifier)
                    F1.a_2.S(null)
                } catch (e: Throwable) {
                    m1.c_2.l(e)
                }
                reply.d(wrapped)
            }

            7 -> {
                val api = target as m_2
                val args = message as List<Any?>
                // Kind 7 expects two elements: the Long identifier and a String that goes into x_2
                // together with api.
                val identifier = args[0] as Long
                val data = args[1] as String
                val wrapped = try {
                    (api.a.b as I4.b_2).a(x_2(data, api), identifier)
                    F1.a_2.S(null)
                } catch (e: Throwable) {
                    m1.c_2.l(e)
                }
                reply.d(wrapped)
            }

            8 -> {
                target as I4.h_2
                val args = message as List<Any?>
                val error = args[0] as SslError
                val errorType = args[1] as W_2
                val wrapped = try {
                    // Maps the Pigeon error type to SslError's native constant
                    val nativeError = when (errorType) {
                        W_2.DATE_INVALID -> SslError.SSL_DATE_INVALID
                        W_2.EXPIRED -> SslError.SSL_EXPIRED
                        W_2.ID_MISMATCH -> SslError.SSL_IDMISMATCH
                        W_2.INVALID -> SslError.SSL_INVALID
                        W_2.NOT_YET_VALID -> SslError.SSL_NOTYETVALID
                        W_2.UNTRUSTED -> SslError.SSL_UNTRUSTED
                        W_2.UNKNOWN -> throw IllegalArgumentException("$errorType doesn't represent a native value.")
                        else -> -1
                    }
                    // Replies whether the SslError carries that one error, so EXPIRED asks
                    // hasError(SSL_EXPIRED), while UNKNOWN replies with the wrapped
                    // IllegalArgumentException instead.
                    F1.a_2.S(error.hasError(nativeError))
                } catch (e: Throwable) {
                    m1.c_2.l(e)
                }
                reply.d(wrapped)
            }

            else -> {
                // Every kind other than 6, 7 and 8 hands the process-wide WebStorage instance to
                // api.a.b under the given identifier.
                val api = target as I4.h_2
                val identifier = (message as List<Any?>)[0] as Long
                val wrapped = try {
                    (api.a.b as I4.b_2).a(WebStorage.getInstance(), identifier)
                    F1.a_2.S(null)
                } catch (e: Throwable) {
                    m1.c_2.l(e)
                }
                reply.d(wrapped)
            }
        }
    }

    /**
     * A list of two or more elements is an error of code, message and details, and a non-list
     * reply means the channel failed; both cases pass an I4.a_2 to m1.e_2.e and log the instance
     * id, while a list of zero or one element does nothing.
     */
    override fun d(reply: Any?) {
        val instanceId = (target as I4.g_2).a
        if (reply is List<*>) {
            if (reply.size > 1) {
                val code = reply[0] as String
                val message = reply[1] as String
                val details = reply[2] as String?
                m1.e_2.e(I4.a_2(
                    code,
                    message,
                    details
                ))
                Log.e("PigeonProxyApiRegistrar", "Failed to remove Dart strong reference with identifier: $instanceId")
            }
        } else {
            m1.e_2.e(I4.a_2(
                "channel-error",
                "Unable to establish connection on channel: " +
                        "'dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference'.",
                ""
            ))
            Log.e("PigeonProxyApiRegistrar", "Failed to remove Dart strong reference with identifier: $instanceId")
        }
    }

    /**
     * Kind 11 calls the stored no-argument constructor, and every checked failure becomes a
     * RuntimeException; for InvocationTargetException the cause is the constructor's own exception
     * rather than the wrapper.
     */
    override fun e(): Any? {
        return when (kind) {
            11 -> {
                val constructor = target as Constructor<*>
                try {
                    constructor.newInstance()
                } catch (e: InstantiationException) {
                    throw RuntimeException(
                        "Failed to invoke constructor '" + N3.c_2.b(constructor) + "' with no args",
                        e
                    )
                } catch (e: InvocationTargetException) {
                    throw RuntimeException(
                        "Failed to invoke constructor '" + N3.c_2.b(constructor) + "' with no args",
                        e.cause
                    )
                } catch (e: IllegalAccessException) {
                    throw RuntimeException(
                        "Unexpected IllegalAccessException occurred (Gson 2.13.1). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.",
                        e
                    )
                }
            }

            else -> {
                // Any other kind treats target as the Class to instantiate through K3.x_2.a.a, and
                // any Exception from that call is rethrown as a RuntimeException naming the type.
                val type = target as Class<*>
                try {
                    K3.x_2.a.a(type)
                } catch (e: Exception) {
                    throw RuntimeException(
                        "Unable to create instance of $type. Registering an InstanceCreator or a TypeAdapter for this type, or adding a no-args constructor may fix this problem.",
                        e
                    )
                }
            }
        }
    }

    /**
     * POSTs the request body as gzip-compressed JSON to the request URL and returns a d2.c_2 of
     * the status code, a redirect URL or null, and the long parsed from a 200 response body or
     * else 0, while failures in connecting or writing come back as 500 or 400 instead of being
     * thrown.
     */
    @Throws(IOException::class)
    fun sendRequest(request: Any?): d2.c_2 {
        val httpRequest = request as d2.b_2
        val backend = target as d2.d_2

        val url: URL = httpRequest.a
        val requestTag = "TRuntime." + "CctTransportBackend"
        if (Log.isLoggable(requestTag, Log.INFO)) {
            Log.i(requestTag, String.format("Making request to: %s", url))
        }

        val httpURLConnection = httpRequest.a.openConnection() as HttpURLConnection
        // The connect timeout is fixed at 30 seconds, while the read timeout comes from backend.g.
        httpURLConnection.setConnectTimeout(30000)
        httpURLConnection.setReadTimeout(backend.g)
        httpURLConnection.setDoOutput(true)
        // Redirects are not followed here: a 301, 302 or 307 is returned with its Location
        // instead.
        httpURLConnection.setInstanceFollowRedirects(false)
        httpURLConnection.setRequestMethod("POST")
        httpURLConnection.setRequestProperty("User-Agent", String.format("datatransport/%s android/%s", "3.1.8", ""))
        // These headers describe the body written below, which is always gzip-compressed JSON, and
        // they allow a gzipped reply.
        httpURLConnection.setRequestProperty("Content-Encoding", "gzip")
        httpURLConnection.setRequestProperty("Content-Type", "application/json")
        httpURLConnection.setRequestProperty("Accept-Encoding", "gzip")

        // The key header is sent only when the request's c is non-null.
        httpRequest.c?.let {
            httpURLConnection.setRequestProperty("X-Goog-Api-Key", it)
        }

        // Opening outputStream is what connects, so ConnectException and UnknownHostException
        // surface here, and the use blocks close the gzip stream first, which writes its trailer.
        try {
            httpURLConnection.outputStream.use { outputStream ->
                GZIPOutputStream(outputStream).use { gzipOutputStream ->
                    val encoderConfig = backend.a.a as y3.d_2
                    val jsonWriter = y3.e_2(
                        BufferedWriter(OutputStreamWriter(gzipOutputStream)),
                        encoderConfig.a,
                        encoderConfig.b,
                        encoderConfig.c,
                        encoderConfig.d
                    )
                    jsonWriter.e(httpRequest.b)
                    jsonWriter.g()
                    // Flushes the buffered writer so that all JSON reaches the gzip stream before
                    // use closes it, since closing the gzip stream alone would not drain that
                    // buffer.
                    jsonWriter.b.flush()
                }
            }
        } catch (e: ConnectException) {
            j_2.f(e, "CctTransportBackend", "Couldn't open connection, returning with 500")
            return d2.c_2(500, null, 0L)
        } catch (e: UnknownHostException) {
            j_2.f(e, "CctTransportBackend", "Couldn't open connection, returning with 500")
            return d2.c_2(500, null, 0L)
        } catch (e: w3.b_2) {
            j_2.f(e, "CctTransportBackend", "Couldn't encode request, returning with 400")
            return d2.c_2(400, null, 0L)
        } catch (e: IOException) {
            j_2.f(e, "CctTransportBackend", "Couldn't encode request, returning with 400")
            return d2.c_2(400, null, 0L)
        }

        // Reading the response code waits for the reply, and an IOException here is not caught, so
        // it leaves the method.
        val responseCode = httpURLConnection.responseCode
        val statusTag = "TRuntime." + "CctTransportBackend"
        if (Log.isLoggable(statusTag, Log.INFO)) {
            Log.i(statusTag, String.format("Status Code: %d", responseCode))
        }

        j_2.e(
            httpURLConnection.getHeaderField("Content-Type"),
            "CctTransportBackend",
            "Content-Type: %s"
        )
        j_2.e(
            httpURLConnection.getHeaderField("Content-Encoding"),
            "CctTransportBackend",
            "Content-Encoding: %s"
        )

        // For example, a 307 with a Location header returns (307, the URL of that header, 0).
        if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            val newUrlString = httpURLConnection.getHeaderField("Location")
            return d2.c_2(responseCode, URL(newUrlString), 0L)
        }

        // Any other non-200 status returns with no URL and 0, without reading the body.
        if (responseCode != 200) {
            return d2.c_2(responseCode, null, 0L)
        }

        // The body is decompressed only when the server labels it gzip, and e2.m_2.a parses the
        // reader, with its field a becoming the third result value.
        return httpURLConnection.inputStream.use { inputStream ->
            val stream = if ("gzip" == httpURLConnection.getHeaderField("Content-Encoding")) {
                GZIPInputStream(inputStream)
            } else {
                inputStream
            }
            stream.use { body ->
                val nextRequestMillis = e2.m_2.a(BufferedReader(InputStreamReader(body))).a
                d2.c_2(responseCode, null, nextRequestMillis)
            }
        }
    }

    /**
     * On success the callback gets b with no value or c with the result, and on failure a gets the
     * exception, raw for kinds 1 and 2 and converted by a1.b_2.m for kinds 25 to 28 and the
     * default.
     */
    override fun onComplete(task: Task<Any?>) {
        when (kind) {
            1 -> {
                val callback = target as D4.l_2
                if (task.isSuccessful) {
                    callback.b()
                } else {
                    callback.a(task.exception)
                }
            }

            2 -> {
                val callback = target as D4.l_2
                if (task.isSuccessful) {
                    callback.c(task.result)
                } else {
                    callback.a(task.exception)
                }
            }

            // A failed task or a null result reports locationServicesDisabled with a null first
            // argument; otherwise c gets whether flag a or b of response.a.b is set, false when
            // that object is null, so a false and b true gives true.
            14 -> {
                val listener = target as q4.g_2
                if (!task.isSuccessful) {
                    val disabled = O1.b_2.locationServicesDisabled
                    (listener.a as b4.h_2).a(null, disabled.toString(), disabled.toDescription())
                    return
                }

                val response = task.result as Q2.q_2?
                if (response != null) {
                    val states = response.a.b
                    val usable = (states != null && states.a) || (states != null && states.b)
                    (listener.a as b4.h_2).c(usable)
                } else {
                    val disabled = O1.b_2.locationServicesDisabled
                    (listener.a as b4.h_2).a(null, disabled.toString(), disabled.toDescription())
                }
            }

            // Kinds 25 and 26 share their body with the default: the result is cast to N_2 and
            // converted by m1.a_2.B before it reaches c.
            25, 26 -> {
                val callback = target as D4.l_2
                if (task.isSuccessful) {
                    callback.c(m1.a_2.B(task.result as N_2))
                } else {
                    callback.a(a1.b_2.m(task.exception))
                }
            }

            27 -> {
                val callback = target as D4.l_2
                if (task.isSuccessful) {
                    callback.b()
                } else {
                    callback.a(a1.b_2.m(task.exception))
                }
            }

            28 -> {
                val callback = target as D4.l_2
                if (task.isSuccessful) {
                    callback.c(task.result as String)
                } else {
                    callback.a(a1.b_2.m(task.exception))
                }
            }

            else -> {
                val callback = target as D4.l_2
                if (task.isSuccessful) {
                    callback.c(m1.a_2.B(task.result as N_2))
                } else {
                    callback.a(a1.b_2.m(task.exception))
                }
            }
        }
    }

    /**
     * Kind 3 passes an AUTHORIZE_FAILURE error carrying the exception's message to I2.b_2.c with
     * the target, while every other kind logs and reports errorWhileAcquiringPosition without
     * passing the exception on.
     */
    override fun onFailure(exception: Exception) {
        when (kind) {
            3 -> {
                val error = F4.a_2(
                    F4.c_2.AUTHORIZE_FAILURE,
                    exception.message,
                    null
                )
                I2.b_2.c((target as n_2), error)
            }

            else -> {
                Log.e("Geolocator", "Error trying to get last the last known GPS location")
                (target as N1.f_2).b(O1.b_2.errorWhileAcquiringPosition)
            }
        }
    }

    /**
     * Kind 15 calls h on the client with the client's own f, 16 forwards the Location, 18 passes
     * target and value to a static method of CredentialProviderPlayServicesImpl, and any other
     * kind invokes target as a function with the value.
     */
    override fun onSuccess(value: Any?) {
        when (kind) {
            15 -> {
                val response = value as Q2.q_2
                val client = target as P1.e_2
                client.h(client.f)
            }

            16 -> (target as N1.f_2).a(value as Location)
            18 -> CredentialProviderPlayServicesImpl.`$r8$lambda$wBiSTxUbOhG0ep8ucfM6ivfiSz8`(target as W.e_2, value)
            else -> {
                (target as W.g_2).invoke(value)
            }
        }
    }
}

// The "release" branch's hand-inlined lifecycleScope lookup (replaced by context.lifecycleScope):
                // Obtains the activity's lifecycle coroutine scope, creating and registering it on first use
                val lifecycle = context.c
                /**
                 * Loops until it holds a scope: one already stored in lifecycle.a is reused,
                 * otherwise a new one is published with compareAndSet, so racing threads agree on
                 * a single scope.
                 */
                var lifecycleScope: androidx.lifecycle.r_2? = null
                while (lifecycleScope == null) {
                    val scopeRef = lifecycle.a
                    val existing = scopeRef.get() as androidx.lifecycle.r_2?
                    if (existing != null) {
                        lifecycleScope = existing
                    } else {
                        // The new scope's context joins D_2.d() with the f of o_2.a.
                        val scopeContext = m1.c_2.j(D_2.d(), (o_2.a as i5.c_2).f)
                        val created = androidx.lifecycle.r_2(lifecycle, scopeContext)
                        // Retries while the slot stays empty; once another thread fills it, the
                        // outer loop takes that scope and the one created here is dropped without
                        // being started.
                        do {
                            if (scopeRef.compareAndSet(null, created)) {
                                // Only the thread whose compareAndSet succeeds starts the q_2 job,
                                // so that job runs once per stored scope.
                                D_2.t(created, (o_2.a as i5.c_2).f, androidx.lifecycle.q_2(created, null), 2)
                                lifecycleScope = created
                                break
                            }
                        } while (scopeRef.get() == null)
                    }
                }
                /**
                 * Runs ReleaseJob for the result, which must be a b4.h_2, on the scope found above
                 * with o5.e_2.c as its context.
                 */
                D_2.t(
                    lifecycleScope,
                    o5.e_2.c,
                    ReleaseJob(result as b4.h_2, null),
                    2
                ) // 异步释放
