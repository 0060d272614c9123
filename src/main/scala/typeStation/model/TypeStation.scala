package typeStation.model

import anorm.SqlParser._
import anorm.~
import play.api.libs.json.Json
import anorm.RowParser

/**
  * Classe qui représente un TypeStation
  *
  * @constructor Crée un TypeStation
  * @param code Le code numérique du TypeStation
  * @param name Le nom du TypeStation
  */
case class TypeStation(code: Int, name: String)

/**
  * Companion object du model TypeStation
  */
object TypeStation {

  /**
   * The JSON keys are the field names code and name, not the SQL column libelle.
   */
  implicit val writes = Json.writes[TypeStation]

  /**
    * Analyseur Anorm pour créer un TypeStation à partir d'une ligne SQL.
    */
  implicit val parser: RowParser[TypeStation] = {
    // Each row needs an integer code and a non-null libelle column, or parsing fails.
    get[Int]("code") ~
    get[String]("libelle") map {
      case
        code ~
        libelle =>
        TypeStation(
          code,
          libelle)
    }
  }
}
