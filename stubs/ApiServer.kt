// Stand-in for the app's API server, which cannot be had here: an HTTP server on 127.0.0.1 at a free port
// that answers the app's POST from the apps in a data file (stubs/apps.json), one entry per package name.
package stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class ApiServer(private val apps: JsonObject) {
    val requests = CopyOnWriteArrayList<JsonObject>()
    @Volatile var answered = 0
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/api/app-data") { exchange ->
            val (code, answer) = try {
                200 to answer(JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject)
            } catch (e: RuntimeException) {
                400 to JsonObject()
            }
            val bytes = answer.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
            answered++
        }
        server.start()
    }

    fun stop() = server.stop(0)

    // update_info from the request's version and the stored latest code; app_info and latest_version as stored
    private fun answer(request: JsonObject): JsonObject {
        val version = request["app_version"].asString.toInt()
        val app = apps[request["package_name"].asString]?.asJsonObject
        requests.add(request)
        val answer = JsonObject()
        answer.addProperty("status", app != null)
        if (app != null) {
            val latest = app["latest_version"].asJsonObject["code"].asInt
            val data = app.deepCopy()
            data.add("update_info", JsonObject().apply {
                addProperty("current_version", version.toString())
                addProperty("latest_version", latest)
                addProperty("update_available", latest > version)
            })
            answer.add("data", data)
        }
        return answer
    }

    companion object {
        fun load(path: String = "stubs/apps.json"): JsonObject = JsonParser.parseString(File(path).readText()).asJsonObject
    }
}
