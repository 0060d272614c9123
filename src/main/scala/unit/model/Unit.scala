/*
 * Models a record read from database rows by an Anorm parser, written out as JSON, and picked out
 * in JSON requests by its code alone or by its code plus a replacement code. The case class and
 * the parser follow the same field order, so adding a column means changing both.
 */
package unit.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Json, Reads, __}
import play.api.libs.json.Reads._
import play.api.libs.functional.syntax._

case class Unit(code: String,
                name: Option[String],
                symbol: Option[String],
                status: Option[String],
                creationDate: Option[DateTime],
                updateDate: Option[DateTime],
                author: Option[String],
                comment: Option[String],
                internationalName: Option[String],
                active: Option[String],
                internalCode: Option[String])

object Unit {
  def parser: RowParser[Unit] = {
    // Only code is required: a null code makes the row fail to parse, while any other null column
    // becomes None.
    get[String]("code") ~
    get[Option[String]]("nom") ~
    get[Option[String]]("symbole") ~
    get[Option[String]]("statut") ~
    get[Option[DateTime]]("datecreation") ~
    get[Option[DateTime]]("datemodification") ~
    get[Option[String]]("auteur") ~
    get[Option[String]]("commentaires") ~
    get[Option[String]]("nominternational") ~
    get[Option[String]]("actif") ~
    get[Option[String]]("codesinternes") map {
      // The pattern binds by position, so swapping two String columns in the chain would still
      // compile but fill the wrong fields.
      case code~name~symbol~status~creationDate~updateDate~author~comment~internationalName~active~internalCode =>
        Unit(code, name, symbol, status, creationDate, updateDate, author, comment, internationalName, active, internalCode)
    }
  }

  /**
   * Option fields that are None are left out of the JSON object.
   */
  implicit val writes = Json.writes[Unit]

  val codeRead: Reads[String] = (__ \ "code").read[String]
  /**
   * Both keys must be present as strings, or reading fails with a JsError.
   */
  val replaceCodeRead: Reads[(String, String)] = ((__ \ "code").read[String] and (__ \ "replaceCode").read[String]).tupled
}
