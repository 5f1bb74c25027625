/*
 * Wraps a remote comics service in a single object. A Retrofit interface describes each endpoint,
 * and a matching suspend function builds the headers, makes the call and returns the raw response
 * text. Most wrappers send a "time" header set to the current milliseconds and a "sgin" header.
 * The sgin is md5Encrypt of that time minus 59852, joined with ref, quanse and, for some calls,
 * request fields. "ref" and "version" come from theme-level values. getsc, setsc, setpl and setpf
 * forward headers their caller supplies, and newmsg sends only a fixed time.
 */
package com.valnetro.wyy1.wangluo.okhttp

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import com.valnetro.wyy1.ui.theme.appVs
import com.valnetro.wyy1.ui.theme.quanse
import com.valnetro.wyy1.ui.theme.ref
import com.valnetro.wyy1.wangluo.datasource.AllDiModule
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Retrofit
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * As an object, its client and Retrofit proxy are created once, on first access, and every wrapper
 * reuses them; the wrappers keep no other state between calls.
 */
object AllDataSourch {

    /**
     * Built with OkHttp defaults, so requests carry no interceptors, custom timeouts or headers
     * beyond those each call passes.
     */
    private val client = OkHttpClient.Builder()
        .build()

   /**
    * The comics.api system property can override the base URL. Relative endpoint paths such as
    * "search" or "comic/{id}" resolve against it, which is why it ends in a slash. Every endpoint
    * returns ResponseBody, which Retrofit hands back without conversion.
    */
   private var servers =Retrofit.Builder()
        .baseUrl(System.getProperty("comics.api", "https://comics-api.example/"))
        .addConverterFactory(
            AllDiModule.allDiModuleJson().asConverterFactory(
                "application/x-www-form-urlencoded".toMediaType()
            )
        )
        .client(AllDataSourch.client)
        .build().create(AllServersApi::class.java)

    interface AllServersApi{
        @POST("search")
        @FormUrlEncoded
        suspend fun search(@Field("key") key:String, @HeaderMap headers: Map<String, String>): ResponseBody

        @POST("getsc")
        @FormUrlEncoded
        suspend fun getsc(@Field("p") p:String,@HeaderMap headers: Map<String, String>): ResponseBody

        @POST("setsc")
        @FormUrlEncoded
        suspend fun setsc(
            @Field("acid") acid:String,
            @Field("acvid") acvid:String,
            @Field("isSet") isSet:String,
            @HeaderMap headers: Map<String, String>): ResponseBody

        @POST("setpl")
        @FormUrlEncoded
        suspend fun setpl(
            @Field("acid") acid:String,
            @Field("acvid") acvid:String,
            @Field("chapname") chapname:String,
            @Field("message") message:String,
            @HeaderMap headers: Map<String, String>): ResponseBody

        // selindex is an Int, and Retrofit writes it into the form as its decimal text.
        @POST("setpf")
        @FormUrlEncoded
        suspend fun setpf(
            @Field("acid") acid:String,
            @Field("selindex") selindex:Int,
            @Field("message") message:String,
            @HeaderMap headers: Map<String, String>): ResponseBody

        @POST("register")
        @FormUrlEncoded
        suspend fun register(
            @Field("phone") phone: String,
            @Field("password") password: String,
            @Field("sex") sex: String,
            @Field("nick") nick: String,
            @HeaderMap headers: Map<String, String>
        ): ResponseBody



        @POST("getpl")
        @FormUrlEncoded
        suspend fun getpl(
            @Field("id") id: String,
            @Field("vid") vid: String,
            @Field("page") page: String,
            @HeaderMap headers: Map<String, String>
        ): ResponseBody

        @POST("getpf")
        @FormUrlEncoded
        suspend fun getpf(
            @Field("id") id: String,
            @HeaderMap headers: Map<String, String>
        ): ResponseBody

        @GET("index")
        suspend fun index(
            @HeaderMap headers: Map<String, String>
        ): ResponseBody

        @GET("checkupd")
        suspend fun checkupd(
            @HeaderMap headers: Map<String, String>
        ): ResponseBody

        @GET("updata")
        suspend fun updata(
            @HeaderMap headers: Map<String, String>
        ): ResponseBody

        @POST("login")
        @FormUrlEncoded
        suspend fun login(
            @Field("phone") phone:String,
            @Field("password") password:String,
            @HeaderMap headers: Map<String, String>):ResponseBody

        // Retrofit URL-encodes @Path values before substituting them, so an id containing a slash
        // stays one path segment.
        @GET("comic/{id}")
        suspend fun getBookDetails(
            @Path("id") bookId: String,
            @HeaderMap headers: Map<String, String>
        ): ResponseBody

