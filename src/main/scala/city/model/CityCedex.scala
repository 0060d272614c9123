/*
 * Holds a cedex row and maps it from SQL result columns through Anorm and out to JSON.
 */
package city.model

import anorm.{RowParser, ~}
import play.api.libs.json.Json

case class CityCedex(cedexCode: Double, cityCode: String, cedex: Option[String])

object CityCedex {
  implicit val writes = Json.writes[CityCedex]

  implicit val parser: RowParser[CityCedex] = {
    import anorm.SqlParser.get
    // A NULL cedex column yields None.
    get[Double]("codecedex") ~ get[String]("codecommune") ~ get[Option[String]]("cedex") map {
      case cedex_code~cityCode~cedex => CityCedex(cedex_code, cityCode, cedex)
    }
  }
}
