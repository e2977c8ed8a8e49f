/*
 * Data holder for the server's reply carrying the WeChat app id.
 */
package com.drasarel.dxs

data class GetWxAppidModel(
    var msg: String,
    var code: Int,
    var appId: String
)
