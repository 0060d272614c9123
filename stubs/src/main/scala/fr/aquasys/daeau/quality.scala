// Replaces the maker's daeau quality library (fr.aquasys.daeau.quality): qualitometers of a watershed; called members only.
package fr.aquasys.daeau.quality {

  package model {

    import anorm.SqlParser.get
    import anorm.{RowParser, ~}

    case class Qualitometer(id: Int, code: Option[String], name: Option[String])

    object Qualitometer {
      val parser: RowParser[Qualitometer] = get[Int]("id") ~ get[Option[String]]("codebss") ~ get[Option[String]]("nom") map {
        case id ~ code ~ name => Qualitometer(id, code, name)
      }
    }
  }

  package itf {

    import anorm._
    import com.google.inject.ImplementedBy
    import javax.inject.Inject
    import model.Qualitometer
    import play.api.db.Database

    @ImplementedBy(classOf[AnormQualitometerDao])
    trait QualitometerDao {
      def getByWaterShed(id: Double): Seq[Qualitometer]
    }

    class AnormQualitometerDao @Inject()(implicit database: Database) extends QualitometerDao {
      override def getByWaterShed(id: Double): Seq[Qualitometer] = database.withConnection { implicit c =>
        SQL"select * from qualitometres where codebv = $id order by id".as(Qualitometer.parser.*)
      }
    }
  }
}
