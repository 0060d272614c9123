/*
 * Reads and rewrites the stamp row of a Sandre referential in referentiels_sandre, identified by
 * its code. It never creates rows; the row must already exist for update to change anything.
 */
package sandre.dao

import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database
import sandre.model.ReferentialSandreCode

@ImplementedBy(classOf[AnormReferentialSandreCodeDao])
trait ReferentialSandreCodeDao {
  def get(code: String): Option[ReferentialSandreCode]

  def update(ref: ReferentialSandreCode): Int
}

class AnormReferentialSandreCodeDao @Inject()(implicit database: Database) extends ReferentialSandreCodeDao {
  override def get(code: String): Option[ReferentialSandreCode] = database.withConnection { implicit c =>
    // With singleOpt, a missing code gives None and more than one matching row throws.
    SQL"select * from referentiels_sandre where code=$code".as(ReferentialSandreCode.parser.singleOpt)
  }

  override def update(ref: ReferentialSandreCode): Int = database.withConnection { implicit c =>
    // All three stamp columns are written, so a None clears its column to null. The result is the
    // number of rows changed, which is 0 for an unknown code.
    SQL"""update referentiels_sandre set version=${ref.version}, datemaj=${ref.updateDate.map(_.toDate)},
         loginmaj=${ref.updateUser} where code=${ref.code}""".executeUpdate()
  }
}
