/*
 * Defines a code-and-name pair that an Anorm row parser reads from database rows and a derived
 * writer turns into JSON.
 */
package fieldMode.model

import anorm.{RowParser, ~}
import play.api.libs.json.{Json, OWrites}

case class FieldMode(code: Int, name: String)

object FieldMode {

  implicit val writes: OWrites[FieldMode] = Json.writes[FieldMode]

  /**
   * Both columns are required, and the row's libelle column fills name, so the JSON carries a name
   * key rather than libelle.
   */
  implicit val parser: RowParser[FieldMode] = {
    import anorm.SqlParser.get
    get[Int]("code") ~
      get[String]("libelle") map {
      case code ~ name =>
        FieldMode(code, name)
    }
  }

}
