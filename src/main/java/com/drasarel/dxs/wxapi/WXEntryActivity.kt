package com.drasarel.dxs.wxapi

import android.app.Activity
import android.os.Bundle
import android.util.Log
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.ChooseCardFromWXCardPackage
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import org.greenrobot.eventbus.EventBus

class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // handleIntent dispatches this intent to onReq or onResp below.
        WXManager.init(this).handleIntent(this.intent, this)
    }

    override fun onReq(p0: BaseReq?) {
        finish()
    }

    override fun onResp(p0: BaseResp?) {
        if (p0 is ChooseCardFromWXCardPackage.Resp && p0.cardItemList != null) {
            // Posted as a String event, so only String subscribers receive it; other response
            // types, and a response with no card list, are dropped.
            EventBus.getDefault().post(p0.cardItemList)
            Log.d("获取成功：", p0.cardItemList)
        }
        finish()
    }
}
