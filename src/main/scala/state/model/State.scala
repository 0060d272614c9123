/*
 * Parses a row's integer code and text libelle into a state's code and name, and writes it as JSON
 * with those two fields.
 */
package state.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Json, OWrites}

case class State(code:Int, name:String)

object State {
  implicit val writes:OWrites[State] = Json.writes[State]

  implicit val parser:RowParser[State]= {
    get[Int]("code") ~
      get[String]("libelle") map {
      case id ~ label => State(id, label)
    }
  }
}
