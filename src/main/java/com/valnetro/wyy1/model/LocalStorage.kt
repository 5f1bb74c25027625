/*
 * Keeps a most-recent-first list of search terms as a JSON string array under one key of a private
 * SharedPreferences file. Saving loads the list, moves the term to the front, trims it to the cap
 * and writes it back.
 */
package com.valnetro.wyy1.model

import android.content.Context
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

//搜索记录特定的 Json 序列化器 (StringSerializer) 和 特定的 Json（StringFormat) 实例来处理字符串的序列化和反序列化
fun saveHotSearches(
    context: Context,
    searchName: String,
    filePrefs: String,
    dataKey: String,
    maxSave: Int = 30
) {
    val sharedPreferences =
        context.getSharedPreferences(filePrefs, Context.MODE_PRIVATE)
    val editor = sharedPreferences.edit()

    val hotSearches = getHotSearches(context, filePrefs,dataKey)
    // Removing an existing copy first keeps each term once, so repeating a search only moves it to
    // the front.
    if (hotSearches.contains(searchName)) {
        hotSearches.remove(searchName)
    }
    hotSearches.add(0, searchName)

    // Only the last entry is dropped; with 30 stored and a new term the list reaches 31, and the
    // oldest is removed.
    if (hotSearches.size > maxSave) {
        hotSearches.removeAt(hotSearches.size - 1)
    }

    val strList = Json.encodeToString(ListSerializer(String.serializer()), hotSearches)//最后重新存储json格式字符串列表
    editor.putString(dataKey, strList)
    editor.apply()
}
fun getHotSearches(context: Context, filePrefs: String, dataKey: String): MutableList<String> {
    val sharedPreferences =
        context.getSharedPreferences(filePrefs, Context.MODE_PRIVATE)

    val searchListstr = sharedPreferences.getString(dataKey, null)

    // A missing key or unparseable JSON both give an empty list, so the next save starts fresh.
    val hotSearches: MutableList<String> = if (searchListstr != null) {
        try {
            //将该json格式的改回字符串列表
            Json.decodeFromString<MutableList<String>>(searchListstr)
        } catch (e: Exception) {
            // JSON 解析失败，返回空的可变列表
            mutableListOf()
        }
    } else {
        // 键不存在，返回空的可变列表
        mutableListOf()
    }

    return hotSearches
}
