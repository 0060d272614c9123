/*
 * Models a code-and-name pair that an Anorm parser reads from rows and a Jsonx case-class format
 * writes to JSON.
 */
package her.model

import ai.x.play.json.Jsonx
import anorm.{RowParser, ~}
import play.api.libs.json.Writes

case class HER(code: Int, name: String)

object HER {

  /**
   * Because this parser is not implicit, queries must pass HER.parser explicitly, and the libelle
   * column fills name.
   */
  def parser: RowParser[HER] = {
    import anorm.SqlParser.get
    get[Int]("code") ~
      get[String]("libelle") map {
      case code ~ name =>
        HER(code, name)
    }
  }

  implicit val writes: Writes[HER] = Jsonx.formatCaseClass[HER]

}
