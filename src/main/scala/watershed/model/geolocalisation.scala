/**
 * Geolocalisation data model and its JSON formats
 */
package watershed.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx

/**
 * Holds a longitude and latitude as strings, and the companion object gives play-json implicit
 * formats for converting it to and from JSON.
 */
case class geolocalisation(longitude: String,
                           latitude: String)

object geolocalisation {
  import play.api.libs.json.{Json, Reads, Format}

  /**
   * This Format both reads and writes JSON.
   */
  implicit val writes: Format[geolocalisation] = Jsonx.formatCaseClass[geolocalisation]
  implicit val reads: Reads[geolocalisation] = Json.reads[geolocalisation]
}
