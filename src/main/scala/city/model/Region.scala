/*
 * Holds a region as an Int code and an optional string, with JSON conversion.
 */
package city.model

import play.api.libs.functional.syntax._
import play.api.libs.json._

case class Region(CdRegion: Int, LbRegion: Option[String])
object Region {
  import ai.x.play.json.Jsonx
  /**
   * Jsonx derives both reading and writing from the case class fields.
   */
  implicit val format: Format[Region] = Jsonx.formatCaseClass[Region]
}
