/*
 * Turns a row's integer code and text libelle columns into a code and name, written by play-json
 * as a two-field JSON object.
 */
package contributor.model

import anorm._
import anorm.SqlParser.get
import play.api.libs.json.{Json, OWrites}

case class ContributorType(code: Int, name: String)

object ContributorType {

  implicit val writes: OWrites[ContributorType] = Json.writes[ContributorType]

  implicit val parser: RowParser[ContributorType] = {
    get[Int]("code") ~
    get[String]("libelle") map {
      case code~name => ContributorType(code, name)
    }
  }

}
