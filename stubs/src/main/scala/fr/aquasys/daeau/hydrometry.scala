// Replaces the maker's daeau hydrometry library (fr.aquasys.daeau.hydrometry): hydrometric stations of a watershed; called members only.
package fr.aquasys.daeau.hydrometry {

  package model {

    import anorm.SqlParser.get
    import anorm.{RowParser, ~}

    case class HydroStation(id: Int, code: Option[String], name: Option[String])

    object HydroStation {
      val parser: RowParser[HydroStation] = get[Int]("id") ~ get[Option[String]]("codehydro") ~ get[Option[String]]("nom") map {
        case id ~ code ~ name => HydroStation(id, code, name)
      }
    }
  }

  package itf {

    import anorm._
    import com.google.inject.ImplementedBy
    import javax.inject.Inject
    import model.HydroStation
    import play.api.db.Database

    @ImplementedBy(classOf[AnormHydrologicalStationDao])
    trait HydrologicalStationDao {
      def getByWaterShed(id: Double): Seq[HydroStation]
    }

    class AnormHydrologicalStationDao @Inject()(implicit database: Database) extends HydrologicalStationDao {
      override def getByWaterShed(id: Double): Seq[HydroStation] = database.withConnection { implicit c =>
        SQL"select * from stations_hydro where codebv = $id order by id".as(HydroStation.parser.*)
      }
    }
  }
}
