// Replaces the maker's daeau method referential (fr.aquasys.daeau.referentials.methode): model, input and DAO; called members only.
package fr.aquasys.daeau.referentials.methode {

  package model {

    import anorm.SqlParser.get
    import anorm.{RowParser, ~}
    import fr.aquasys.utils.DateTimeFormatUtil._
    import org.joda.time.DateTime
    import play.api.libs.functional.syntax._
    import play.api.libs.json._

    case class Method(code: Int, name: Option[String] = None, status: Option[String] = None, creationDate: Option[DateTime] = None,
                      updateDate: Option[DateTime] = None, author: Option[String] = None, comment: Option[String] = None,
                      reference: Option[String] = None, internationalName: Option[String] = None)

    /** Out of the reach of Method's implicit Reads[Int] of a code. */
    private object MethodJson {
      val format: OFormat[Method] = Json.format[Method]
    }

    object Method {
      type Code = Int
      implicit val format: OFormat[Method] = MethodJson.format
      implicit val codeRead: Reads[Code] = (__ \ "code").read(Reads.IntReads)
      implicit val replaceCodeRead: Reads[(Code, Code)] = ((__ \ "code").read(Reads.IntReads) and (__ \ "replaceCode").read(Reads.IntReads)).tupled

      val parser: RowParser[Method] = get[Int]("code") ~ get[Option[String]]("nom") ~ get[Option[String]]("statut") ~
        get[Option[DateTime]]("datecreation") ~ get[Option[DateTime]]("datemodification") ~ get[Option[String]]("auteur") ~
        get[Option[String]]("commentaires") ~ get[Option[String]]("reference") ~ get[Option[String]]("nominternational") map {
        case code ~ name ~ status ~ creation ~ update ~ author ~ comment ~ reference ~ international =>
          Method(code, name, status, creation, update, author, comment, reference, international)
      }
    }

    case class MethodInput(code: Int, name: Option[String], status: Option[String], creationDate: Option[DateTime],
                           updateDate: Option[DateTime], author: Option[String], comment: Option[String],
                           reference: Option[String], internationalName: Option[String])

    object MethodInput {
      implicit val reads: Reads[MethodInput] = Json.reads[MethodInput]
      implicit val updateReads: Reads[(Method.Code, MethodInput)] = ((__ \ "code").read[Int] and (__ \ "method").read[MethodInput]).tupled

      def toMethod(i: MethodInput): Method =
        Method(i.code, i.name, i.status, i.creationDate, i.updateDate, i.author, i.comment, i.reference, i.internationalName)
    }
  }

  package itf {

    import anorm.SqlParser.scalar
    import anorm._
    import com.google.inject.ImplementedBy
    import javax.inject.Inject
    import model.{Method, MethodInput}
    import play.api.db.Database

    @ImplementedBy(classOf[AnormMethodDao])
    trait MethodDao {
      def getAll: Seq[Method]
      def get(code: Int): Option[Method]
      def getCount: Int
      def create(input: MethodInput): (Int, Int)
      def update(method: Method): Int
      def delete(code: Int): Int
      def getCountDelete(code: Int): Int
      def replace(code: Int, newCode: Int): Int
      def purge: Int
      def synchro(methods: Seq[Method], insertandupdate: Boolean): (Int, Int)
    }

    class AnormMethodDao @Inject()(implicit database: Database) extends MethodDao {
      def getAll: Seq[Method] = database.withConnection { implicit c => SQL"select * from methodes order by code".as(Method.parser.*) }

      def get(code: Int): Option[Method] = database.withConnection { implicit c =>
        SQL"select * from methodes where code=$code".as(Method.parser.singleOpt)
      }

      def getCount: Int = database.withConnection { implicit c => SQL"select count(*) from methodes".as(scalar[Int].single) }

      def create(input: MethodInput): (Int, Int) = (input.code, database.withConnection(insert(MethodInput.toMethod(input))(_)))

      private def insert(m: Method)(implicit c: java.sql.Connection): Int =
        SQL"""insert into methodes (code, nom, statut, datecreation, datemodification, auteur, commentaires, reference, nominternational)
           values (${m.code}, ${m.name}, ${m.status}, ${m.creationDate.map(_.toDate)}, ${m.updateDate.map(_.toDate)}, ${m.author},
           ${m.comment}, ${m.reference}, ${m.internationalName})""".executeUpdate()

      private def set(m: Method)(implicit c: java.sql.Connection): Int =
        SQL"""update methodes set nom=${m.name}, statut=${m.status}, datecreation=${m.creationDate.map(_.toDate)},
           datemodification=${m.updateDate.map(_.toDate)}, auteur=${m.author}, commentaires=${m.comment}, reference=${m.reference},
           nominternational=${m.internationalName} where code=${m.code}""".executeUpdate()

      def update(method: Method): Int = database.withConnection(set(method)(_))

      def delete(code: Int): Int = database.withConnection { implicit c => SQL"delete from methodes where code=$code".executeUpdate() }

      def getCountDelete(code: Int): Int = database.withConnection { implicit c =>
        SQL"select count(*) from analyses_methodes where codemethode=$code".as(scalar[Int].single)
      }

      def replace(code: Int, newCode: Int): Int = database.withConnection { implicit c =>
        SQL"update analyses_methodes set codemethode=$newCode where codemethode=$code".executeUpdate()
      }

      def purge: Int = database.withConnection { implicit c => SQL"delete from methodes".executeUpdate() }

      def synchro(methods: Seq[Method], insertandupdate: Boolean): (Int, Int) = database.withTransaction { implicit c =>
        methods.foldLeft((0, 0)) { case ((updated, inserted), m) =>
          if (set(m) > 0) (updated + 1, inserted) else if (insertandupdate) (updated, inserted + insert(m)) else (updated, inserted)
        }
      }
    }
  }
}
