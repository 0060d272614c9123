/*
 * Returns the codes_sandre rows with champ ANALYSES.STATUT as Status values. One bad row fails the
 * whole call.
 */
package status.dao

import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database
import status.model.Status

@ImplementedBy(classOf[AnormStatusDao])
trait StatusDao {
  def getAll(): Seq[Status]
}

class AnormStatusDao @Inject()(implicit database: Database) extends StatusDao {
  override def getAll(): Seq[Status] = database.withConnection { implicit c =>
    SQL"select * from codes_sandre where champ='ANALYSES.STATUT'".as(Status.parser.*)
  }
}
