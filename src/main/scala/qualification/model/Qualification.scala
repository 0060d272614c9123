/*
 * Holds a qualification as a code and name, written to JSON under those keys and read from SQL
 * rows through Anorm.
 */
package qualification.model

import anorm.SqlParser._
import anorm._
import play.api.libs.json.{Json, OWrites}

case class Qualification(code: Int,  name: String)

object Qualification {
  implicit val writes: OWrites[Qualification] = Json.writes[Qualification]
  implicit val parser: RowParser[Qualification] = {
    get[Int]("code") ~
      get[String]("libelle") map {
      case code~name =>
        Qualification(code, name)
    }
  }
}
