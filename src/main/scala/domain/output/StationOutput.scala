package domain.output

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.{ Json, Reads, Writes }

/**
 * Both JSON directions use the field names code and typeStation as keys.
 */
case class StationOutput(code: Double, typeStation: Int)

object StationOutput {
  implicit val stationOutputWrites: Writes[StationOutput] = Jsonx.formatCaseClass[StationOutput]
  implicit val reads: Reads[StationOutput] = Json.reads[StationOutput]
}
