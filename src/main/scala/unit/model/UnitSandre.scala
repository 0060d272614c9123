/*
 * A unit record read with a macro-derived Reads keyed by these field names. Only code is required;
 * any other field may be missing or null and reads as None.
 */
package unit.model

import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Json, Reads}

/** A unit of the remote referential. */
case class UnitSandre(code: String, name: Option[String], symbol: Option[String], status: Option[String], creationDate: Option[DateTime],
                      updateDate: Option[DateTime], author: Option[String], comment: Option[String], internationalName: Option[String])

object UnitSandre {
  implicit val reads: Reads[UnitSandre] = Json.reads[UnitSandre]
}
