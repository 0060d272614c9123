/*
 * Maps a database row to a case class with one required code and optional fields, which is written
 * out as JSON.
 */
package torteRo.model

import anorm.SqlParser._
import anorm._
import play.api.libs.json._
import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder

case class TorteRo(
  code: String,
  typeCode: Option[Double] = None,
  name: Option[String] = None,
  description: Option[String] = None
)

object TorteRo {
  implicit val writes: Writes[TorteRo] = Jsonx.formatCaseClass[TorteRo]

  /**
   * Reads only the code field from JSON.
   */
  val codeRead: Reads[String] = (JsPath \ "code").read[String]

  def parser: RowParser[TorteRo] = {
      // Column libelle fills name; NULL in optional columns gives None.
      get[String]("code") ~
      get[Option[Double]]("typecode") ~
      get[Option[String]]("libelle") ~
      get[Option[String]]("description") map {
      case code ~ typeCode ~ name ~ description => TorteRo(code, typeCode, name, description)
    }
  }
}
