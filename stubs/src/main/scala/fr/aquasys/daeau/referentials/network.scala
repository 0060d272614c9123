// Replaces the maker's daeau network referential (fr.aquasys.daeau.referentials.network): models, input and DAO; called members only.
package fr.aquasys.daeau.referentials.network {

  package model {

    import anorm.SqlParser.get
    import anorm.{RowParser, ~}
    import fr.aquasys.utils.DateTimeFormatUtil._
    import org.joda.time.DateTime
    import play.api.libs.functional.syntax._
    import play.api.libs.json._

    case class Network(code: Int, name: Option[String] = None, mnemonic: Option[String] = None, comment: Option[String] = None,
                       updateDate: Option[DateTime] = None, updateLogin: Option[String] = None)

    object Network {
      implicit val writes: OWrites[Network] = Json.writes[Network]
      val codeRead: Reads[Int] = (__ \ "code").read[Int]
      val replaceCodeRead: Reads[(Int, Int)] = ((__ \ "code").read[Int] and (__ \ "replaceCode").read[Int]).tupled

      val parser: RowParser[Network] = get[Int]("code") ~ get[Option[String]]("nom") ~ get[Option[String]]("mnemonique") ~
        get[Option[String]]("commentaire") ~ get[Option[DateTime]]("datemaj") ~ get[Option[String]]("loginmaj") map {
        case code ~ name ~ mnemonic ~ comment ~ updateDate ~ login => Network(code, name, mnemonic, comment, updateDate, login)
      }
    }

    /** A network of the remote referential. */
    case class NetworkSandre(code: Int, name: Option[String], mnemonic: Option[String], comment: Option[String])

    object NetworkSandre {
      implicit val reads: Reads[NetworkSandre] = Json.reads[NetworkSandre]
    }
  }

  package domain {

    import model.Network
    import play.api.libs.functional.syntax._
    import play.api.libs.json._

    import scala.language.implicitConversions

    case class NetworkInput(code: Int, name: Option[String], mnemonic: Option[String], comment: Option[String], loginmaj: Option[String])

    object NetworkInput {
      val readNetwork: Reads[NetworkInput] = Json.reads[NetworkInput]
      val readUpdateNetwork: Reads[(Int, NetworkInput)] = ((__ \ "code").read[Int] and (__ \ "network").read(readNetwork)).tupled

      implicit def toNetwork(input: NetworkInput): Network = Network(input.code, input.name, input.mnemonic, input.comment, None, input.loginmaj)
    }
  }

  package dao {

    import anorm.SqlParser.scalar
    import anorm._
    import com.google.inject.ImplementedBy
    import domain.NetworkInput
    import javax.inject.Inject
    import model.{Network, NetworkSandre}
    import org.joda.time.DateTime
    import play.api.db.Database

    @ImplementedBy(classOf[AnormNetworkDao])
    trait NetworkDao {
      def getAll: Seq[Network]
      def get(code: Int): Option[Network]
      def getMaxCode: Int
      def getCount: Int
      def create(input: NetworkInput, login: Option[String]): (Int, Int)
      def update(input: NetworkInput, login: Option[String]): Int
      def delete(code: Int): Int
      def getCountDelete(code: Int): Int
      def replace(code: Int, newCode: Int): Int
      def purge(): Int
      def synchro(networks: Seq[NetworkSandre], insertandupdate: Boolean, login: Option[String]): (Int, Int)
    }

    class AnormNetworkDao @Inject()(implicit database: Database) extends NetworkDao {
      def getAll: Seq[Network] = database.withConnection { implicit c => SQL"select * from reseaux order by code".as(Network.parser.*) }

      def get(code: Int): Option[Network] = database.withConnection { implicit c =>
        SQL"select * from reseaux where code=$code".as(Network.parser.singleOpt)
      }

      def getMaxCode: Int = database.withConnection { implicit c => SQL"select coalesce(max(code), 0) from reseaux".as(scalar[Int].single) }

      def getCount: Int = database.withConnection { implicit c => SQL"select count(*) from reseaux".as(scalar[Int].single) }

      private def insert(n: NetworkSandre, login: Option[String])(implicit c: java.sql.Connection): Int =
        SQL"""insert into reseaux (code, nom, mnemonique, commentaire, datemaj, loginmaj)
           values (${n.code}, ${n.name}, ${n.mnemonic}, ${n.comment}, ${new DateTime().toDate}, $login)""".executeUpdate()

      private def set(n: NetworkSandre, login: Option[String])(implicit c: java.sql.Connection): Int =
        SQL"""update reseaux set nom=${n.name}, mnemonique=${n.mnemonic}, commentaire=${n.comment}, datemaj=${new DateTime().toDate},
           loginmaj=$login where code=${n.code}""".executeUpdate()

      private def sandre(i: NetworkInput) = NetworkSandre(i.code, i.name, i.mnemonic, i.comment)

      def create(input: NetworkInput, login: Option[String]): (Int, Int) =
        (input.code, database.withConnection(insert(sandre(input), login)(_)))

      def update(input: NetworkInput, login: Option[String]): Int = database.withConnection(set(sandre(input), login)(_))

      def delete(code: Int): Int = database.withConnection { implicit c => SQL"delete from reseaux where code=$code".executeUpdate() }

      def getCountDelete(code: Int): Int = database.withConnection { implicit c =>
        SQL"select count(*) from stations_reseaux where codereseau=$code".as(scalar[Int].single)
      }

      def replace(code: Int, newCode: Int): Int = database.withConnection { implicit c =>
        SQL"update stations_reseaux set codereseau=$newCode where codereseau=$code".executeUpdate()
      }

      def purge(): Int = database.withConnection { implicit c => SQL"delete from reseaux".executeUpdate() }

      def synchro(networks: Seq[NetworkSandre], insertandupdate: Boolean, login: Option[String]): (Int, Int) =
        database.withTransaction { implicit c =>
          networks.foldLeft((0, 0)) { case ((updated, inserted), n) =>
            if (set(n, login) > 0) (updated + 1, inserted) else if (insertandupdate) (updated, inserted + insert(n, login)) else (updated, inserted)
          }
        }
    }
  }
}
