// Replaces the maker's daeau shared models (fr.aquasys.daeau.models); called members only.
package fr.aquasys.daeau.models

import play.api.libs.json.{Json, OFormat}

/** An address to locate; every part is optional. */
case class AddressApiDataGouv(address: Option[String] = None, postalCode: Option[String] = None, city: Option[String] = None)

object AddressApiDataGouv {
  implicit val format: OFormat[AddressApiDataGouv] = Json.format[AddressApiDataGouv]
}
