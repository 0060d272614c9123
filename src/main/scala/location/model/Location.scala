/*
 * Pairs an AddressApiDataGouv address with an optional city code, with JSON support.
 */
package location.model

import ai.x.play.json.Jsonx
import fr.aquasys.daeau.models.AddressApiDataGouv
import play.api.libs.json.Format

case class Location(address: AddressApiDataGouv, cityCode: Option[String])

object Location {
  /**
   * Living in the companion, this implicit is found wherever a Format[Location] is needed.
   */
  implicit val formatLocation: Format[Location] = Jsonx.formatCaseClassUseDefaults[Location]
}
