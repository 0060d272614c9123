/*
 * Holds file text, an insert-or-update flag and an optional user, convertible to and from JSON.
 */
package city.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json._

case class CityFile(fileContent: String, insertOrUpdate: Boolean, user: Option[String])

object CityFile {

  /**
   * A full Format, derived by macro, so it reads JSON as well as writing it.
   */
  implicit val writes: Format[CityFile] = Jsonx.formatCaseClass[CityFile]

}
