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

    import com.google.inject.ImplementedBy
    import fr.aquasys.daeau.referentials.SandreListTable
    import model.{Fraction, FractionInput, FractionSandre}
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

    class AnormFractionDao @Inject()(implicit database: Database)
      extends SandreListTable[Fraction]("fractions", "codefraction", Fraction.parser, Fraction.unapply(_).get) with FractionDao {
      def create(input: FractionInput): (String, Int) = database.withConnection { implicit c => (input.code, insertWC(FractionInput.toFraction(input))) }

      def synchro(fractions: Seq[FractionSandre], insertandupdate: Boolean): (Int, Int) = synchroRows(fractions.map(_.toFraction), insertandupdate)
    }
  }
}
