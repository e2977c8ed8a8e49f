/*
 * Hosts a web app in a bridge WebView and links it to native features. onCreate reads an optional
 * base URL override, sets up the WebView, starts fetching the WeChat app id on a background
 * thread, and loads the login page. Page JavaScript calls named bridge handlers.
 * "sendChooseCardReq" stores the page's callback, which is answered later when an EventBus String
 * message arrives on the main thread. File inputs in the page are served by an image picker that
 * compresses the chosen image before handing its file URI back.
 */
package com.drasarel.dxs

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.drasarel.dxs.wxapi.WXManager
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.github.lzyzsd.jsbridge.BridgeWebViewClient
import com.github.lzyzsd.jsbridge.CallBackFunction
import com.github.lzyzsd.jsbridge.DefaultHandler
import com.google.gson.Gson
import com.lahm.library.EasyProtectorLib
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.config.SelectModeConfig
import com.luck.picture.lib.engine.CompressFileEngine
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView

import java.io.File
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import top.zibin.luban.Luban
import top.zibin.luban.OnNewCompressListener

class MainActivity : AppCompatActivity() {

    private lateinit var webView: BridgeWebView
    private lateinit var xPopupLoading: BasePopupView
    private lateinit var backImg: LinearLayout

    /**
     * Default server root. onCreate replaces it when the launching intent carries a "baseUrl"
     * extra, and both the login page and the app id request are built from it.
     */
    private var baseUrl = "http://10.249.66.49"

    /**
     * Holds the callback from the latest "sendChooseCardReq" call, and each new call overwrites
     * it. It stays null until the page makes that call, so an event arriving earlier is not
     * delivered.
     */
    private var sendChooseCardReqCallback: CallBackFunction? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before initWxSDK and loadUrl, which both build URLs from baseUrl.
        intent.getStringExtra("baseUrl")?.let { baseUrl = it }

        // Only shows a warning dialog, and setup continues either way.
        if (EasyProtectorLib.checkIsRoot()) {
            XPopup.Builder(this).asConfirm("注意", "您的设备已被root，存在安全风险") { }.show()
        }

        setContentView(R.layout.activity_main)

        //注册
        EventBus.getDefault().register(this)

        // A single loading dialog that onPageStarted shows and onPageFinished dismisses.
        xPopupLoading = XPopup.Builder(this).asLoading()

        webView = findViewById<BridgeWebView>(R.id.webView)
        //清除
        webView.clearCache(false)
        val webSettings = webView.getSettings()

        webSettings.domStorageEnabled = true
        // Together with clearCache(false) above, this makes pages load from the network rather
        // than from cache.
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        webSettings.javaScriptEnabled = true

        // The default handler receives bridge messages sent without a handler name.
        webView.setDefaultHandler(DefaultHandler())

        this.initWxSDK()

        webView.loadUrl("$baseUrl/wap/boe-h5/#/login")


        //useragent
        val userAgent = webView.settings.userAgentString
        // Prefixes the stock agent string, so "Mozilla/5.0 ..." becomes "dongxingApp Mozilla/5.0
        // ...".
        webView.settings.userAgentString = "dongxingApp $userAgent"
        Log.d("useragnet=", webView.settings.userAgentString)

