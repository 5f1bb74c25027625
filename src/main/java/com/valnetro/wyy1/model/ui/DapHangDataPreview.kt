/*
 * Fixed data for the 首页 top bar: four tab entries whose string ids run from "0" to "3", and an
 * empty message list.
 */
package com.valnetro.wyy1.model.ui

import com.valnetro.wyy1.model.NewMsgData
import com.valnetro.wyy1.model.dingbudaohang

object DapHangDataPreview {
    // The 首页 top tabs, in pager order
    val titles = listOf(
        dingbudaohang("0", "漫星"),
        dingbudaohang("1", "推荐"),
        dingbudaohang("2", "排行"),
        dingbudaohang("3", "分类")
    )

    val newmsgdata = emptyList<NewMsgData>()
}
