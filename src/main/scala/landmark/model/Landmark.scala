/*
 * Defines the landmark record with a JSON writer and an Anorm row parser, which reads the name
 * from the libelle column.
 */
package landmark.model

import play.api.libs.json.Json

import anorm.SqlParser._
import anorm._

case class Landmark(code: Int, name: String)

object Landmark {

  implicit val writes = Json.writes[Landmark]

  implicit val parser: RowParser[Landmark] = {
    get[Int]("code") ~
      get[String]("libelle") map {
      case code ~ name =>
        Landmark(code, name)
    }
  }

}
