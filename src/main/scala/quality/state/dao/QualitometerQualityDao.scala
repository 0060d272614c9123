/*
 * Reads the codes_sandre rows with champ QUALITOMETRES.QUALITE as QualitometerQuality values. The
 * trait is bound by default to the Anorm class, which uses the injected Database.
 */
package quality.state.dao

import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database
import quality.state.model.QualitometerQuality

@ImplementedBy(classOf[AnormQualitometerQualityDao])
trait QualitometerQualityDao {
  def getAll(): Seq[QualitometerQuality]
}

class AnormQualitometerQualityDao @Inject()(implicit database: Database) extends QualitometerQualityDao {
  override def getAll(): Seq[QualitometerQuality] = database.withConnection { implicit c =>
    // Each call opens and releases its own connection.
    SQL"select * from codes_sandre where champ='QUALITOMETRES.QUALITE'".as(QualitometerQuality.parser.*)
  }
}
