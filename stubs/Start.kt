// The start: does the device's part and no more. Starts the stand-in API server with stubs/apps.json
// (or -Dapps=FILE), launches MainActivity as the launcher would, and prints what the screen shows.
package stubs

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.solvonia.network.RetrofitClient
import com.solvonia.vip.MainActivity
import com.solvonia.vip.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val server = ApiServer(ApiServer.load(System.getProperty("apps", "stubs/apps.json")))
        RetrofitClient.baseUrl = server.url
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { server.answered >= 2 } // onCreate and onResume each ask
        idleUntil(500) { false }
        println("WebView loaded: " + shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { println("Dialog: " + texts(it.window!!.decorView)) }
        println("Last toast: " + ShadowToast.getTextOfLatestToast())
        server.stop()
    }
}

// Runs the main looper until done() holds or the time is up
fun idleUntil(millis: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + millis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done() || System.currentTimeMillis() > end) return
        Thread.sleep(20)
    }
}

// The texts that a view tree shows
fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}
