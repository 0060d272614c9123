/*
 * Fetches the codes_sandre rows whose champ is ANALYSES.QUALIFICATION and parses each into a
 * Qualification. Guice injects the shared Database into the Anorm class.
 */
package qualification.dao

import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database
import qualification.model.Qualification

@ImplementedBy(classOf[AnormQualificationDao])
trait QualificationDao {
  def getAll(): Seq[Qualification]
}

class AnormQualificationDao @Inject()(implicit database: Database) extends QualificationDao {
  override def getAll(): Seq[Qualification] = database.withConnection { implicit c =>
    // A row that fails the parser makes the whole call fail instead of being skipped.
    SQL"select * from codes_sandre where champ='ANALYSES.QUALIFICATION'".as(Qualification.parser.*)
  }
}
