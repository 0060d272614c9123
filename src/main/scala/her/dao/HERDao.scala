/*
 * Returns the codes_sandre rows whose champ is HER, each one parsed into a HER, through the
 * Guice-bound Anorm class.
 */
package her.dao

import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database
import her.model.HER

@ImplementedBy(classOf[AnormHERDao])
trait HERDao {
  def getAll(): Seq[HER]
}

class AnormHERDao @Inject()(implicit database: Database) extends HERDao {
  override def getAll(): Seq[HER] = database.withConnection { implicit c =>
    SQL"select * from codes_sandre where champ='HER'".as(HER.parser.*)
  }
}
