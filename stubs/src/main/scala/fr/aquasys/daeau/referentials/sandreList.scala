// Stand-in code shared by the support and fraction replacements: a Sandre list table whose codes a column of analyses_parametres references.
package fr.aquasys.daeau.referentials

import java.sql.Connection

import anorm._
import org.joda.time.DateTime
import play.api.db.Database

object SandreListTable {
  /** code, nom, statut, datecreation, datemodification, auteur, commentaires */
  type Row = (String, Option[String], Option[String], Option[DateTime], Option[DateTime], Option[String], Option[String])
}

/** The rows of `table`, and the references to their codes in `analyses_parametres.<reference>`. */
class SandreListTable[T](table: String, reference: String, parser: RowParser[T], row: T => SandreListTable.Row)(implicit database: Database) {
  private def params(t: T): Seq[NamedParameter] = {
    val (code, name, status, creation, update, author, comment) = row(t)
    Seq[NamedParameter]("code" -> code, "nom" -> name, "statut" -> status, "datecreation" -> creation.map(_.toDate),
      "datemodification" -> update.map(_.toDate), "auteur" -> author, "commentaires" -> comment)
  }

  def getAll: Seq[T] = database.withConnection { implicit c => SQL(s"select * from $table order by code").as(parser.*) }

  def get(code: String): Option[T] = database.withConnection { implicit c =>
    SQL(s"select * from $table where code={code}").on("code" -> code).as(parser.singleOpt)
  }

  def getCount: Int = database.withConnection { implicit c => SQL(s"select count(*) from $table").as(SqlParser.scalar[Int].single) }

  def insertWC(t: T)(implicit c: Connection): Int =
    SQL(s"""insert into $table (code, nom, statut, datecreation, datemodification, auteur, commentaires)
      values ({code}, {nom}, {statut}, {datecreation}, {datemodification}, {auteur}, {commentaires})""").on(params(t): _*).executeUpdate()

  def updateWC(t: T)(implicit c: Connection): Int =
    SQL(s"""update $table set nom={nom}, statut={statut}, datecreation={datecreation}, datemodification={datemodification},
      auteur={auteur}, commentaires={commentaires} where code={code}""").on(params(t): _*).executeUpdate()

  def update(t: T): Int = database.withConnection { implicit c => updateWC(t) }

  def delete(code: String): Int = database.withConnection { implicit c =>
    SQL(s"delete from $table where code={code}").on("code" -> code).executeUpdate()
  }

  def getCountDelete(code: String): Int = database.withConnection { implicit c =>
    SQL(s"select count(*) from analyses_parametres where $reference={code}").on("code" -> code).as(SqlParser.scalar[Int].single)
  }

  def replace(code: String, newCode: String): Int = database.withConnection { implicit c =>
    SQL(s"update analyses_parametres set $reference={newCode} where $reference={code}").on("newCode" -> newCode, "code" -> code).executeUpdate()
  }

  def purge(): Int = database.withConnection { implicit c => SQL(s"delete from $table").executeUpdate() }

  /** Updates the known codes, inserts the others when insertandupdate: (updated, inserted). */
  def synchroRows(rows: Seq[T], insertandupdate: Boolean): (Int, Int) = database.withTransaction { implicit c =>
    rows.foldLeft((0, 0)) { case ((updated, inserted), t) =>
      if (updateWC(t) > 0) (updated + 1, inserted) else if (insertandupdate) (updated, inserted + insertWC(t)) else (updated, inserted)
    }
  }
}
