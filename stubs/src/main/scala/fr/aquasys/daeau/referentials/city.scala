// Replaces the maker's daeau city referential (fr.aquasys.daeau.referentials.city): models, input and DAO over communes; called members only.
package fr.aquasys.daeau.referentials.city {

  package model {

    import anorm.SqlParser.get
    import anorm.{RowParser, ~}
    import fr.aquasys.utils.DateTimeFormatUtil._
    import org.joda.time.DateTime
    import play.api.libs.functional.syntax._
    import play.api.libs.json._

    case class City(id: String, name: Option[String], situation: Option[Int], departmentNumber: Option[String], area: Option[Double],
                    countryCode: Option[String], x: Option[Double], y: Option[Double], projection: Option[Double], email: Option[String],
                    phone: Option[String], population: Option[Int], agency: Option[Int])

    object City {
      val codeRead: Reads[String] = (__ \ "code").read[String]
      val replaceIdsRead: Reads[(String, String)] = ((__ \ "code").read[String] and (__ \ "newCode").read[String]).tupled

      val parser: RowParser[City] = get[String]("codecommune") ~ get[Option[String]]("nom") ~ get[Option[Int]]("situation") ~
        get[Option[String]]("numdept") ~ get[Option[Double]]("superficie") ~ get[Option[String]]("codepays") ~ get[Option[Double]]("x") ~
        get[Option[Double]]("y") ~ get[Option[Double]]("projection") ~ get[Option[String]]("email") ~ get[Option[String]]("telephone") ~
        get[Option[Int]]("population") ~ get[Option[Int]]("agencebassin") map {
        case id ~ name ~ situation ~ dept ~ area ~ country ~ x ~ y ~ proj ~ email ~ phone ~ population ~ agency =>
          City(id, name, situation, dept, area, country, x, y, proj, email, phone, population, agency)
      }
    }

    case class CityLight(code: String, name: Option[String])

    /** A former city code and what became of it. */
    case class CityHisto(code: String, name: Option[String], newCode: Option[String], date: Option[DateTime])

    object CityHisto {
      val parser: RowParser[CityHisto] = get[String]("codecommune") ~ get[Option[String]]("nom") ~
        get[Option[String]]("codecommunenouvelle") ~ get[Option[DateTime]]("dateevenement") map {
        case code ~ name ~ newCode ~ date => CityHisto(code, name, newCode, date)
      }
    }

    object CityWithLinks {
      implicit val cityFormat: OFormat[City] = Json.format[City]
      implicit val cityHistoWrites: OWrites[CityHisto] = Json.writes[CityHisto]
    }
  }

  package domain {

    import model.City
    import play.api.libs.functional.syntax._
    import play.api.libs.json._

    case class CityInput(id: String, name: Option[String], situation: Option[Int], departmentNumber: Option[String], area: Option[Double],
                         countryCode: Option[String], x: Option[Double], y: Option[Double], projection: Option[Double], email: Option[String],
                         phone: Option[String], population: Option[Int], agency: Option[Int])

    object CityInput {
      implicit val readCity: Reads[CityInput] = Json.reads[CityInput]
      val readUpdateCity: Reads[(String, CityInput)] = ((__ \ "code").read[String] and (__ \ "city").read[CityInput]).tupled

      def toCity(input: CityInput): City = (City.apply _).tupled(CityInput.unapply(input).get)

      def toCityInput(city: City): CityInput = (CityInput.apply _).tupled(City.unapply(city).get)
    }
  }

  package itf {

    import anorm._
    import com.google.inject.ImplementedBy
    import domain.CityInput
    import javax.inject.Inject
    import model.{City, CityHisto, CityLight}
    import play.api.db.Database

    @ImplementedBy(classOf[AnormCityDao])
    trait CityDao {
      def get(code: String): Option[City]
      def getWithId(code: String): Option[City]
      def getAll(): Seq[City]
      def getAllLight: Seq[CityLight]
      def getCount(): Long
      def create(city: CityInput): (String, Int)
      def update(city: City): Int
      def delete(code: String): Int
      def getCountDelete(code: String): Long
      def replace(code: String, newCode: String): Int
      def purge(): Int
      def getAllCityHisto(): Seq[CityHisto]
      def getStationCities: Seq[City]
    }

    class AnormCityDao @Inject()(implicit database: Database) extends CityDao {
      /** The station tables that locate their stations in a city. */
      val stationTables = Seq("qualitometres", "piezometres", "pluviometres", "stations_hydro")

      override def get(code: String): Option[City] = database.withConnection { implicit c =>
        SQL"select * from communes where codecommune = $code".as(City.parser.singleOpt)
      }

      override def getWithId(code: String): Option[City] = get(code)

      override def getAll(): Seq[City] = database.withConnection { implicit c =>
        SQL"select * from communes order by codecommune".as(City.parser.*)
      }

      override def getAllLight: Seq[CityLight] = database.withConnection { implicit c =>
        SQL"select codecommune, nom from communes order by codecommune"
          .as((SqlParser.str("codecommune") ~ SqlParser.get[Option[String]]("nom")).map { case code ~ name => CityLight(code, name) }.*)
      }

      override def getCount(): Long = database.withConnection { implicit c =>
        SQL"select count(*) from communes".as(SqlParser.scalar[Long].single)
      }

      override def create(city: CityInput): (String, Int) = database.withConnection { implicit c =>
        (city.id, SQL"""insert into communes (codecommune, nom, situation, numdept, superficie, codepays, x, y, projection, email,
          telephone, population, agencebassin) values (${city.id}, ${city.name}, ${city.situation}, ${city.departmentNumber}, ${city.area},
          ${city.countryCode}, ${city.x}, ${city.y}, ${city.projection}, ${city.email}, ${city.phone}, ${city.population},
          ${city.agency})""".executeUpdate())
      }

      override def update(city: City): Int = database.withConnection { implicit c =>
        SQL"""update communes set nom = ${city.name}, situation = ${city.situation}, numdept = ${city.departmentNumber},
          superficie = ${city.area}, codepays = ${city.countryCode}, x = ${city.x}, y = ${city.y}, projection = ${city.projection},
          email = ${city.email}, telephone = ${city.phone}, population = ${city.population}, agencebassin = ${city.agency}
          where codecommune = ${city.id}""".executeUpdate()
      }

      override def delete(code: String): Int = database.withConnection { implicit c =>
        SQL"delete from communes where codecommune = $code".executeUpdate()
      }

      override def getCountDelete(code: String): Long = database.withConnection { implicit c =>
        stationTables.map(t => SQL(s"select count(*) from $t where codecommune = {code}").on("code" -> code).as(SqlParser.scalar[Long].single)).sum
      }

      override def replace(code: String, newCode: String): Int = database.withTransaction { implicit c =>
        stationTables.map(t => SQL(s"update $t set codecommune = {newCode} where codecommune = {code}")
          .on("newCode" -> newCode, "code" -> code).executeUpdate()).sum
      }

      override def purge(): Int = database.withConnection { implicit c => SQL"delete from communes".executeUpdate() }

      override def getAllCityHisto(): Seq[CityHisto] = database.withConnection { implicit c =>
        SQL"select * from communes_historique order by dateevenement, codecommune".as(CityHisto.parser.*)
      }

      override def getStationCities: Seq[City] = database.withConnection { implicit c =>
        SQL"""select * from communes where codecommune in (select codecommune from qualitometres union select codecommune from piezometres
          union select codecommune from pluviometres union select codecommune from stations_hydro) order by codecommune""".as(City.parser.*)
      }
    }
  }
}
