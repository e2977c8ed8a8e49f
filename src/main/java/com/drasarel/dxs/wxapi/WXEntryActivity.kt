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

    override fun onReq(req: BaseReq?) {
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        if (resp is ChooseCardFromWXCardPackage.Resp && resp.cardItemList != null) {
            // Posted as a String event, so only String subscribers receive it; other response
            // types, and a response with no card list, are dropped.
            EventBus.getDefault().post(resp.cardItemList)
            Log.d("获取成功：", resp.cardItemList)
        }
        finish()
    }
}
