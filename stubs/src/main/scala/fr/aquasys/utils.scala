// Replaces the maker's utils library (fr.aquasys.utils): JSON reads, dates and text helpers; called members only.
package fr.aquasys.utils

import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat
import play.api.libs.functional.syntax._
import play.api.libs.json._

object StringUtil {
  def stringify[T](value: T)(implicit writes: Writes[T]): String = Json.stringify(Json.toJson(value))
}

object CommonReadUtil {
  val idReads: Reads[Int] = (__ \ "id").read[Int]
  val codeReads: Reads[String] = (__ \ "code").read[String]
  val idsRead: Reads[Option[Seq[Int]]] = (__ \ "ids").readNullable[Seq[Int]]
  val idAndUserRead: Reads[(Int, String)] = ((__ \ "id").read[Int] and (__ \ "user").read[String]).tupled
}

object DateTimeFormatUtil {
  implicit val dateTimeReads: Reads[DateTime] = Reads {
    case JsNumber(millis) => JsSuccess(new DateTime(millis.toLong))
    case JsString(text) => DateUtil.parse(text).map(JsSuccess(_)).getOrElse(JsError("error.expected.date"))
    case _ => JsError("error.expected.date")
  }
  implicit val dateTimeWrites: Writes[DateTime] = Writes(date => JsNumber(date.getMillis))
}

object DateUtil {
  def parse(text: String): Option[DateTime] =
    scala.util.Try(ISODateTimeFormat.dateTimeParser().parseDateTime(text.trim.replace(' ', 'T'))).toOption

  /** A date ("2020-01-31") read as the start of that day. */
  def formatDate(date: Option[String]): Option[DateTime] = date.flatMap(d => parse(d.take(10)))

  /** A date-time ("2020-01-31T10:20:30" or "2020-01-31 10:20:30"). */
  def formatFullDate(date: Option[String]): Option[DateTime] = date.flatMap(parse)
}

/** The address (geocoding) API at the setting address.url. */
object AddressApiDataGouvUtils {
  import fr.aquasys.daeau.models.AddressApiDataGouv
  import play.api.libs.ws.WSClient
  import scala.concurrent.Await
  import scala.concurrent.duration._

  lazy val url: String = com.typesafe.config.ConfigFactory.load().getString("address.url")

  def buildQuery(address: AddressApiDataGouv): Option[String] =
    Some(Seq(address.address, address.postalCode, address.city).flatten.map(_.trim).filter(_.nonEmpty).mkString(" ")).filter(_.nonEmpty)

  /** The features matching the query, within the city when its code is given. */
  def get(query: String, cityCode: Option[String])(implicit ws: WSClient): scala.util.Try[Seq[JsValue]] = scala.util.Try {
    val params = ("q" -> query) +: cityCode.map("citycode" -> _).toSeq
    val response = Await.result(ws.url(s"$url/search/").withQueryStringParameters(params: _*).get(), 30.seconds)
    (response.json \ "features").as[Seq[JsValue]]
  }

  /** (longitude, latitude) of a feature. */
  def coordinates(feature: JsValue): Option[(Double, Double)] =
    (feature \ "geometry" \ "coordinates").asOpt[Seq[Double]].collect { case Seq(lon, lat, _*) => (lon, lat) }
}
