/*
 * Answers two questions about a territory by id: whether it is flagged referentiel, and which user
 * logins are attached to it.
 */
package rpc.dao

import anorm.SqlParser.scalar
import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormTerritoryDao])
trait TerritoryDao {
  /** A referential territory sees every culture. */
  def isReferencial(territoryId: Int): Boolean

  def getUsersByTerritory(territoryId: Int): Seq[String]
}

class AnormTerritoryDao @Inject()(implicit database: Database) extends TerritoryDao {
  override def isReferencial(territoryId: Int): Boolean = database.withConnection { implicit c =>
    // count(*) > 0 always returns exactly one row, so single cannot fail. An unknown id or a
    // territory that is not referentiel both give false.
    SQL"SELECT count(*) > 0 FROM territoires WHERE id = $territoryId AND referentiel".as(scalar[Boolean].single)
  }

  override def getUsersByTerritory(territoryId: Int): Seq[String] = database.withConnection { implicit c =>
    // An unknown territory gives an empty Seq. A null login would fail the scalar parse.
    SQL"SELECT login FROM territoires_utilisateurs WHERE idterritoire = $territoryId".as(scalar[String].*)
  }
}
