/*
 * Models a code and name pair that an Anorm parser reads from SQL rows and Play writes out as
 * JSON.
 */
package galmeFen.model

import anorm.{RowParser, ~}
import anorm.SqlParser.get
import play.api.libs.json.{Json, OWrites}

case class GalmeFen(code: Int, name: String)

object GalmeFen {
  implicit val writes: OWrites[GalmeFen] = Json.writes[GalmeFen]
  implicit val parser: RowParser[GalmeFen] = {
    get[Int]("code") ~
      get[String]("libelle") map {
      case code~name =>
        GalmeFen(code, name)
    }
  }
}
