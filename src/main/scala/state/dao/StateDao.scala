/*
 * Parses the codes_sandre rows whose champ is ANALYSES.ETAT into State values, through the
 * Guice-bound Anorm class.
 */
package state.dao

import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database
import state.model.State

@ImplementedBy(classOf[AnormStateDao])
trait StateDao {
  def getAll(): Seq[State]
}

class AnormStateDao @Inject()(implicit database: Database) extends StateDao {
  override def getAll(): Seq[State] = database.withConnection { implicit c =>
    // An empty match yields an empty Seq.
    SQL"select * from codes_sandre where champ='ANALYSES.ETAT'".as(State.parser.*)
  }
}
