/*
 * Turns SQL result rows with group columns into ContributorGroupSQL values via Anorm, and gives
 * that class a Play JSON format so query results can be serialized.
 */
package contributor.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.~
import anorm.RowParser
import anorm.SqlParser.get
import play.api.libs.json.OFormat

case class ContributorGroupSQL(
    groupCode: Option[Int],
    name: Option[String],
    siren: Option[String] = None,
    count: Option[Int] = None
)

object ContributorGroupSQL {

  val parser: RowParser[ContributorGroupSQL] =
    // Every column is read as an Option, so SQL NULLs become None, but all four columns must still
    // appear in the result set.
    get[Option[Int]]("codegroupe")
      .~(get[Option[String]]("nomgroupe"))
      .~(get[Option[String]]("sirengroupe"))
      .~(get[Option[Int]]("count")) map { case groupCode ~ name ~ siren ~ count =>
      ContributorGroupSQL(groupCode, name, siren, count)
    }

  implicit val format: OFormat[ContributorGroupSQL] =
    Jsonx.formatCaseClass[ContributorGroupSQL]
}
