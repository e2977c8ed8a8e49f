/*
 * Keeps one process-wide WeChat API client and uses it to ask WeChat to open the user's card
 * package for choosing invoices. Either init creates the client on its first call and returns that
 * same instance on every later call; WXEntryActivity calls it too, to hand incoming intents to the
 * client. sendChooseCardReq needs init to have run first, builds a request signed by createSign
 * through shaEncode, and shows a toast when WeChat is missing or the send fails.
 */
package com.drasarel.dxs.wxapi

import android.content.Context
import android.widget.Toast
import com.tencent.mm.opensdk.modelbiz.ChooseCardFromWXCardPackage
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.nio.charset.Charset
import java.security.MessageDigest
import java.util.TreeMap

class WXManager {
    companion object {
        private var wxAppid= "YOUR_WECHAT_APP_ID"
        /**
         * Read only behind isInitialized checks, since touching an unset lateinit property throws.
         */
        private lateinit var wxapi: IWXAPI

        fun init(context: Context): IWXAPI {
            if (!Companion::wxapi.isInitialized) {
                wxapi = WXAPIFactory.createWXAPI(context, wxAppid, true)
            }
            return wxapi
        }

        /**
         * The app id is applied only when this call creates the client; later calls with another
         * id keep the first client and id.
         */
        fun init(context: Context, appId: String): IWXAPI {
            if (!Companion::wxapi.isInitialized) {
                wxAppid = appId
                wxapi = WXAPIFactory.createWXAPI(context, wxAppid, true)
            }
            return wxapi
        }

        fun sendChooseCardReq(context: Context) {
            // Until init has run there is no client to send with.
            if (!Companion::wxapi.isInitialized) return
            if (!wxapi.isWXAppInstalled) {
                Toast.makeText(context, "未检测到微信安装", Toast.LENGTH_LONG).show()
                return
            }
            val req = ChooseCardFromWXCardPackage.Req()
            req.appId = wxAppid
            req.cardType = "INVOICE"//卡券类型(发票)
            // Epoch seconds, e.g. 1700000000123 ms becomes "1700000000"; the same string also
            // serves as the nonce.
            val time = (System.currentTimeMillis() / 1000).toString()
            req.timeStamp = time
            req.nonceStr = time
            req.signType = "SHA1"    //签名方式
            req.locationId = ""//门店

            req.cardId = ""//卡券id
            req.canMultiSelect = "1"
            // The nonce is passed in the timestamp slot as well, which yields the same value
            // because both were set from time.
            req.cardSign = createSign(req.appId, req.nonceStr, req.nonceStr , req.cardType)

            val res = wxapi.sendReq(req)

            if (!res) {
                Toast.makeText(context, "微信调起失败", Toast.LENGTH_LONG).show()
            }
        }

        // Joins the non-empty parameters sorted by key as "k=v&" and returns the upper-case SHA digest
        private fun createSign(app_id: String, nonce_str: String, timestamp: String, card_type: String): String {
            // TreeMap orders keys alphabetically, giving
            // "app_id=…&card_type=INVOICE&nonce_str=…&time_stamp=…&", trailing ampersand included.
            val signParams = TreeMap<String, String>()
            signParams.put("app_id", app_id)
            signParams.put("nonce_str", nonce_str)
            signParams.put("card_type", card_type)
            signParams.put("time_stamp", timestamp)

            val sb = StringBuffer()
            val it = signParams.entries.iterator()
            while (it.hasNext()) {
                val entry = it.next()
                val k = entry.key
                val v = entry.value
                if ("" != v
                        && "sign" != k && "key" != k) {
                    sb.append("$k=$v&")
                }
            }
            val appSign = shaEncode(sb.toString())
            return appSign.uppercase()
        }

        // Lower-case hex SHA digest of the UTF-8 bytes, or "" if the algorithm is unavailable
        fun shaEncode(inStr: String): String {
            val sha: MessageDigest
            try {
                sha = MessageDigest.getInstance("SHA")
            } catch (e: Exception) {
                println(e.toString())
                e.printStackTrace()
                return ""
            }

            var byteArray = ByteArray(0)
            try {
                byteArray = inStr.toByteArray(Charset.forName("UTF-8"))
            } catch (e: Exception) {
                e.printStackTrace()

            }
            // If encoding failed, the empty array is hashed instead.
            val shaBytes = sha.digest(byteArray)
            val hexValue = StringBuffer()
            for (i in shaBytes.indices) {
                // Masking turns the signed byte into 0..255, e.g. -1 becomes 255, written "ff"; 10
                // is padded to "0a".
                val value = shaBytes[i].toInt() and 0xff
                if (value < 16) {
                    hexValue.append("0")
                }
                hexValue.append(Integer.toHexString(value))
            }
            return hexValue.toString()
        }
    }

}
