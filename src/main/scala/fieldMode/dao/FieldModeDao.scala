/*
 * Reads every codes_sandre row whose champ is MESURES.MODE and maps each one to a FieldMode. Guice
 * binds the trait to the Anorm class unless told otherwise.
 */
package fieldMode.dao

import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database
import fieldMode.model.FieldMode

@ImplementedBy(classOf[AnormFieldModeDao])
trait FieldModeDao {
  def getAll(): Seq[FieldMode]
}

class AnormFieldModeDao @Inject()(implicit database: Database) extends FieldModeDao {
  override def getAll(): Seq[FieldMode] = database.withConnection { implicit c =>
    SQL"select * from codes_sandre where champ='MESURES.MODE'".as(FieldMode.parser.*)
  }
}
