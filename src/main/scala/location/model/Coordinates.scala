package location.model

import play.api.libs.json.{Json, OFormat}

/** Longitude (x) and latitude (y); both empty when the address was not found. */
case class Coordinates(x: Option[Double], y: Option[Double])

object Coordinates {
  implicit val format: OFormat[Coordinates] = Json.format[Coordinates]
}
