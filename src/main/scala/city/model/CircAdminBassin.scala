/*
 * Pairs a required number string with an optional name and derives a JSON Format for the pair.
 */
package city.model

import play.api.libs.json.Format

case class CircAdminBassin(NumCircAdminBassin: String, NomCircAdminBassin: Option[String])

object CircAdminBassin {
  import ai.x.play.json.Jsonx
  import ai.x.play.json.Encoders.encoder
  implicit val format: Format[CircAdminBassin] = Jsonx.formatCaseClass[CircAdminBassin]
}
