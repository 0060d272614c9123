/*
 * Pairs a numeric code with a name, serialises it to JSON and reads it from SQL rows.
 */
package contributor.model

import anorm._
import anorm.SqlParser.get
import play.api.libs.json.{Json, OWrites}

case class ContributorDomain(code: Int, name: String)

object ContributorDomain {

  implicit val writes: OWrites[ContributorDomain] = Json.writes[ContributorDomain]

  implicit val parser: RowParser[ContributorDomain] = {
    get[Int]("code") ~
    get[String]("libelle") map {
      case code~name => ContributorDomain(code, name)
    }
  }

}
