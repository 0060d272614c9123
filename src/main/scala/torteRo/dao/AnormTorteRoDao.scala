/*
 * Reads hydrographic code rows from the codes_hydro table with Anorm, borrowing a connection from
 * the injected Database for each call.
 */
package torteRo.dao

import javax.inject.Inject

import anorm._
import torteRo.model.TorteRo
import play.api.db.Database

class AnormTorteRoDao @Inject() (implicit database: Database) extends TorteRoDao {

  override def get(code: String): Option[TorteRo] = database.withConnection { implicit connection =>
    // With singleOpt, no matching row gives None, and more than one matching row raises an error.
    SQL("select * from codes_hydro where code={code}").on('code -> code)
      .as(TorteRo.parser.singleOpt)
  }

  override def getAll(): Seq[TorteRo] = database.withConnection { implicit connection =>
    SQL("select * from codes_hydro")
      .as(TorteRo.parser.*)
  }
}
