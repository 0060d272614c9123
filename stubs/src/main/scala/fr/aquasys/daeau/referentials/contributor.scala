// Replaces the maker's daeau contributor model (fr.aquasys.daeau.referentials.contributor); called members only.
package fr.aquasys.daeau.referentials.contributor.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Json, OFormat}

case class Contributor(id: Int, name: Option[String] = None)

object Contributor {
  implicit val format: OFormat[Contributor] = Json.format[Contributor]

  val parser: RowParser[Contributor] = get[Int]("codeintervenant") ~ get[Option[String]]("nom") map {
    case id ~ name => Contributor(id, name)
  }
}
