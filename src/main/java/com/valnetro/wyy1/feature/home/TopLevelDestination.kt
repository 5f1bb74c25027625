package com.valnetro.wyy1.feature.home

// The bottom bar's pages, in pager order
enum class TopLevelDestination(val route: String, val title: String) {
    INDEX("index", "首页"),
    SHUJIA("shujia", "书架"),
    ME("me", "我的")
}
