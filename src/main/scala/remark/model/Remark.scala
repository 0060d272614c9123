/*
 * Parses remark rows with Anorm and writes them as JSON objects keyed code and name.
 */
package remark.model

import anorm.{RowParser, ~}
import anorm.SqlParser.get
import play.api.libs.json.{Json, OWrites}

case class Remark(code: Int, name: String)

object Remark {

  implicit val writes: OWrites[Remark] = Json.writes[Remark]

  implicit val parser: RowParser[Remark] = {
      get[Int]("code") ~
      get[String]("libelle") map {
      case code~name =>
        Remark(code, name)
    }
  }
}
