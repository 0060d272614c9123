/*
 * Holds the stamp of a Sandre referential together with its database row parser and the JSON
 * reader of a synchronise request.
 */
package sandre.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json._

/**
 * The stamp of a Sandre referential: its version and who refreshed it, and when.
 */
case class ReferentialSandreCode(code: String, version: Option[String] = None, updateDate: Option[DateTime] = None,
                                 updateUser: Option[String] = None)

object ReferentialSandreCode {
  /**
   * Example: {"field":"COMMUNES","user":"bob","insertandupdate":true} reads as
   * ("COMMUNES","bob",Some(true)). The field and user keys are required, and the flag may be left
   * out.
   */
  implicit val fieldUserReads: Reads[(String, String, Option[Boolean])] = ((__ \ "field").read[String] and
    (__ \ "user").read[String] and (__ \ "insertandupdate").readNullable[Boolean]).tupled

  /**
   * Only code must be non-null. A null version, datemaj or loginmaj becomes None.
   */
  val parser: RowParser[ReferentialSandreCode] = get[String]("code") ~ get[Option[String]]("version") ~
    get[Option[DateTime]]("datemaj") ~ get[Option[String]]("loginmaj") map {
    case code ~ version ~ updateDate ~ updateUser => ReferentialSandreCode(code, version, updateDate, updateUser)
  }
}
