// Stand-in for the app's API server (model/retrofit/ScannerAPI), which can't be had here: a small
// in-memory server on the JDK's HTTP server, loaded from stubs/api-data.json at start. It serves
// the base URL of the transcapscanner.baseUrl setting, so that the app runs and is tested against it.
package stubs

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder

const val DEFAULT_BASE_URL = "http://127.0.0.1:18080/api/v2/transcapscanner/"

class ApiServer(val baseUrl: String = System.getProperty("transcapscanner.baseUrl", DEFAULT_BASE_URL),
                dataFile: File = File("stubs/api-data.json")) {

    data class Volume(val packing: String, val box: String, val importado: String,
                      var entrada: String?, var saida: String?,
                      var codigoEntrada: String? = null, var codigoSaida: String? = null)

    data class Avaria(val ovm: String, val caixa: String, val tipo: String, val descricao: String)

    private class Data(val versao: String, val volumes: List<Volume>)

    private class Answer(val status: String, val message: String)

    private val gson: Gson = GsonBuilder().serializeNulls().create()
    private val uri = URI(baseUrl)
    private val data = gson.fromJson(dataFile.readText(), Data::class.java)
    var versao = data.versao
    val volumes: List<Volume> = data.volumes
    val avarias = ArrayList<Avaria>()
    private val server = HttpServer.create(InetSocketAddress(uri.host, uri.port), 0)

    init {
        server.createContext(uri.path) { exchange ->
            exchange.use { handle(it, it.requestURI.path.removePrefix(uri.path)) }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    @Synchronized
    private fun handle(exchange: HttpExchange, path: String) {
        val query = form(exchange.requestURI.rawQuery)
        when ("${exchange.requestMethod} $path") {
            "GET versao" -> answer(exchange, 200, Answer("ok", versao))
            "GET packinglist/descarga" ->
                answer(exchange, 200, packings().filter { p -> volumesOf(p).any { it.entrada == null } })
            "GET packinglist/carregamento" -> answer(exchange, 200, packings().filter { p ->
                volumesOf(p).all { it.entrada != null } && !volumesOf(p).all { it.saida != null }
            })
            "GET packinglist" -> answer(exchange, 200, volumesOf(query["packing"]))
            "POST conferir" -> conferir(exchange, form(String(exchange.requestBody.readBytes())))
            "POST informar-avaria" -> {
                val fields = form(String(exchange.requestBody.readBytes()))
                val avaria = Avaria(fields["ovm"] ?: "", fields["caixa"] ?: "", fields["tipo"] ?: "", fields["descricao"] ?: "")
                avarias.add(avaria)
                answer(exchange, 200, Answer("ok", "Avaria da caixa ${avaria.caixa} (${avaria.ovm}) registrada: ${avaria.tipo}"))
            }
            else -> answer(exchange, 404, Answer("error", "Não encontrado: $path"))
        }
    }

    private fun conferir(exchange: HttpExchange, fields: Map<String, String>) {
        val conferencia = fields["conferencia"]
        if (conferencia != "entrada" && conferencia != "saida") {
            answer(exchange, 400, Answer("error", "Conferência inválida: $conferencia"))
            return
        }
        val codigo = fields["codigo"]
        var saved = 0
        for (sent in gson.fromJson(fields["volumes"] ?: "[]", Array<Volume>::class.java)) {
            val volume = volumes.find { it.packing == sent.packing && it.box == sent.box } ?: continue
            if (conferencia == "entrada") {
                volume.entrada = sent.entrada
                volume.codigoEntrada = codigo
            } else {
                volume.saida = sent.saida
                volume.codigoSaida = codigo
            }
            saved++
        }
        answer(exchange, 200, Answer("ok", "$saved volume(s) salvo(s) na conferência de $conferencia de $codigo"))
    }

    private fun packings() = volumes.map { it.packing }.distinct()

    private fun volumesOf(packing: String?) = volumes.filter { it.packing == packing }

    private fun form(text: String?): Map<String, String> =
        (text ?: "").split("&").filter { it.isNotEmpty() }.associate {
            val (key, value) = (it.split("=", limit = 2) + "").take(2).map { part -> URLDecoder.decode(part, "UTF-8") }
            key to value
        }

    private fun answer(exchange: HttpExchange, code: Int, body: Any) {
        val bytes = gson.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}

fun main() {
    val server = ApiServer().start()
    println("API stand-in serving ${server.baseUrl} (${server.volumes.size} volumes)")
}
