// Replaces the maker's daeau piezometry library (fr.aquasys.daeau.piezometry): piezometers of a watershed; called members only.
package fr.aquasys.daeau.piezometry {

  package model {

    import anorm.SqlParser.get
    import anorm.{RowParser, ~}

    case class Piezometer(id: Int, code: Option[String], name: Option[String])

    object Piezometer {
      val parser: RowParser[Piezometer] = get[Int]("id") ~ get[Option[String]]("codebss") ~ get[Option[String]]("nom") map {
        case id ~ code ~ name => Piezometer(id, code, name)
      }
    }
  }

  package itf {

    import anorm._
    import com.google.inject.ImplementedBy
    import javax.inject.Inject
    import model.Piezometer
    import play.api.db.Database

    @ImplementedBy(classOf[AnormPiezometerDaeau])
    trait PiezometerDaeau {
      def getByWaterShed(id: Double): Seq[Piezometer]
    }

    class AnormPiezometerDaeau @Inject()(implicit database: Database) extends PiezometerDaeau {
      override def getByWaterShed(id: Double): Seq[Piezometer] = database.withConnection { implicit c =>
        SQL"select * from piezometres where codebv = $id order by id".as(Piezometer.parser.*)
      }
    }
  }
}
