/*
 * Types for a watershed CSV upload: the JSON request carrying the file and its mode, one parsed
 * CSV row and its conversion, and a code-and-name row read from the database.
 */
package watershed.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.daeau.referentials.watershed.model.Watershed
import play.api.libs.json._

case class WatershedFile(fileContent: String, insertOrUpdate: Boolean, user: Option[String])

object WatershedFile {
  implicit val format: OFormat[WatershedFile] = Json.format[WatershedFile]
}

/** A watershed as the CSV upload reads it. */
case class WatershedFileInput(id: Double, name: String, code: Option[String], parentCode: Option[String], level: Option[Int],
                              euCode: Option[String], area: Option[Double], comment: Option[String])

object WatershedFileInput {
  def toWatershed(w: WatershedFileInput): Watershed =
    // The id arrives as a Double and toInt truncates it, so 12.7 gives 12. The name is always
    // wrapped in Some.
    Watershed(w.id.toInt, Some(w.name), w.code, w.parentCode, w.level, w.euCode, w.area, w.comment)
}

case class WatershedAquaDb(code: String, name: Option[String])

object WatershedAquaDb {
  /**
   * The code column is required, while a null name becomes None.
   */
  val parser: RowParser[WatershedAquaDb] = get[String]("code") ~ get[Option[String]]("name") map {
    case code ~ name => WatershedAquaDb(code, name)
  }
}
