/*
 * Reads quality rows from SQL via Anorm and renders them as JSON objects with code and name keys.
 */
package quality.state.model

import anorm.{RowParser, ~}
import anorm.SqlParser.get
import play.api.libs.json.{Json, OWrites}

case class QualitometerQuality(code: Int, name: String)

object QualitometerQuality {

  implicit val writes: OWrites[QualitometerQuality] = Json.writes[QualitometerQuality]

  implicit val parser: RowParser[QualitometerQuality] = {
      get[Int]("code") ~
      get[String]("libelle") map {
      case code~name =>
        QualitometerQuality(code, name)
    }
  }
}
