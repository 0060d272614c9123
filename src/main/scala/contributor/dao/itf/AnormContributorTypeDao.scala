/*
 * Loads the codes_sandre rows whose champ equals the caller's field and parses each one into a
 * ContributorType.
 */
package contributor.dao.itf

import javax.inject.Inject

import anorm._
import contributor.dao.ContributorTypeDao
import contributor.model.ContributorType
import play.api.db.Database

class AnormContributorTypeDao @Inject() (implicit database: Database) extends ContributorTypeDao {

  override def getAll(field: String): Seq[ContributorType] = {
    database.withConnection { implicit connection =>
      // The interpolator binds field as a query parameter rather than pasting it into the SQL
      // text.
      SQL"select * from codes_sandre where champ=$field"
        .as(ContributorType.parser.*)
    }
  }
}
