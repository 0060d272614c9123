// Replaces the maker's daeau support referential (fr.aquasys.daeau.referentials.support): models and DAO; called members only.
package fr.aquasys.daeau.referentials.support {

  package domain {

    import anorm.{Macro, RowParser}
    import fr.aquasys.utils.DateTimeFormatUtil._
    import fr.aquasys.utils.DateUtil
    import org.joda.time.DateTime
    import play.api.libs.functional.syntax._
    import play.api.libs.json._

    case class Support(code: String, name: Option[String] = None, status: Option[String] = None, creationDate: Option[DateTime] = None,
                       updateDate: Option[DateTime] = None, author: Option[String] = None, comment: Option[String] = None)

    object Support {
      implicit val format: OFormat[Support] = Json.format[Support]
      val codeRead: Reads[String] = (__ \ "code").read[String]
      val replaceCodeRead: Reads[(String, String)] = ((__ \ "code").read[String] and (__ \ "replaceCode").read[String]).tupled
      val parser: RowParser[Support] =
        Macro.parser[Support]("code", "nom", "statut", "datecreation", "datemodification", "auteur", "commentaires")
    }

    case class SupportInput(code: String, name: Option[String] = None, status: Option[String] = None, creationDate: Option[DateTime] = None,
                            updateDate: Option[DateTime] = None, author: Option[String] = None, comment: Option[String] = None)

    object SupportInput {
      implicit val readSupport: Reads[SupportInput] = Json.reads[SupportInput]
      val readUpdateSupport: Reads[(String, SupportInput)] = ((__ \ "code").read[String] and (__ \ "support").read(readSupport)).tupled

      def toSupport(input: SupportInput): Support = (Support.apply _).tupled(SupportInput.unapply(input).get)
    }

    /** A support as the remote Sandre referential lists it. */
    case class SupportSandre(CdSupport: String, LbSupport: Option[String], StSupport: Option[String], DateCreationSupport: Option[String],
                             DateMajSupport: Option[String], AuteurSupport: Option[String], ComSupport: Option[String]) {
      def toSupport: Support = Support(CdSupport, LbSupport, StSupport, DateUtil.formatDate(DateCreationSupport),
        DateUtil.formatFullDate(DateMajSupport), AuteurSupport, ComSupport)
    }

    object SupportSandre {
      implicit val reads: Reads[SupportSandre] = Json.reads[SupportSandre]
    }
  }

  package itf {

    import anorm._
    import com.google.inject.ImplementedBy
    import domain.{Support, SupportInput, SupportSandre}
    import java.sql.Connection
    import javax.inject.Inject
    import play.api.db.Database

    @ImplementedBy(classOf[AnormSupportDao])
    trait SupportDao {
      def getAll: Seq[Support]
      def get(code: String): Option[Support]
      def getCount: Int
      def create(input: SupportInput): (String, Int)
      def update(support: Support): Int
      def delete(code: String): Int
      def getCountDelete(code: String): Int
      def replace(code: String, newCode: String): Int
      def purge(): Int
      def synchro(supports: Seq[SupportSandre], insertandupdate: Boolean): (Int, Int)
    }

    class AnormSupportDao @Inject()(implicit database: Database) extends SupportDao {
      def getAll: Seq[Support] = database.withConnection { implicit c => SQL"select * from supports order by code".as(Support.parser.*) }

      def get(code: String): Option[Support] = database.withConnection { implicit c =>
        SQL"select * from supports where code=$code".as(Support.parser.singleOpt)
      }

      def getCount: Int = database.withConnection { implicit c => SQL"select count(*) from supports".as(SqlParser.scalar[Int].single) }

      private def insert(s: Support)(implicit c: Connection): Int =
        SQL"""insert into supports (code, nom, statut, datecreation, datemodification, auteur, commentaires) values (${s.code}, ${s.name},
          ${s.status}, ${s.creationDate.map(_.toDate)}, ${s.updateDate.map(_.toDate)}, ${s.author}, ${s.comment})""".executeUpdate()

      private def updateWC(s: Support)(implicit c: Connection): Int =
        SQL"""update supports set nom=${s.name}, statut=${s.status}, datecreation=${s.creationDate.map(_.toDate)},
          datemodification=${s.updateDate.map(_.toDate)}, auteur=${s.author}, commentaires=${s.comment} where code=${s.code}""".executeUpdate()

      def create(input: SupportInput): (String, Int) = database.withConnection { implicit c => (input.code, insert(SupportInput.toSupport(input))) }

      def update(support: Support): Int = database.withConnection { implicit c => updateWC(support) }

      def delete(code: String): Int = database.withConnection { implicit c => SQL"delete from supports where code=$code".executeUpdate() }

      def getCountDelete(code: String): Int = database.withConnection { implicit c =>
        SQL"select count(*) from analyses_parametres where codesupportdefault=$code".as(SqlParser.scalar[Int].single)
      }

      def replace(code: String, newCode: String): Int = database.withConnection { implicit c =>
        SQL"update analyses_parametres set codesupportdefault=$newCode where codesupportdefault=$code".executeUpdate()
      }

      def purge(): Int = database.withConnection { implicit c => SQL"delete from supports".executeUpdate() }

      def synchro(supports: Seq[SupportSandre], insertandupdate: Boolean): (Int, Int) = database.withTransaction { implicit c =>
        supports.map(_.toSupport).foldLeft((0, 0)) { case ((updated, inserted), s) =>
          if (updateWC(s) > 0) (updated + 1, inserted) else if (insertandupdate) (updated, inserted + insert(s)) else (updated, inserted)
        }
      }
    }
  }
}
