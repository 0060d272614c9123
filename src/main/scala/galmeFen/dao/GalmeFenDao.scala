/*
 * Lists the codes_sandre rows with champ GALMEFEN as GalmeFen values. With no matching rows the
 * result is an empty Seq.
 */
package galmeFen.dao

import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database
import galmeFen.model.GalmeFen

@ImplementedBy(classOf[AnormGalmeFenDao])
trait GalmeFenDao {
  def getAll(): Seq[GalmeFen]
}

class AnormGalmeFenDao @Inject()(implicit database: Database) extends GalmeFenDao {
  override def getAll(): Seq[GalmeFen] = database.withConnection { implicit c =>
    // If the parser rejects any one row, the whole call fails.
    SQL"select * from codes_sandre where champ='GALMEFEN'".as(GalmeFen.parser.*)
  }
}
