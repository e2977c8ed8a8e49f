/*
 * Robolectric tests that start MainActivity against a MockWebServer and drive it the way the page,
 * WeChat and the photo picker would. launch() builds the activity and polls until WXManager's
 * private static wxapi is set, which happens once the app id fetch has finished. Before each test,
 * reset() clears that field and sets release build tags. The test's own start() queues the app id
 * reply first. call() fakes a page bridge message by passing a bridge URL to the WebView client,
 * then reads the JavaScript the bridge answered with. After each test, every launched activity is
 * destroyed before the server shuts down. Start instead points at a real server and only prints
 * what it sees.
 */
package com.drasarel.dxs

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.*
import android.net.Uri
import android.os.Bundle
import android.os.Looper.getMainLooper
import android.view.View
import android.webkit.*
import com.drasarel.dxs.wxapi.*
import com.github.lzyzsd.jsbridge.BridgeWebViewClient
import com.luck.picture.lib.basic.PictureSelectorSupporterActivity
import com.luck.picture.lib.config.SelectorProviders
import com.luck.picture.lib.entity.LocalMedia
import com.tencent.mm.opensdk.modelbiz.ChooseCardFromWXCardPackage
import okhttp3.mockwebserver.*
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.*
import java.awt.image.BufferedImage
import java.io.File
import java.lang.reflect.Proxy
import java.security.MessageDigest
import java.time.Duration
import java.util.Random
import javax.imageio.ImageIO

/**
 * Runs the tasks queued on the main looper, so posted callbacks, dialogs and toasts take effect
 * before an assertion reads them.
 */
fun idle() = shadowOf(getMainLooper()).idle()

// Runs the main looper until done() or 10 s have passed
fun until(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    // Polls every 20 ms and idles the looper each round, so work that background threads post back
    // (network replies, compression results) gets run; check throws "timed out" once 10 s have
    // passed.
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        idle()
    }
}

/**
 * A static field, read and written with a null receiver. Non-null means the app id fetch has set
 * WeChat up; setting it back to null makes the next launch() wait again.
 */
val wxapi = WXManager::class.java.getDeclaredField("wxapi").apply { isAccessible = true }

/**
 * Every controller that launch() builds, so close() can destroy them all after each test.
 */
val started = ArrayList<ActivityController<*>>()

// MainActivity as Android starts it, once its app id fetch has set WXManager up
fun launch(baseUrl: String): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("baseUrl", baseUrl)).setup()
        .also { started += it; until { wxapi.get(null) != null } }.get()

// "title/message" of each confirm popup on screen
fun popups() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().filter { it.isShowing }
    .mapNotNull { dialog -> shadowOf(dialog).message?.let { "${shadowOf(dialog).title}/$it" } }

