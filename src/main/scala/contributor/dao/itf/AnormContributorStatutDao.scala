/*
 * Loads the codes_sandre rows whose champ is INTERVENANTS.STATUT and parses each one with
 * ContributorStatut.parser, giving an empty sequence when no row matches.
 */
package contributor.dao.itf

import javax.inject.Inject

import anorm._
import contributor.dao.ContributorStatutDao
import contributor.model.ContributorStatut
import play.api.db.Database

class AnormContributorStatutDao @Inject()(implicit database: Database) extends ContributorStatutDao {

  override def getAll(): Seq[ContributorStatut] = {
    database.withConnection { implicit connection =>
      SQL"select * from codes_sandre where champ='INTERVENANTS.STATUT'"
        .as(ContributorStatut.parser.*)
    }
  }

}