        @GET("newmsg")
        suspend fun newmsg(
            @HeaderMap headers: Map<String, String>
        ): ResponseBody

        @GET("comicread/{id}/{vid}")
        suspend fun getBookConPic(
            @Path("id") bookId: String,
            @Path("vid") bookVid: String,
            @HeaderMap headers: Map<String, String>
        ): ResponseBody

        @GET("chapterlist/{id}")
          suspend fun getChapMore(
            @Path("id") bookId: String,
            @HeaderMap headers: Map<String, String>
        ): ResponseBody

        // The trailing slash is part of the requested path: typeId "3" and page "2" request
        // top/3/2/ under the base URL.
        @GET("top/{id}/{vid}/")
        suspend fun getTopData(
            @Path("id") typeId: String,
            @Path("vid") page: String,
            @HeaderMap headers: Map<String, String>
        ): ResponseBody

        // Built like getTopData, under the type/ prefix, with the same trailing slash.
        @GET("type/{id}/{vid}/")
        suspend fun getTypeData(
            @Path("id") typeId: String,
            @Path("vid") page: String,
            @HeaderMap headers: Map<String, String>
        ): ResponseBody
    }
    /**
     * The signature covers only the time, ref and quanse, not the search key. At time
     * 1733130515667 the signed string starts with "1733130455815", while the time header still
     * carries 1733130515667.
     */
    suspend fun search(key: String): String {
        val time = System.currentTimeMillis()  // 获取当前系统时间
        val sgin = md5Encrypt((time-59852).toString() + ref + quanse)
        val headers = mapOf(
            "time" to time.toString(),
            "sgin" to sgin,
            "ref" to ref,
            "version" to appVs
        )
        val res = servers.search(key, headers)
        // string() reads the whole body into memory and closes it, so the response can be read
        // only once.
        return res.string()
    }
    /**
     * Unlike the signing wrappers, this one and the three after it pass the caller's map through
     * untouched. Any time, sgin, ref or version header must already be in it.
     */
    suspend fun getsc(p:String,headers:Map<String,String>): String {
        val res = servers.getsc(p,headers)
        return res.string()
    }
    suspend fun setsc(acid:String,acvid:String, isSet:String, headers:Map<String,String>): String {
        val res = servers.setsc(acid, acvid, isSet, headers)
        return res.string()
    }

    suspend fun setpl(
        acid:String,
        acvid:String,
        chapname:String,
        message:String,
        headers:Map<String,String>
    ): String {
        val res = servers.setpl(acid, acvid, chapname, message, headers)
        return res.string()
    }

    suspend fun setpf(
        acid:String,
        selindex:Int,
        message:String,
        headers:Map<String,String>
    ): String {
        val res = servers.setpf(acid, selindex, message, headers)
        return res.string()
    }

    suspend fun register(
        phone: String,
        password: String,
        sex: String,
        nick: String
    ): String {
        val time = System.currentTimeMillis() // 获取当前系统时间
        // The phone number is appended to the signed string, so the sgin matches only this phone;
        // password, sex and nick are not signed.
        val sgin = md5Encrypt((time-59852).toString() + ref + quanse + phone)
        val headers = mapOf(
            "time" to time.toString(),
            "sgin" to sgin,
            "ref" to ref,
            "version" to appVs
        )
        val res = servers.register(phone, password, sex, nick, headers)
        return res.string()
    }

    suspend fun getpl(id: String, vid: String, page: String): String {
        val time = System.currentTimeMillis() // 获取当前系统时间
        // Only page is appended to the signed string; id and vid travel in the form unsigned.
        val sgin = md5Encrypt((time-59852).toString() + ref + quanse + page)
        val headers = mapOf(
            "time" to time.toString(),
            "sgin" to sgin,
            "ref" to ref,
            "version" to appVs
        )

        val res = servers.getpl(id, vid, page, headers)
        return res.string()
    }

    suspend fun getpf(id: String): String {
        val time = System.currentTimeMillis() // 获取当前系统时间
        // The id is appended to the signed string, so the sgin changes with each requested id.
        val sgin = md5Encrypt((time-59852).toString() + ref + quanse + id)
        val headers = mapOf(
            "time" to time.toString(),
            "sgin" to sgin,
            "ref" to ref,
            "version" to appVs
        )

        val res = servers.getpf(id, headers)
        return res.string()
    }