// The start (README)
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // The baseUrl system property picks the server, with a local one on port 8000 as the
        // fallback.
        val web = launch(System.getProperty("baseUrl", "http://127.0.0.1:8000")).findViewById<WebView>(R.id.webView)
        // Gives the network half a second, then runs what it posted; nothing here is asserted, the
        // results are only printed.
        Thread.sleep(500)
        idle()
        println("page: ${shadowOf(web).lastLoadedUrl}\nuser agent: ${web.settings.userAgentString}\npopups: ${popups()}")
        ShadowToast.getLatestToast()?.let { println("toast: " + ShadowToast.getTextOfLatestToast()) }
    }
}

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val server = MockWebServer()
    /**
     * The trailing slash is trimmed so that "$base/wap/..." has a single slash.
     */
    private val base by lazy { server.url("/").toString().trimEnd('/') }

    @Before
    fun reset() {
        // Clears the WeChat API so launch() waits for this test's own fetch; the release-keys tags
        // keep the build from counting as rooted.
        wxapi.set(null, null)
        ShadowBuild.setTags("release-keys")
    }

    @After
    fun close() {
        // MainActivity leaves EventBus only when destroyed
        started.forEach { it.destroy() }
        started.clear()
        // Runs after the activities are destroyed, so none of them is still talking to the server.
        server.shutdown()
    }

    private fun start(appId: String? = "wx1"): WebView {
        // Queues the reply to the app id fetch the activity makes at start; for "wx1" it is
        // {"msg":"ok","code":0,"appId":"wx1"}. A null appId queues nothing, so the test can queue
        // its own reply or none.
        appId?.let { server.enqueue(MockResponse().setBody("""{"msg":"ok","code":0,"appId":"$it"}""")) }
        return launch(base).findViewById(R.id.webView)
    }

    // The page's bridge call; returns the JavaScript the bridge answered with
    private fun call(web: WebView, handlerName: String, data: String? = null): String? {
        val message = JSONObject().put("handlerName", handlerName).put("data", data).put("callbackId", "cb1")
        // The URL the page's hidden frame would navigate to: MESSAGE_URL followed by the encoded
        // JSON, which BridgeWebView.dispatch decodes.
        val url = Uri.parse(BridgeWebViewClient.MESSAGE_URL + Uri.encode(message.toString()))
        // A dynamic proxy stands in for WebResourceRequest and answers every method with the URL,
        // which serves a client that reads only url.
        val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> url }
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request as WebResourceRequest)
        idle()
        // The answer comes back through evaluateJavascript under callbackId cb1, which is the
        // string answer() builds.
        return shadowOf(web).lastEvaluatedJavascript
    }

    private fun answer(data: String) = "WebViewJavascriptBridge._answer(\"cb1\", ${JSONObject.quote(data)})"

    @Test
    fun startLoadsLoginPage() {
        val web = start()
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertEquals(WebSettings.LOAD_NO_CACHE, web.settings.cacheMode)
        assertTrue(web.settings.userAgentString.startsWith("dongxingApp "))
        assertEquals("$base/wap/boe-h5/#/login", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun rootWarningOnlyOnRootedDevice() {
        start()
        assertEquals(listOf<String>(), popups())
        // reset() is called by hand between launches so the second launch waits for its own fetch.
        reset()
        ShadowBuild.setTags("test-keys")
        start()
        assertEquals(listOf("注意/您的设备已被root，存在安全风险"), popups())
    }

    @Test
    fun appIdFetch() {
        start()
        assertEquals("wx1", WXManager::class.java.getDeclaredField("wxAppid").apply { isAccessible = true }.get(null))
        assertEquals(listOf<String>(), popups())
        reset()
        // Three failing fetches in turn: an empty appId, a reply with an empty body, and a server
        // that is shut down.
        start("")
        reset()
        server.enqueue(MockResponse())
        start(null)
        reset()
        server.shutdown()
        start(null)
        // Popups from every launch in this test stay listed, and the network failure can arrive
        // late, so the test waits for all three.
        until { popups().size == 3 }
        assertEquals(listOf("注意/微信appid未能获取", "注意/微信appid未能获取", "注意/请检查您的网络"), popups())
    }

    @Test
    fun getAppInfoAnswersManifestVersion() {
        assertEquals(answer("""{"versionName":"1.0","versionCode":"1"}"""), call(start(), "getAppInfo"))
    }

    @Test
    fun sendChooseCardReqGoesToWeChat() {
        // An empty app id, with no WeChat package installed yet, gives only the "not installed"
        // toast.
        val web = start("")
        call(web, "sendChooseCardReq")
        assertEquals("未检测到微信安装", ShadowToast.getTextOfLatestToast())
        // The WeChat SDK's signature constant is read by reflection, so the fake com.tencent.mm
        // package carries the signature the SDK expects.
        val signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE")
        signature.isAccessible = true
        shadowOf(web.context.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            signatures = arrayOf(Signature(signature.get(null) as String))
        })
        // WeChat's side: the request arrives as the selection args of a query
        var args: Array<String>? = null
        shadowOf(web.context.contentResolver).setCursor(object : BaseCursor() {
            override fun setQuery(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) { args = a }
            override fun close() {}
        })
        call(web, "sendChooseCardReq")
        assertEquals("微信调起失败", ShadowToast.getTextOfLatestToast())
        // With the empty app id, the request fails before any query reaches the fake WeChat
        // provider, so args stays null.
        assertNull(args)

        reset()
        // A fresh launch with app id wx1 lets the request through to the provider.
        call(start(), "sendChooseCardReq")
        val sent = args!!
        // The timestamp, which is also sent as the nonce (sent[5]).
        val time = sent[4]
        assertEquals(listOf("wx1", "SHA1", "INVOICE", time, "1"), listOf(sent[0], sent[2], sent[7], sent[5], sent[8]))
        assertEquals(System.currentTimeMillis() / 1000.0, time.toDouble(), 5.0)
        // The sign is the uppercase hex SHA-1 of key=value pairs in key order, each followed by &.
        // With time 1000 the input is
        // app_id=wx1&card_type=INVOICE&nonce_str=1000&time_stamp=1000&.
        val sign = MessageDigest.getInstance("SHA-1")
            .digest("app_id=wx1&card_type=INVOICE&nonce_str=$time&time_stamp=$time&".toByteArray())
        assertEquals(sign.joinToString("") { "%02X".format(it) }, sent[3])
    }

    @Test
    fun weChatAnswerReachesPage() {
        val web = start()
        call(web, "sendChooseCardReq")
        val cards = """[{"card_id":"c1","encrypt_code":"e1"}]"""
        // The intent extras WeChat would send back: the Resp fields plus the _mmessage entries the
        // SDK reads.
        val extras = Bundle().apply {
            ChooseCardFromWXCardPackage.Resp().apply { cardItemList = cards }.toBundle(this)
            putString("wx_token_key", "com.tencent.mm.openapi.token")
            putString("_mmessage_content", "weixin://")
            putInt("_mmessage_sdkVersion", 1)
            putString("_mmessage_appPackage", "com.tencent.mm")
            putByteArray("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a("weixin://", 1, "com.tencent.mm"))
        }
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java, Intent().putExtras(extras)).setup().get()
        // The entry activity finishes after handing the cards to the page, as the answer to the
        // earlier bridge call cb1.
        assertTrue(entry.isFinishing)
        assertEquals(answer(cards), shadowOf(web).lastEvaluatedJavascript)
        // Writes an empty Resp's fields over the same bundle; the entry activity still finishes.
        ChooseCardFromWXCardPackage.Resp().toBundle(extras)
        assertTrue(Robolectric.buildActivity(WXEntryActivity::class.java, Intent().putExtras(extras)).setup().get().isFinishing)
    }

    /**
     * Random pixels from a fixed seed compress badly as JPEG, so the 500 px file comes out over
     * 100 KB while the 40 px one stays small.
     */
    private fun jpeg(side: Int) = File(RuntimeEnvironment.getApplication().cacheDir, "$side.jpg").also {
        val image = BufferedImage(side, side, BufferedImage.TYPE_INT_RGB)
        val random = Random(1)
        for (x in 0 until side) for (y in 0 until side) image.setRGB(x, y, random.nextInt())
        ImageIO.write(image, "jpg", it)
    }

    @Test
    fun fileInputPicksCompressedPhoto() {
        val web = start()
        // Lets a second of delayed main-looper work run before the file chooser opens.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Starts non-null, so the check after onCancel shows that the callback really set it to
        // null.
        var picked: Array<Uri?>? = emptyArray()
        shadowOf(web).webChromeClient.onShowFileChooser(web, { picked = it }, null)
        assertEquals(PictureSelectorSupporterActivity::class.java.name,
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
        val config = SelectorProviders.getInstance().selectorConfig
        assertTrue(config.imageEngine is GlideEngine && config.chooseMode == 1 && config.selectionMode == 1 && config.isDisplayCamera)

        val (big, small) = jpeg(500) to jpeg(40)
        val compressed = HashMap<String?, String?>()
        config.compressFileEngine.onStartCompress(web.context, arrayListOf(Uri.fromFile(big), Uri.fromFile(small))) { source, result ->
            compressed[source] = result
        }
        // Compression reports back asynchronously, one call per file.
        until { compressed.size == 2 }
        // The small file comes back under its own path, uncompressed, while the big one is written
        // into Luban's disk cache.
        assertEquals(small.path, compressed[small.path])
        val result = File(compressed[big.path]!!)
        assertTrue(big.length() > 100 * 1024 && result.exists() && "luban_disk_cache" in result.path)

        config.onResultCallListener.onResult(arrayListOf(LocalMedia().apply {
            path = big.path; compressPath = result.path; isCompressed = true
        }))
        // The page receives the compressPath, not the original path, as its Uri.
        assertEquals(listOf(Uri.fromFile(result)), picked!!.toList())
        config.onResultCallListener.onCancel()
        assertNull(picked)
    }

    @Test
    fun backButtonOnSsoPages() {
        val web = start()
        val back = (web.context as MainActivity).findViewById<View>(R.id.backImg)
        // Records each URL in the shadow's history before loading it, so goBack has something to
        // count against.
        val open = { url: String -> shadowOf(web).pushEntryToHistory(url); web.loadUrl(url); idle() }
        val (sso, home) = "$base/sso/vuepages/dist/index.html" to "$base/wap/boe-h5/#/home"
        shadowOf(web).performSuccessfulPageLoadClientCallbacks()
        open(home)
        open(sso)
        // The back button shows only while an sso page is open and hides again on the home page.
        assertEquals(View.VISIBLE, back.visibility)
        open(home)
        assertEquals(View.GONE, back.visibility)
        open(sso)
        back.performClick()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertEquals(View.GONE, back.visibility)
    }

    @Test
    fun loadingPopupWhilePageLoads() {
        val web = start()
        // The client's callbacks are called directly; between them, the latest dialog is the
        // loading popup.
        shadowOf(web).webViewClient.onPageStarted(web, "$base/wap/boe-h5/#/login", null)
        val loading = ShadowDialog.getLatestDialog()
        assertTrue(loading.isShowing)
        shadowOf(web).webViewClient.onPageFinished(web, "$base/wap/boe-h5/#/login")
        assertFalse(loading.isShowing)
    }

    @Test
    fun defaultHandlerAnswersUnknownHandler() {
        // No handler is named noSuchHandler, so the default handler answers, giving back "hello".
        assertEquals(answer("hello"), call(start(), "noSuchHandler", "hello"))
    }
}
