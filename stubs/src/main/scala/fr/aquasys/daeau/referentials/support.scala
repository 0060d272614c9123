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

    import com.google.inject.ImplementedBy
    import fr.aquasys.daeau.referentials.SandreListTable
    import domain.{Support, SupportInput, SupportSandre}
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

    class AnormSupportDao @Inject()(implicit database: Database)
      extends SandreListTable[Support]("supports", "codesupportdefault", Support.parser, Support.unapply(_).get) with SupportDao {
      def create(input: SupportInput): (String, Int) = database.withConnection { implicit c => (input.code, insertWC(SupportInput.toSupport(input))) }

      def synchro(supports: Seq[SupportSandre], insertandupdate: Boolean): (Int, Int) = synchroRows(supports.map(_.toSupport), insertandupdate)
    }
  }
}
