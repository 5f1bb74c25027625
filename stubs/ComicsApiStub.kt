// Stand-in for the app's comics API server, which can't be had: a small working server written from
// the app's callers (AllDataSourch and the view models). It answers from catalogue.json beside it and
// keeps users, favourites, comments and ratings in memory. Run alone: see README.md.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.valnetro.wyy1.model.Book
import com.valnetro.wyy1.model.BookConData
import com.valnetro.wyy1.model.BookData
import com.valnetro.wyy1.model.BookDetailed
import com.valnetro.wyy1.model.BookSummary
import com.valnetro.wyy1.model.ChapList
import com.valnetro.wyy1.model.ChapMoreData
import com.valnetro.wyy1.model.ChapMoreName
import com.valnetro.wyy1.model.Data
import com.valnetro.wyy1.model.Haibao
import com.valnetro.wyy1.model.HtData
import com.valnetro.wyy1.model.IsScData
import com.valnetro.wyy1.model.NewMsgData
import com.valnetro.wyy1.model.PfData
import com.valnetro.wyy1.model.PlData
import com.valnetro.wyy1.model.ResponseResponse
import com.valnetro.wyy1.model.UpData
import com.valnetro.wyy1.model.UpdateInfo
import com.valnetro.wyy1.model.UserLoginData
import com.valnetro.wyy1.ui.theme.aesKey
import com.valnetro.wyy1.ui.theme.quanse
import com.valnetro.wyy1.ui.theme.ref
import com.valnetro.wyy1.wangluo.okhttp.md5Encrypt
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.CRC32
import java.util.zip.Deflater
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

@Serializable
class Comic(
    val id: String, val name: String, val author: String, val category: String, val tags: List<String>,
    val intro: String, val updated: Long, val chapters: List<String>
)

@Serializable
class Catalogue(
    val latestVersion: String, val update: UpdateInfo, val categories: List<String>, val comics: List<Comic>,
    val index: Map<String, List<String>>, val boards: List<List<String>>, val hot: List<String>,
    val messages: List<NewMsgData>
)

class ComicsApiStub(port: Int) {
    private class User(val uid: String, val phone: String, val password: String, val nick: String, val sex: String) {
        var logsign = ""
    }

    private class Rating(val uid: String, val stars: Int)

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val catalogue = json.decodeFromString<Catalogue>(
        ComicsApiStub::class.java.getResource("/catalogue.json")!!.readText()
    )
    private val comics = catalogue.comics.associateBy { it.id }
    private val users = ConcurrentHashMap<String, User>()
    private val comments = ConcurrentHashMap<String, MutableList<PlData>>()
    private val ratings = ConcurrentHashMap<String, MutableList<Rating>>()
    // uid -> acid -> (chapter id, time added), newest last
    private val favourites = ConcurrentHashMap<String, LinkedHashMap<String, Pair<String, Long>>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** The version checkupd compares the app's with; a test may raise it in-process. */
    @Volatile var latestVersion = catalogue.latestVersion
    @Volatile var forceUpdate = catalogue.update.force
    /** While true every call fails as if the server were down. */
    @Volatile var offline = false
    /** Requests served, by path, so a test can tell a cached answer from a fetched one. */
    val requests = ConcurrentHashMap<String, AtomicInteger>()
    /** Milliseconds a path's answer waits, as on a slow network; a test sets it. */
    val slow = ConcurrentHashMap<String, Long>()

    val baseUrl: String

