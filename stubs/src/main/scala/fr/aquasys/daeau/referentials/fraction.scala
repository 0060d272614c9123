// Replaces the maker's daeau fraction referential (fr.aquasys.daeau.referentials.fraction): models and DAO; called members only.
package fr.aquasys.daeau.referentials.fraction {

  package model {

    import anorm.{Macro, RowParser}
    import fr.aquasys.utils.DateTimeFormatUtil._
    import fr.aquasys.utils.DateUtil
    import org.joda.time.DateTime
    import play.api.libs.functional.syntax._
    import play.api.libs.json._

    case class Fraction(code: String, name: Option[String] = None, status: Option[String] = None, creationDate: Option[DateTime] = None,
                        updateDate: Option[DateTime] = None, author: Option[String] = None, comment: Option[String] = None)

    object Fraction {
      implicit val format: OFormat[Fraction] = Json.format[Fraction]
      val codeRead: Reads[String] = (__ \ "code").read[String]
      val replaceCodeRead: Reads[(String, String)] = ((__ \ "code").read[String] and (__ \ "replaceCode").read[String]).tupled
      val parser: RowParser[Fraction] =
        Macro.parser[Fraction]("code", "nom", "statut", "datecreation", "datemodification", "auteur", "commentaires")
    }

    case class FractionInput(code: String, name: Option[String] = None, status: Option[String] = None, creationDate: Option[DateTime] = None,
                             updateDate: Option[DateTime] = None, author: Option[String] = None, comment: Option[String] = None)

    object FractionInput {
      implicit val readFraction: Reads[FractionInput] = Json.reads[FractionInput]
      val readUpdateFraction: Reads[(String, FractionInput)] = ((__ \ "code").read[String] and (__ \ "fraction").read(readFraction)).tupled

      def toFraction(input: FractionInput): Fraction = (Fraction.apply _).tupled(FractionInput.unapply(input).get)
    }

    /** A fraction as the remote Sandre referential lists it. */
    case class FractionSandre(CdFractionAnalysee: String, LbFractionAnalysee: Option[String], StFractionAnalysee: Option[String],
                              DateCreationFractionAnalysee: Option[String], DateMajFractionAnalysee: Option[String],
                              AuteurFractionAnalysee: Option[String], ComFractionAnalysee: Option[String]) {
      def toFraction: Fraction = Fraction(CdFractionAnalysee, LbFractionAnalysee, StFractionAnalysee,
        DateUtil.formatDate(DateCreationFractionAnalysee), DateUtil.formatFullDate(DateMajFractionAnalysee), AuteurFractionAnalysee,
        ComFractionAnalysee)
    }

    object FractionSandre {
      implicit val reads: Reads[FractionSandre] = Json.reads[FractionSandre]
    }
  }

  package itf {

    import anorm._
    import com.google.inject.ImplementedBy
    import model.{Fraction, FractionInput, FractionSandre}
    import java.sql.Connection
    import javax.inject.Inject
    import play.api.db.Database

    @ImplementedBy(classOf[AnormFractionDao])
    trait FractionDao {
      def getAll: Seq[Fraction]
      def get(code: String): Option[Fraction]
      def getCount: Int
      def create(input: FractionInput): (String, Int)
      def update(fraction: Fraction): Int
      def delete(code: String): Int
      def getCountDelete(code: String): Int
      def replace(code: String, newCode: String): Int
      def purge(): Int
      def synchro(fractions: Seq[FractionSandre], insertandupdate: Boolean): (Int, Int)
    }

    class AnormFractionDao @Inject()(implicit database: Database) extends FractionDao {
      def getAll: Seq[Fraction] = database.withConnection { implicit c => SQL"select * from fractions order by code".as(Fraction.parser.*) }

      def get(code: String): Option[Fraction] = database.withConnection { implicit c =>
        SQL"select * from fractions where code=$code".as(Fraction.parser.singleOpt)
      }

      def getCount: Int = database.withConnection { implicit c => SQL"select count(*) from fractions".as(SqlParser.scalar[Int].single) }

      private def insert(s: Fraction)(implicit c: Connection): Int =
        SQL"""insert into fractions (code, nom, statut, datecreation, datemodification, auteur, commentaires) values (${s.code}, ${s.name},
          ${s.status}, ${s.creationDate.map(_.toDate)}, ${s.updateDate.map(_.toDate)}, ${s.author}, ${s.comment})""".executeUpdate()

      private def updateWC(s: Fraction)(implicit c: Connection): Int =
        SQL"""update fractions set nom=${s.name}, statut=${s.status}, datecreation=${s.creationDate.map(_.toDate)},
          datemodification=${s.updateDate.map(_.toDate)}, auteur=${s.author}, commentaires=${s.comment} where code=${s.code}""".executeUpdate()

      def create(input: FractionInput): (String, Int) = database.withConnection { implicit c => 
        (input.code, insert(FractionInput.toFraction(input)))
      }

      def update(fraction: Fraction): Int = database.withConnection { implicit c => updateWC(fraction) }

      def delete(code: String): Int = database.withConnection { implicit c => SQL"delete from fractions where code=$code".executeUpdate() }

      def getCountDelete(code: String): Int = database.withConnection { implicit c =>
        SQL"select count(*) from analyses_parametres where codefraction=$code".as(SqlParser.scalar[Int].single)
      }

      def replace(code: String, newCode: String): Int = database.withConnection { implicit c =>
        SQL"update analyses_parametres set codefraction=$newCode where codefraction=$code".executeUpdate()
      }

      def purge(): Int = database.withConnection { implicit c => SQL"delete from fractions".executeUpdate() }

      def synchro(fractions: Seq[FractionSandre], insertandupdate: Boolean): (Int, Int) = database.withTransaction { implicit c =>
        fractions.map(_.toFraction).foldLeft((0, 0)) { case ((updated, inserted), s) =>
          if (updateWC(s) > 0) (updated + 1, inserted) else if (insertandupdate) (updated, inserted + insert(s)) else (updated, inserted)
        }
      }
    }
  }
}
