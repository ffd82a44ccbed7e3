/*
 * Tests the search tab, the search screen and HttpClientUtil with every HTTP call routed to a
 * local MockWebServer. setUp swaps HttpClientUtil's shared client for one whose interceptor
 * records each call's timeouts and rewrites its URL to the server; tearDown restores the saved
 * client and stops the server. The server answers every request with the current suggestions body,
 * so a test chooses the reply by setting that field before typing.
 */
package me.vd.lib.browser.search

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.tencent.mmkv.MMKV
import me.vd.lib.browser.BrowserTestSupport
import me.vd.lib.browser.BrowserTestSupport.waitUntil
import me.vd.lib.browser.R
import me.vd.lib.browser.base.AppConfig
import me.vd.lib.browser.http.HttpClientUtil
import me.vd.lib.browser.webview.WebviewActivity
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SearchScreensTest {

    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private val timeouts = CopyOnWriteArrayList<Int>()
    /**
     * Read when the test instance is constructed, before setUp replaces it, so tearDown can
     * restore the original.
     */
    private val realClient = HttpClientUtil.okHttpClient
    @Volatile
    private var suggestions = "[\"\",[]]"

    @Before
    fun setUp() {
        MMKV.initialize(app)
        BrowserTestSupport.resetHost()
        AppConfig.getInstance().localSettingCallback = BrowserTestSupport.Settings(userId = 7L)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(suggestions)
        }
        // Port 0 lets the system pick a free port, and the interceptor reads server.port for each
        // request.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // the suggestion host is the local server: every request the client makes goes there
        HttpClientUtil.okHttpClient = OkHttpClient.Builder()
            .connectTimeout(1, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                timeouts += chain.connectTimeoutMillis()
                // The connect and read timeouts are appended per call, so the first two entries
                // belong to the first request. The list is copy-on-write because OkHttp runs this
                // interceptor on its own threads.
                timeouts += chain.readTimeoutMillis()
                val url = chain.request().url().newBuilder().scheme("http").host("127.0.0.1").port(server.port).build()
                chain.proceed(chain.request().newBuilder().url(url).build())
            }.build()
    }

    @After
    fun tearDown() {
        HttpClientUtil.okHttpClient = realClient
        server.shutdown()
        BrowserTestSupport.resetHost()
    }

    private fun openTab(): Pair<AppCompatActivity, SearchFragment> {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = SearchFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return host to fragment
    }

    private fun input(root: View) = root.findViewById<EditText>(R.id.etInput)

    @Test
    fun searchTabSavesTheKeywordAndShowsItOnTheNextOpen() {
        val (host, fragment) = openTab()
        val field = input(fragment.requireView())
        field.requestFocus()
        field.setText("funny cats")
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)

        val started = shadowOf(host).nextStartedActivity
        assertEquals(WebviewActivity::class.java.name, started.component!!.className)
        val browser = Robolectric.buildActivity(WebviewActivity::class.java, started).setup().get()
        // A search from the tab must open the browser on a query in which the space is encoded as
        // a plus.
        assertTrue(shadowOf(browser.mWebView).lastLoadedUrl.endsWith("q=funny+cats"))

        val (_, next) = openTab()
        val view = next.requireView()
        waitUntil("history shown") {
            view.findViewById<RecyclerView>(R.id.flSearchHistories).adapter?.itemCount == 1
        }
        assertEquals("funny cats   ", view.findViewById<TextView>(R.id.historyContentTv).text.toString())
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.searchHistoryContainer).visibility)
    }

    @Test
    fun suggestionsComeFromTheSuggestionServerWithTheClientTimeouts() {
        suggestions = "[\"cat\",[\"cat videos\",\"cats & dogs\"]]"
        val (_, fragment) = openTab()
        val view = fragment.requireView()
        val field = input(view)
        field.requestFocus()
        field.setText("cat")

        val list = view.findViewById<RecyclerView>(R.id.rv_automatic_word)
        waitUntil("suggestions") { list.adapter!!.itemCount == 2 }
        assertEquals(View.VISIBLE, list.visibility)
        // Earlier typing may have sent other requests, so recorded requests are taken in order
        // until one asks for cat. A one-second wait that returns null ends the sequence, and first
        // then throws.
        val request = generateSequence { server.takeRequest(1, TimeUnit.SECONDS) }.first { it.requestUrl.queryParameter("q") == "cat" }
        assertEquals("firefox", request.requestUrl.queryParameter("output"))
        // This client was built with a one-second connect timeout, so expecting 10 000 and 20 000
        // passes only if the code under test sets its own timeouts on the call.
        assertEquals(listOf(10_000, 20_000), timeouts.take(2))
    }

    @Test
    fun aNetworkFailureWithoutMessageStillReachesTheCaller() {
        // IOException() carries a null message; the test requires onFail to be called even so.
        HttpClientUtil.okHttpClient = OkHttpClient.Builder().addInterceptor { throw IOException() }.build()
        val failed = CountDownLatch(1)
        HttpClientUtil.request(server.url("/").toString(), object : HttpClientUtil.HttpCallback<String> {
            override fun onSuccess(rsp: String) {}
            override fun onFail(code: Int, msg: String) = failed.countDown()
        })
        assertTrue(failed.await(5, TimeUnit.SECONDS))
    }

    @Test
    fun searchScreenEncodesTheQueryAndShowsAFailureOnTheMainThread() {
        val screen = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val field = input(screen.window.decorView)
        field.requestFocus()
        field.setText("a&b #c+d")
        // The value read back equals what was typed, so &, space, # and + must all have been
        // percent-encoded rather than read as URL syntax.
        assertEquals("a&b #c+d", server.takeRequest(5, TimeUnit.SECONDS)!!.requestUrl.queryParameter("q"))
        ShadowToast.reset()

        // With the server down, the next request fails. waitUntil keeps idling the main looper, so
        // the toast appears only if the failure is handled there.
        server.shutdown()
        field.setText("next")
        waitUntil("failure toast") { ShadowToast.getTextOfLatestToast() != null }
        assertNotNull(ShadowToast.getLatestToast())
    }
}