        //监听了Webview的回调，打开文件选择时触发
        webView.setWebChromeClient(object : WebChromeClient() {
            // Returning true means this method owns filePathCallback, which must later receive one
            // value: a URI array on selection, or null on cancel.
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri?>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {

                // Opens a single-selection, images-only gallery with a camera entry, and does not
                // read fileChooserParams such as the accepted types.
                PictureSelector.create(this@MainActivity)
                    .openGallery(SelectMimeType.TYPE_IMAGE)
                    .setSelectionMode(SelectModeConfig.SINGLE)
                    .setImageEngine(GlideEngine.getInstance())
                    .setCompressEngine(object : CompressFileEngine {
                        override fun onStartCompress(
                            context: Context?,
                            source: ArrayList<Uri>?,
                            call: OnKeyValueResultCallbackListener?
                        ) {
                            // Luban skips files smaller than 100 KB via ignoreBy(100). Each result
                            // is reported back keyed by its original source path.
                            Luban.with(this@MainActivity)
                                .load(source)
                                .ignoreBy(100)
                                .setCompressListener(object : OnNewCompressListener {
                                    override fun onStart() {

                                    }

                                    override fun onSuccess(source: String?, compressFile: File?) {
                                        call?.onCallback(source, compressFile?.absolutePath)
                                    }

                                    override fun onError(source: String?, e: Throwable?) {
                                        // A null path tells the picker that compressing this
                                        // source failed.
                                        call?.onCallback(source, null)
                                    }

                                }).launch()
                        }

                    })
                    .isDisplayCamera(true)
                    .forResult(object : OnResultCallbackListener<LocalMedia> {
                        override fun onResult(result: ArrayList<LocalMedia>) {
                            try {
                                if (filePathCallback != null) {
                                    // Only the first item is used, which matches SINGLE selection
                                    // mode. The file path is wrapped in a one-element array, as
                                    // the WebView callback expects.
                                    val uri = Uri.fromFile(File(result[0].availablePath))
                                    val uris = Array<Uri?>(1) { uri }
                                    filePathCallback.onReceiveValue(uris)
                                }
                            } catch (err: Exception) {
                                Toast.makeText(
                                    this@MainActivity,
                                    err.localizedMessage,
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }

                        override fun onCancel() {
                            // Null tells the WebView the selection was cancelled.
                            filePathCallback?.onReceiveValue(null)
                        }

                    })

                return true
            }

        })

        webView.setWebViewClient(object : BridgeWebViewClient(webView) {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                return super.shouldOverrideUrlLoading(view, request)
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                Log.d("url===", url.toString())

                // The back button is visible only while the URL contains the SSO page path, and
                // every other page hides it.
                if (url.toString().contains("/sso/vuepages/dist/index.html")) {
                    backImg.visibility = View.VISIBLE
                } else {
                    backImg.visibility = View.GONE
                }

                // Shown on every page start, including redirects, and hidden again in
                // onPageFinished.
                xPopupLoading.show()
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                xPopupLoading.dismiss()
                super.onPageFinished(view, url)
            }
        })


        // Triggers the native card request and keeps the page's callback. The reply is sent later
        // from onSendChooseCardReq, not from this handler.
        webView.registerHandler("sendChooseCardReq") { data, function ->
            WXManager.sendChooseCardReq(this)

            sendChooseCardReqCallback = function

        }

        webView.registerHandler("getAppInfo") { data, function ->
            val resJson = HashMap<String, Any>()
            // Both values are sent as strings, e.g. {"versionCode":"12","versionName":"1.2.0"}.
            resJson["versionCode"] = APKVersionUtils.getVersionCode(this).toString()
            resJson["versionName"] = APKVersionUtils.getVersionName(this)

            function?.onCallBack(Gson().toJson(resJson))

        }

        backImg = findViewById(R.id.backImg)
        // Goes back one page only if history allows, then hides itself. onPageStarted recomputes
        // visibility for the page that loads.
        backImg.setOnClickListener {
            if (webView.canGoBack()) {
                webView.goBack()
                backImg.visibility = View.GONE
            }
        }
    }

    //接收卡卷回调 EventBus
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSendChooseCardReq(message: String) {
        // Any String posted on the default EventBus reaches this subscriber, not only card
        // results. MAIN mode runs it on the UI thread.
        Log.d("接受到了", message)
        // The stored callback is not cleared, so later messages go to the same page callback.
        sendChooseCardReqCallback?.onCallBack(message)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Paired with the register in onCreate, so the destroyed activity stops receiving events.
        EventBus.getDefault().unregister(this)
    }

    fun initWxSDK() {
        // Runs on a new thread because execute() blocks. Results go back through runOnUiThread
        // before WXManager or dialogs are touched.
        Thread {
            try {

                val okHttpClient = OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .build()

                val response = okHttpClient.newCall(
                    Request.Builder()
                        .url("$baseUrl/sys/interface-internal/dxzq/weixin/getAppId")
                        .build()
                ).execute()
                // A missing body gives null, and Gson.fromJson(null) returns null. The isEmpty
                // check below then treats the app id as absent.
                val responseStr = response.body?.string()
                val res = Gson().fromJson(responseStr, GetWxAppidModel::class.java)

                runOnUiThread {

                    // Each outcome ends in a WXManager.init call. It receives "" when the id is
                    // null or empty, plus a warning dialog.
                    if (TextUtils.isEmpty(res?.appId)) {
                        WXManager.init(this, "")
                        XPopup.Builder(this).asConfirm(
                            "注意",
                            "微信appid未能获取",
                            null
                        ).show()
                    } else {
                        WXManager.init(this, res.appId)
                    }
                }

            } catch (e: Exception) {
                // Connection failures, the 60 s connect timeout and JSON parse errors all land
                // here. Each is reported as a network problem.
                runOnUiThread {
                    WXManager.init(this, "")
                    XPopup.Builder(this).asConfirm(
                        "注意",
                        "请检查您的网络",
                        null
                    ).show()
                }
            }
        }.start()
    }

}
