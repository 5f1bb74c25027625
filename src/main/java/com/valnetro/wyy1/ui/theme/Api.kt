package com.valnetro.wyy1.ui.theme

// The app's version, sent with every call and compared by checkupd
const val appVs = "1.0.0"
// Sent as the "ref" header and part of every signature
const val ref = "wyy1-android"
// The shared salt of the signature md5((time - 59852) + ref + quanse + ...)
const val quanse = "q8Ns3Lw0"
// The AES-128 key of every responseData
const val aesKey = "K7qP2wM9xC4rT8zS"
