/*
 * Returns the codes_sandre rows whose champ is ANALYSES.REMARQUE, each parsed into a Remark by the
 * Guice-bound Anorm class.
 */
package remark.dao

import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database
import remark.model.Remark

@ImplementedBy(classOf[AnormRemarkDao])
trait RemarkDao {
  def getAll(): Seq[Remark]
}

class AnormRemarkDao @Inject()(implicit database: Database) extends RemarkDao {
  override def getAll(): Seq[Remark] = database.withConnection { implicit c =>
    SQL"select * from codes_sandre where champ='ANALYSES.REMARQUE'".as(Remark.parser.*)
  }
}
