// Replaces the maker's daeau unit referential DAO (fr.aquasys.daeau.referentials.unit.itf) over the project's unit models; called members only.
package fr.aquasys.daeau.referentials.unit.itf

import java.sql.Connection

import _root_.unit.model.{UnitInput, UnitSandre, Unit => Unite}
import anorm.SqlParser.scalar
import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormUnitDao])
trait UnitDao {
  def getAll: Seq[Unite]
  def getUnit(code: String): Option[Unite]
  def getCount: Int
  def create(input: UnitInput): (String, Int)
  def update(unit: Unite): Int
  def delete(code: String): Int
  def getCountDelete(code: String): Int
  def replace(code: String, newCode: String): Int
  def purge(): Int
  def synchro(units: Seq[UnitSandre], insertandupdate: Boolean): (Int, Int)
}

class AnormUnitDao @Inject()(implicit database: Database) extends UnitDao {
  private val references = (1 to 6).map(i => s"unitereference$i")

  def getAll: Seq[Unite] = database.withConnection { implicit c => SQL"select * from unites order by code".as(Unite.parser.*) }

  def getUnit(code: String): Option[Unite] = database.withConnection { implicit c =>
    SQL"select * from unites where code=$code".as(Unite.parser.singleOpt)
  }

  def getCount: Int = database.withConnection { implicit c => SQL"select count(*) from unites".as(scalar[Int].single) }

  private def insert(u: Unite)(implicit c: Connection): Int =
    SQL"""insert into unites (code, nom, symbole, statut, datecreation, datemodification, auteur, commentaires, nominternational, actif,
       codesinternes) values (${u.code}, ${u.name}, ${u.symbol}, ${u.status}, ${u.creationDate.map(_.toDate)},
       ${u.updateDate.map(_.toDate)}, ${u.author}, ${u.comment}, ${u.internationalName}, ${u.active}, ${u.internalCode})""".executeUpdate()

  private def set(u: Unite)(implicit c: Connection): Int =
    SQL"""update unites set nom=${u.name}, symbole=${u.symbol}, statut=${u.status}, datecreation=${u.creationDate.map(_.toDate)},
       datemodification=${u.updateDate.map(_.toDate)}, auteur=${u.author}, commentaires=${u.comment},
       nominternational=${u.internationalName}, actif=${u.active}, codesinternes=${u.internalCode} where code=${u.code}""".executeUpdate()

  def create(input: UnitInput): (String, Int) = (input.code, database.withConnection(insert(UnitInput.toUnit(input))(_)))

  def update(unit: Unite): Int = database.withConnection(set(unit)(_))

  def delete(code: String): Int = database.withConnection { implicit c => SQL"delete from unites where code=$code".executeUpdate() }

  def getCountDelete(code: String): Int = database.withConnection { implicit c =>
    SQL"select count(*) from analyses_parametres where $code in (#${references.mkString(", ")})".as(scalar[Int].single)
  }

  def replace(code: String, newCode: String): Int = database.withConnection { implicit c =>
    references.map(column => SQL"update analyses_parametres set #$column=$newCode where #$column=$code".executeUpdate()).sum
  }

  def purge(): Int = database.withConnection { implicit c => SQL"delete from unites".executeUpdate() }

  /** Remote units keep the local active flag and internal codes of the units already there. */
  def synchro(units: Seq[UnitSandre], insertandupdate: Boolean): (Int, Int) = database.withTransaction { implicit c =>
    units.foldLeft((0, 0)) { case ((updated, inserted), s) =>
      SQL"select * from unites where code=${s.code}".as(Unite.parser.singleOpt) match {
        case Some(u) => (updated + set(u.copy(name = s.name, symbol = s.symbol, status = s.status, creationDate = s.creationDate,
          updateDate = s.updateDate, author = s.author, comment = s.comment, internationalName = s.internationalName)), inserted)
        case None if insertandupdate => (updated, inserted + insert(Unite(s.code, s.name, s.symbol, s.status, s.creationDate, s.updateDate,
          s.author, s.comment, s.internationalName, None, None)))
        case None => (updated, inserted)
      }
    }
  }
}