    /**
     * index, checkupd and updata all use search's recipe: time, ref and quanse with no request
     * field.
     */
    suspend fun index(): String {
        val time = System.currentTimeMillis()  // 获取当前系统时间
        val sgin = md5Encrypt((time-59852).toString() + ref + quanse)
        val headers = mapOf(
            "time" to time.toString(),
            "sgin" to sgin,
            "ref" to ref,
            "version" to appVs
        )
        val res = servers.index(headers)
        return res.string()
    }

    suspend fun checkupd(): String {
        val time = System.currentTimeMillis()  // 获取当前系统时间
        val sgin = md5Encrypt((time-59852).toString() + ref + quanse)
        val headers = mapOf(
            "time" to time.toString(),
            "sgin" to sgin,
            "ref" to ref,
            "version" to appVs
        )
        val res = servers.checkupd(headers)
        return res.string()
    }

    suspend fun updata(): String {
        val time = System.currentTimeMillis()  // 获取当前系统时间
        val sgin = md5Encrypt((time-59852).toString() + ref + quanse)
        val headers = mapOf(
            "time" to time.toString(),
            "sgin" to sgin,
            "ref" to ref,
            "version" to appVs
        )
        val res = servers.updata(headers)
        return res.string()
    }

    suspend fun login(phone:String,password:String): String {
        val time = System.currentTimeMillis() // 获取当前系统时间
        // Signs the phone number the same way register does; the password is not part of the
        // signed string.
        val sgin = md5Encrypt((time-59852).toString() + ref + quanse + phone)
        val headers = mapOf(
            "time" to time.toString(),
            "sgin" to sgin,
            "ref" to ref,
            "version" to appVs
        )

        val res = servers.login(phone,password,headers)
        return res.string()
    }

    suspend fun getBookDetails(bookId:String): String {
        val time = System.currentTimeMillis() // 获取当前系统时间
        // The book id is signed, so each detail request's sgin depends on which book is asked for.
        val sgin = md5Encrypt((time-59852).toString() + ref + quanse + bookId)
        val headers = mapOf(
            "time" to time.toString(),
            "sgin" to sgin,
            "ref" to ref,
            "version" to appVs
        )

        val res = servers.getBookDetails(bookId, headers)
        return res.string()
    }

    /**
     * Because the time is constant and no sgin, ref or version is added, every call sends the same
     * single header.
     */
    suspend fun newmsg(): String {
        // fixed timestamp, sent without signature
        val time = 1733130515667
        val headers = mapOf(
            "time" to time.toString()
        )

        val res = servers.newmsg(headers)
        return res.string()
    }

    suspend fun getBookConPic(bookId: String,bookVid: String): String {
        val time = System.currentTimeMillis() // 获取当前系统时间
        // bookId and bookVid are appended with no separator, in the same order as they appear in
        // the path.
        val sgin = md5Encrypt((time-59852).toString() + ref + quanse + bookId + bookVid)
        val headers = mapOf(
            "time" to time.toString(),
            "sgin" to sgin,
            "ref" to ref,
            "version" to appVs
        )

        val res = servers.getBookConPic(bookId,bookVid, headers)
        return res.string()
    }

    suspend fun getChapMore(bookId: String): String {
        val time = System.currentTimeMillis() // 获取当前系统时间
        // Signs bookId alone, exactly as getBookDetails does, though it calls the chapter list
        // endpoint.
        val sgin = md5Encrypt((time-59852).toString() + ref + quanse + bookId)
        val headers = mapOf(
            "time" to time.toString(),
            "sgin" to sgin,
            "ref" to ref,
            "version" to appVs
        )

        val res = servers.getChapMore(bookId, headers)
        return res.string()
    }

    suspend fun getTopData(typeId: String,page: String): String {
        val time = System.currentTimeMillis() // 获取当前系统时间
        // Both typeId and page are appended in path order. For typeId "3" and page "2", "32"
        // follows quanse in the signed string.
        val sgin = md5Encrypt((time-59852).toString() + ref + quanse + typeId + page)
        val headers = mapOf(
            "time" to time.toString(),
            "sgin" to sgin,
            "ref" to ref,
            "version" to appVs
        )

        val res = servers.getTopData(typeId,page, headers)
        return res.string()
    }

    suspend fun getTypeData(typeId: String,page: String): String {
        val time = System.currentTimeMillis() // 获取当前系统时间
        // Signing is identical to getTopData; only the endpoint prefix differs.
        val sgin = md5Encrypt((time-59852).toString() + ref + quanse + typeId + page)
        val headers = mapOf(
            "time" to time.toString(),
            "sgin" to sgin,
            "ref" to ref,
            "version" to appVs
        )

        val res = servers.getTypeData(typeId,page, headers)
        // As in every wrapper, the body is returned as text for the caller to parse.
        return res.string()
    }

}
