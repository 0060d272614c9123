/*
 * Converts a JSON city record, whose coordinates are Floats and projection an Int, into the
 * referential City, widening those values to Double.
 */
package city.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.referentials.city.model.City
import play.api.libs.json.Format

case class CityFileInput(
                       code: String, name: String, countryCode: Option[String],
                       situation: Option[Int], email: Option[String], phone: Option[String],
                       area: Option[Double], population: Option[Int], x: Option[Float], y: Option[Float],
                       projection: Option[Int], departmentNumber: Option[String] = None, agency: Option[Int] = None
                     )

object CityFileInput {
  /**
   * Derived from the case class, so adding, renaming or reordering fields changes the JSON shape
   * read and written.
   */
  implicit val writes: Format[CityFileInput] = Jsonx.formatCaseClass[CityFileInput]

  def toCity(cityFileInput: CityFileInput): City = {
    // Each optional number keeps None as None; a defined value widens, for example projection 4
    // becomes 4.0.
    val x = if (cityFileInput.x.isDefined) Some(cityFileInput.x.get.toDouble) else None
    val y = if (cityFileInput.y.isDefined) Some(cityFileInput.y.get.toDouble) else None
    val projection = if (cityFileInput.projection.isDefined) Some(cityFileInput.projection.get.toDouble) else None

    // Arguments are positional, so their order must follow City's constructor; the name is always
    // wrapped in Some.
    new City(
      cityFileInput.code, Some(cityFileInput.name), cityFileInput.situation, cityFileInput.departmentNumber, cityFileInput.area,
      cityFileInput.countryCode, x, y, projection,  cityFileInput.email, cityFileInput.phone,
      cityFileInput.population, cityFileInput.agency
    )
  }
}
