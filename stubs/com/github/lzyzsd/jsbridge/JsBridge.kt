// Stand-in for JsBridge (com.github.lzyzsd.jsbridge), served by no registry here: the page calls the app's handlers
package com.github.lzyzsd.jsbridge

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject

fun interface CallBackFunction {
    fun onCallBack(data: String?)
}

fun interface BridgeHandler {
    fun handler(data: String?, function: CallBackFunction?)
}

// Answers a message that names no registered handler with its own data
class DefaultHandler : BridgeHandler {
    override fun handler(data: String?, function: CallBackFunction?) {
        // Echoes the page's data, unlike the library's DefaultHandler, which answers with a fixed
        // text; AppTest's unknown-handler test relies on the echo.
        function?.onCallBack(data)
    }
}

class BridgeWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    WebView(context, attrs) {

    private val handlers = HashMap<String, BridgeHandler>()
    private var defaultHandler: BridgeHandler? = null

    fun registerHandler(name: String, handler: BridgeHandler) {
        handlers[name] = handler
    }

    fun setDefaultHandler(handler: BridgeHandler) {
        defaultHandler = handler
    }

    // message: the URL-encoded JSON {handlerName, data, callbackId} the page sent
    internal fun dispatch(message: String) {
        val json = JSONObject(Uri.decode(message))
        val callbackId = json.optString("callbackId")
        val handler = handlers[json.optString("handlerName")] ?: defaultHandler ?: return
        handler.handler(json.optString("data", null)) { answer ->
            if (callbackId.isNotEmpty()) {
                val value = if (answer == null) "null" else JSONObject.quote(answer)
                evaluateJavascript("WebViewJavascriptBridge._answer(${JSONObject.quote(callbackId)}, $value)", null)
            }
        }
    }
}

open class BridgeWebViewClient(private val webView: BridgeWebView) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        if (!url.startsWith(MESSAGE_URL)) return super.shouldOverrideUrlLoading(view, request)
        webView.dispatch(url.substring(MESSAGE_URL.length))
        return true
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        webView.evaluateJavascript(PAGE_SIDE, null)
    }

    companion object {
        const val MESSAGE_URL = "bridge://message/"

        // The page's side: a message navigates a hidden frame to MESSAGE_URL; _answer hands an answer to its callback
        private const val PAGE_SIDE = """(function() {
  if (window.WebViewJavascriptBridge) return;
  var callbacks = {}, count = 0;
  function post(message, callback) {
    if (callback) callbacks[message.callbackId = 'cb' + ++count] = callback;
    var frame = document.createElement('iframe');
    frame.style.display = 'none';
    frame.src = '$MESSAGE_URL' + encodeURIComponent(JSON.stringify(message));
    document.documentElement.appendChild(frame);
    setTimeout(function() { frame.remove(); });
  }
  window.WebViewJavascriptBridge = {
    callHandler: function(name, data, callback) { post({handlerName: name, data: data}, callback); },
    send: function(data, callback) { post({data: data}, callback); },
    _answer: function(id, data) { var callback = callbacks[id]; delete callbacks[id]; callback(data); }
  };
  document.dispatchEvent(new Event('WebViewJavascriptBridgeReady'));
})()"""
    }
}