    init {
        server.executor = Executors.newFixedThreadPool(4) { Thread(it).apply { isDaemon = true } }
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                send(exchange, 500, "text/plain", (e.message ?: "error").toByteArray())
            }
        }
        server.start()
        baseUrl = "http://127.0.0.1:${server.address.port}/"
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/')
        requests.getOrPut(path) { AtomicInteger() }.incrementAndGet()
        if (offline) return send(exchange, 503, "text/plain", ByteArray(0))
        slow[path]?.let { Thread.sleep(it) }
        if (path.startsWith("img/")) return send(exchange, 200, "image/png", png(path))
        val form = exchange.requestBody.readBytes().toString(Charsets.UTF_8).split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val header = { name: String -> exchange.requestHeaders.getFirst(name) ?: "" }
        val parts = path.split('/')
        val reply = route(parts, form, header)
        send(exchange, 200, "application/json", json.encodeToString(ResponseResponse.serializer(), reply).toByteArray())
    }

    private fun route(parts: List<String>, form: Map<String, String>, header: (String) -> String): ResponseResponse {
        val f = { key: String -> form[key] ?: "" }
        // what AllDataSourch (or the view model) adds to the signature of each call
        val extra = when (parts[0]) {
            "login", "register" -> f("phone")
            "getpl" -> f("page")
            "getpf" -> f("id")
            "comic", "chapterlist" -> parts.getOrElse(1) { "" }
            "comicread", "top", "type" -> parts.getOrElse(1) { "" } + parts.getOrElse(2) { "" }
            "setpl", "setsc", "getsc" -> header("uid")
            "setpf" -> header("uid") + f("selindex")
            else -> ""
        }
        if (parts[0] != "newmsg") {
            val time = header("time").toLongOrNull() ?: return reply("401", "签名错误")
            if (header("sgin") != md5Encrypt((time - 59852).toString() + ref + quanse + extra)) return reply("401", "签名错误")
        }
        val user = users.values.find { it.uid == header("uid") && it.logsign != "" && it.logsign == header("logsign") }
        if (parts[0] in listOf("setpl", "setpf", "setsc", "getsc") && user == null) return reply("401", "请先登录")
        return when (parts[0]) {
            "index" -> ok(Data(
                jcmh = books("jcmh"), jrtj = books("jrtj"), rqmh = books("rqmh"), heima = books("heima"), endmh = books("endmh"),
                haibao = catalogue.index["haibao"].orEmpty().map { Haibao(it, comics.getValue(it).name, img("b$it")) }
            ))
            "top" -> ok(HtData(page(catalogue.boards.getOrNull(parts[1].toInt() - 1).orEmpty().map { comics.getValue(it) }, parts[2])))
            "type" -> {
                val name = catalogue.categories.getOrNull(parts[1].toInt() - 1)
                ok(HtData(page(catalogue.comics.filter { it.category == name || name in it.tags }, parts[2])))
            }
            "updata" -> ok(UpData(catalogue.hot.map { book(comics.getValue(it)) }))
            "search" -> search(f("key").trim())
            "checkupd" -> if (newer(latestVersion, header("version"))) {
                ok(catalogue.update.copy(force = forceUpdate))
            } else reply("304", "已是最新版本")
            "login" -> login(f("phone"), f("password"))
            "register" -> register(f("phone"), f("password"), f("sex"), f("nick"))
            "comic" -> comics[parts[1]]?.let { ok(bookData(it)) } ?: reply("777", "漫画不存在")
            "chapterlist" -> comics[parts[1]]?.let { c ->
                ok(ChapMoreName(c.chapters.mapIndexed { i, name -> ChapMoreData(chapterId(c, i), name) }))
            } ?: reply("777", "漫画不存在")
            "comicread" -> read(parts[1], parts[2])
            "getpl" -> getpl(f("id"), f("page").toIntOrNull() ?: 1)
            "setpl" -> setpl(user!!, f("acid"), f("acvid"), f("chapname"), f("message"), 0)
            "getpf" -> ratings[f("id")].orEmpty().let { r ->
                ok(PfData(r.size, if (r.isEmpty()) 0 else r.sumOf { it.stars } * 10 / r.size))
            }
            "setpf" -> setpf(user!!, f("acid"), f("selindex").toIntOrNull() ?: 0, f("message"))
            "setsc" -> setsc(user!!, f("acid"), f("acvid"), f("isSet"))
            "getsc" -> getsc(user!!)
            "newmsg" -> ok(catalogue.messages)
            else -> reply("404", "没有这个接口")
        }
    }

    private fun search(key: String): ResponseResponse {
        if (key.isEmpty()) return reply("201", "请输入搜索内容")
        val found = catalogue.comics.filter { key in it.name || key in it.author }
        return if (found.isEmpty()) reply("206", "什么也没有找到") else ok(found.map { book(it) })
    }

    private fun login(phone: String, password: String): ResponseResponse {
        val user = users[phone]?.takeIf { it.password == password } ?: return reply("202", "手机号或密码错误")
        user.logsign = UUID.randomUUID().toString().replace("-", "")
        return ok(UserLoginData(user.uid, user.nick, user.phone, System.currentTimeMillis(), "", user.sex, user.logsign), "登录成功")
    }

    private fun register(phone: String, password: String, sex: String, nick: String): ResponseResponse {
        if (phone.isBlank() || password.isBlank() || nick.isBlank()) return reply("204", "请填写完整的注册信息")
        val user = User((10000 + users.size + 1).toString(), phone, password, nick, sex)
        return if (users.putIfAbsent(phone, user) == null) reply("200", "注册成功") else reply("203", "该手机号已注册")
    }

    private fun read(acid: String, vid: String): ResponseResponse {
        val comic = comics[acid] ?: return reply("776", "章节不存在")
        val n = comic.chapters.indices.find { chapterId(comic, it) == vid } ?: return reply("776", "章节不存在")
        return ok(BookConData(
            piclist = (1..3).map { img("p$vid-$it") },
            prevchapid = if (n == 0) "notprevid" else chapterId(comic, n - 1),
            nextchapid = if (n == comic.chapters.size - 1) "notnextid" else chapterId(comic, n + 1),
            chapname = comic.chapters[n]
        ))
    }

    private fun getpl(acid: String, page: Int): ResponseResponse {
        val all = comments[acid].orEmpty().sortedByDescending { it.addtime }
        if (all.isEmpty()) return reply("774", "暂无评论")
        val onPage = all.drop((page - 1) * 15).take(15)
        return if (onPage.isEmpty()) reply("775", "没有更多了") else ok(onPage)
    }

    private fun setpl(user: User, acid: String, acvid: String, chapname: String, message: String, stars: Int): ResponseResponse {
        if (message.isBlank()) return reply("207", "请填写点评的内容")
        val list = comments.getOrPut(acid) { mutableListOf() }
        synchronized(list) {
            // addtime orders the comments: keep it strictly increasing
            val time = maxOf(System.currentTimeMillis(), (list.maxOfOrNull { it.addtime } ?: 0) + 1)
            // "nullvid"/"nullchap" are the app's words for a comment made outside a chapter
            val chapter = if (chapname == "nullchap") "" else chapname
            list.add(PlData(chapter, time, message, acid, user.nick, "", if (acvid == "nullvid") "" else acvid, stars))
        }
        return reply("200", "点评成功")
    }

    private fun setpf(user: User, acid: String, stars: Int, message: String): ResponseResponse {
        if (stars !in 1..5 || comics[acid] == null) return reply("208", "评分无效")
        val list = ratings.getOrPut(acid) { mutableListOf() }
        synchronized(list) {
            if (list.any { it.uid == user.uid }) return reply("205", "已经评分过啦")
            list.add(Rating(user.uid, stars))
        }
        // the rating's text goes to the comments too
        setpl(user, acid, "nullvid", "nullchap", message, stars)
        return reply("200", "评分成功")
    }

    private fun setsc(user: User, acid: String, acvid: String, isSet: String): ResponseResponse {
        if (comics[acid] == null) return reply("777", "漫画不存在")
        val mine = favourites.getOrPut(user.uid) { LinkedHashMap() }
        val msg = synchronized(mine) {
            when (isSet) {
                "1" -> { mine[acid] = acvid to System.currentTimeMillis(); "收藏成功" }
                "0" -> { mine.remove(acid); "已取消收藏" }
                else -> "ok"
            }
        }
        val entry = mine[acid]
        return ok(IsScData(entry?.second ?: 0L, if (entry != null) 1 else 0), msg)
    }

    private fun getsc(user: User): ResponseResponse {
        val mine = favourites[user.uid].orEmpty().entries.reversed()
        if (mine.isEmpty()) return reply("774", "还没有收藏哦，快去收藏吧")
        return ok(mine.map { (acid, entry) ->
            val c = comics.getValue(acid)
            val n = c.chapters.indices.find { chapterId(c, it) == entry.first } ?: 0
            BookSummary(acid, chapterId(c, n), c.chapters[n], c.name, c.author, c.category,
                chapterId(c, c.chapters.size - 1), c.chapters.last(), c.updated, img("c$acid"))
        })
    }

    private fun chapterId(comic: Comic, index: Int) = "${comic.id}0${index + 1}"

    private fun img(name: String) = "${baseUrl}img/$name.png"

    private fun book(c: Comic) = Book(c.id, c.name, c.author, c.chapters.last(), img("c${c.id}"), c.intro)

    private fun books(section: String) = catalogue.index[section].orEmpty().map { book(comics.getValue(it)) }

    private fun page(list: List<Comic>, page: String) =
        list.drop(((page.toIntOrNull() ?: 1) - 1) * 20).take(20).map { book(it) }

    private fun bookData(c: Comic) = BookData(
        BookDetailed(
            c.id, c.name, c.author, c.category, c.intro, chapterId(c, 0), c.chapters.first(),
            chapterId(c, c.chapters.size - 1), c.chapters.last(), c.updated, img("c${c.id}"), c.tags
        ),
        c.chapters.mapIndexed { i, name -> ChapList(c.id, chapterId(c, i), name) },
        catalogue.comics.filter { it.id != c.id && it.category == c.category }.ifEmpty { catalogue.comics.filter { it.id != c.id } }
            .take(3).map { book(it) }
    )

    private fun newer(latest: String, version: String): Boolean {
        val a = latest.split('.').map { it.toIntOrNull() ?: 0 }
        val b = version.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val d = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
            if (d != 0) return d > 0
        }
        return false
    }

    private inline fun <reified T> ok(payload: T, msg: String = "ok") =
        ResponseResponse("200", msg, encrypt(json.encodeToString(kotlinx.serialization.serializer<T>(), payload)))

    private fun reply(code: String, msg: String) = ResponseResponse(code, msg)

    private fun encrypt(text: String): String {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(aesKey.toByteArray(), "AES"))
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.toByteArray()))
    }

    private fun send(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) } else exchange.close()
    }

    // A small solid PNG whose colour comes from its name
    private fun png(path: String): ByteArray {
        val w = 60
        val h = 80
        val rgb = path.hashCode().let { byteArrayOf((it shr 16).toByte(), (it shr 8).toByte(), it.toByte()) }
        val raw = ByteArrayOutputStream()
        repeat(h) { raw.write(0); repeat(w) { raw.write(rgb) } }
        val deflater = Deflater().apply { setInput(raw.toByteArray()); finish() }
        val idat = ByteArrayOutputStream()
        val buf = ByteArray(4096)
        while (!deflater.finished()) idat.write(buf, 0, deflater.deflate(buf))
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        fun chunk(type: String, data: ByteArray) {
            out.write(int(data.size))
            val td = type.toByteArray() + data
            out.write(td)
            out.write(int(CRC32().apply { update(td) }.value.toInt()))
        }
        chunk("IHDR", int(w) + int(h) + byteArrayOf(8, 2, 0, 0, 0))
        chunk("IDAT", idat.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    private fun int(v: Int) = byteArrayOf((v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte())

    companion object {
        /** One server a JVM for the tests, started before anything reads comics.api. */
        val shared: ComicsApiStub by lazy {
            ComicsApiStub(0).also { System.setProperty("comics.api", it.baseUrl) }
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val stub = ComicsApiStub(args.firstOrNull()?.toInt() ?: 8080)
            println("comics API stub on ${stub.baseUrl}")
        }
    }
}
