// Stand-in for the remote referential API and the address (geocoding) API, served on the port of referential.url.
package standin

import java.io.File
import java.net.{InetSocketAddress, URI, URLDecoder}
import java.nio.file.Files

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import play.api.libs.json.Json
import rpc.Main

import scala.io.Source

object RemoteApis {
  /** GET /data/referential/<name>: the file stubs/referential/<name>.json. */
  def referential(name: String): Option[Array[Byte]] =
    Some(new File(s"stubs/referential/$name.json")).filter(_.isFile).map(f => Files.readAllBytes(f.toPath))

  /** GET /search/?q=...&citycode=...: the rows of stubs/addresses.csv (label;citycode;lon;lat) holding every word of q. */
  def search(query: Map[String, String]): Array[Byte] = {
    // Each word of q only has to appear somewhere in the label, ignoring case, and every matching
    // row is returned in file order. The public address API differs: it ranks fuzzy matches by
    // score and caps how many it returns.
    val words = query.getOrElse("q", "").toLowerCase.split("\\s+").filter(_.nonEmpty)
    val source = Source.fromFile("stubs/addresses.csv", "UTF-8")
    val features = try source.getLines().drop(1).map(_.split(";")).filter { case Array(label, cityCode, _, _) =>
      words.forall(label.toLowerCase.contains) && query.get("citycode").forall(_ == cityCode)
    }.map { case Array(label, cityCode, lon, lat) =>
      Json.obj("type" -> "Feature", "geometry" -> Json.obj("type" -> "Point", "coordinates" -> Seq(lon.toDouble, lat.toDouble)),
        "properties" -> Json.obj("label" -> label, "citycode" -> cityCode))
    }.toList finally source.close()
    Json.obj("type" -> "FeatureCollection", "features" -> features).toString.getBytes("UTF-8")
  }

  def start(): HttpServer = {
    val server = HttpServer.create(new InetSocketAddress(new URI(Main.config.getString("referential.url")).getPort), 0)
    server.createContext("/", (exchange: HttpExchange) => {
      val path = exchange.getRequestURI.getPath
      val query = Option(exchange.getRequestURI.getRawQuery).toSeq.flatMap(_.split("&")).map(_.split("=", 2))
        .collect { case Array(k, v) => k -> URLDecoder.decode(v, "UTF-8") }.toMap
      val body = if (path.startsWith("/search")) Some(search(query))
        else referential(path.stripPrefix("/data/referential/").stripSuffix("/"))
      exchange.getResponseHeaders.add("Content-Type", "application/json")
      exchange.sendResponseHeaders(if (body.isDefined) 200 else 404, body.map(_.length.toLong).getOrElse(-1L))
      body.foreach(b => exchange.getResponseBody.write(b))
      exchange.close()
    })
    server.start()
    server
  }

  def main(args: Array[String]): Unit = {
    start()
    println(s"Remote APIs stand-in on ${Main.config.getString("referential.url")}")
  }
}
