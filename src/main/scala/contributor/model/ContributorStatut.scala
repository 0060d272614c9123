/*
 * Reads a row's integer code and text libelle columns into a code and name, which play-json writes
 * as an object with those two fields.
 */
package contributor.model

import anorm._
import anorm.SqlParser.get
import play.api.libs.json.{Json, OWrites}

case class ContributorStatut(code: Int, name: String)

object ContributorStatut {

  implicit val writes: OWrites[ContributorStatut] = Json.writes[ContributorStatut]

  implicit val parser: RowParser[ContributorStatut] = {
    get[Int]("code") ~
    get[String]("libelle") map {
      case code~name => ContributorStatut(code, name)
    }
  }

}
