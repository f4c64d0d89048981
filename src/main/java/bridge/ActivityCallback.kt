package bridge

import com.wanmei.boyanotra.MainActivity

/**
 * Speech results for the Dart side: kind 0 a recognised result, 1 a partial one, 4 an error. Each is sent on the
 * activity's speech channel from the main thread.
 */
class ActivityCallback(private val activity: MainActivity, private val kind: Int) :
    (String, Map<String, String>) -> Unit, (String) -> Unit {

    override fun invoke(text: String, translations: Map<String, String>) {
        send(if (kind == 0) "onResult" else "onPartial", mapOf("text" to text, "translations" to translations))
    }

    override fun invoke(error: String) {
        send("onError", error)
    }

    private fun send(method: String, arguments: Any?) {
        activity.runOnUiThread { activity.speechChannel.invokeMethod(method, arguments) }
    }
}
