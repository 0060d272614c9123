/*
 * Status record that is read from SQL rows and written out as JSON.
 */
package status.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Json, OWrites}

case class Status(code:Int, name:String)

object Status {
  implicit val writes:OWrites[Status] = Json.writes[Status]

  /**
   * Maps the row's code and libelle columns to code and name; a missing column or wrong type fails
   * the parse.
   */
  implicit val parser:RowParser[Status]= {
    get[Int]("code") ~
      get[String]("libelle") map {
      case id ~ label => Status(id, label)
    }
  }
}
