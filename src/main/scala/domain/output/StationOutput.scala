/*
 * Converts quality, piezometry and hydrometry station models into one code-and-type pair that can
 * be written to and read from JSON.
 */
package domain.output

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.{ Json, Reads, Writes }

case class StationOutput(code: Double, typeStation: Int)

object StationOutput {
  /**
   * Writes and reads use different macros, but both take their JSON keys from the case class
   * fields.
   */
  implicit val stationOutputWrites: Writes[StationOutput] = Jsonx.formatCaseClass[StationOutput]
  implicit val reads: Reads[StationOutput] = Json.reads[StationOutput]

  /** Station type codes as stationType.StationTypeController numbers them. */
  def toStationOutput(q: fr.aquasys.daeau.quality.model.Qualitometer): StationOutput = StationOutput(q.id, 3)
  /**
   * The compiler picks the overload from the argument's type, so each station model gets its own
   * fixed type number.
   */
  def toStationOutput(p: fr.aquasys.daeau.piezometry.model.Piezometer): StationOutput = StationOutput(p.id, 1)
  def toStationOutput(h: fr.aquasys.daeau.hydrometry.model.HydroStation): StationOutput = StationOutput(h.id, 4)
}
