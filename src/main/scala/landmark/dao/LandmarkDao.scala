/*
 * Loads the codes_sandre rows with champ REPERES as Landmark values. An empty table gives an empty
 * Seq.
 */
package landmark.dao

import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database
import landmark.model.Landmark

@ImplementedBy(classOf[AnormLandmarkDao])
trait LandmarkDao {
  def getAll(): Seq[Landmark]
}

class AnormLandmarkDao @Inject()(implicit database: Database) extends LandmarkDao {
  override def getAll(): Seq[Landmark] = database.withConnection { implicit c =>
    // The champ filter is fixed text in the query.
    SQL"select * from codes_sandre where champ='REPERES'".as(Landmark.parser.*)
  }
}
