/*
 * Serves several station-type code lists from codes_sandre, chosen by the caller's champ value.
 */
package typeStation.dao

import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database
import typeStation.model.TypeStation

@ImplementedBy(classOf[AnormTypeStationDao])
trait TypeStationDao {
  def getAll(field: String): Seq[TypeStation]
}

class AnormTypeStationDao @Inject()(implicit database: Database) extends TypeStationDao {
  override def getAll(field: String): Seq[TypeStation] = database.withConnection { implicit c =>
    // Anorm's interpolation binds field as a query parameter rather than splicing it into the
    // text.
    SQL"select * from codes_sandre where champ=$field".as(TypeStation.parser.*)
  }
}
