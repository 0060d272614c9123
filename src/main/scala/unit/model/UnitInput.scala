/*
 * Decodes unit records from JSON, alone or paired with a code, and copies the decoded fields
 * unchanged into the Unit model.
 */
package unit.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json._

case class UnitInput(
  code: String,
  name: Option[String],
  symbol: Option[String],
  status: Option[String],
  creationDate: Option[DateTime],
  updateDate: Option[DateTime],
  author: Option[String],
  comment: Option[String],
  internationalName: Option[String],
  active: Option[String],
  internalCode: Option[String]
)

object UnitInput {
  implicit val readUnit: Reads[UnitInput] = Jsonx.formatCaseClass[UnitInput]
  /**
   * Reads only the top-level "code" string and fails when it is absent or not a string.
   */
  val codeReads: Reads[String] = (__ \ "code").read[String]
  /**
   * Expects {"code": ..., "unit": {...}}; both parts must parse, and the nested object is decoded
   * by readUnit.
   */
  val readUpdateUnit: Reads[(String, UnitInput)] =
    ((__ \ "code").read[String] and
      (__ \ "unit").read[UnitInput]).tupled

  def toUnit(unitInput: UnitInput): Unit = {
    // Arguments are positional, so their order must match the Unit constructor's parameters.
    Unit(
      unitInput.code,
      unitInput.name,
      unitInput.symbol,
      unitInput.status,
      unitInput.creationDate,
      unitInput.updateDate,
      unitInput.author,
      unitInput.comment,
      unitInput.internationalName,
      unitInput.active,
      unitInput.internalCode
    )
  }
}
