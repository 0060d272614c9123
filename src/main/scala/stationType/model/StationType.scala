/*
 * Defines the station type record, its JSON writer and the name constants that fill its name
 * field.
 */
package stationType.model

import play.api.libs.json.{Json, OWrites}

case class StationType(code:Int, name:String, i18n:String)

object StationType {
  /**
   * Macro-derived writer that emits the fields code, name and i18n under their case-class names.
   */
  implicit val writes:OWrites[StationType] = Json.writes[StationType]
  val PIEZOMETER = "PIEZOMETER"
  val PLUVIOMETER = "PLUVIOMETER"
  val QUALITOMETER =  "QUALITOMETER"
  val HYDRO = "HYDRO"
  val PRODUCTION_UNIT = "PRODUCTION_UNIT"
  val DISTRIBUTION_UNIT = "DISTRIBUTION_UNIT"
  val INSTALLATION = "INSTALLATION"
  val RESOURCE = "RESOURCE"
}
