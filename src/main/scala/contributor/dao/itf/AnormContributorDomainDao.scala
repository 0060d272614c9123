/*
 * Loads contributor domains from the codes_sandre table with Anorm over the injected Play
 * Database.
 */
package contributor.dao.itf

import javax.inject.Inject

import anorm._
import contributor.dao.ContributorDomainDao
import contributor.model.ContributorDomain
import play.api.db.Database

class AnormContributorDomainDao @Inject() (implicit database: Database) extends ContributorDomainDao {
  override def getAll(): Seq[ContributorDomain] =
    // Rows whose champ is INTERVENANTS.DOMAINES are parsed one by one; no matching rows gives an
    // empty sequence.
    database.withConnection ( implicit c ⇒
      SQL"select * from codes_sandre where champ='INTERVENANTS.DOMAINES'".as(ContributorDomain.parser.*)
    )
}
