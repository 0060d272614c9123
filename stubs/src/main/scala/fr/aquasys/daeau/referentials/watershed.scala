// Replaces the maker's daeau watershed referential (fr.aquasys.daeau.referentials.watershed): models and DAO over bassins_versants; called members only.
package fr.aquasys.daeau.referentials.watershed {

  package model {

    import anorm.SqlParser.get
    import anorm.{RowParser, ~}
    import play.api.libs.json._

    case class Watershed(id: Int, name: Option[String], code: Option[String], parentCode: Option[String], level: Option[Int],
                         euCode: Option[String], area: Option[Double], comment: Option[String])

    object Watershed {
      implicit val format: OFormat[Watershed] = Json.format[Watershed]

      val parser: RowParser[Watershed] = get[Int]("codebv") ~ get[Option[String]]("nom") ~ get[Option[String]]("code") ~
        get[Option[String]]("codeparent") ~ get[Option[Int]]("niveau") ~ get[Option[String]]("codeeu") ~
        get[Option[Double]]("superficie") ~ get[Option[String]]("commentaire") map {
        case id ~ name ~ code ~ parent ~ level ~ eu ~ area ~ comment => Watershed(id, name, code, parent, level, eu, area, comment)
      }
    }
  }

  package itf {

    import anorm._
    import com.google.inject.ImplementedBy
    import javax.inject.Inject
    import model.Watershed
    import play.api.db.Database

    @ImplementedBy(classOf[AnormWatershedDao])
    trait WatershedDao {
      def getbyCode(code: String): Option[Watershed]
    }

    class AnormWatershedDao @Inject()(implicit database: Database) extends WatershedDao {
      override def getbyCode(code: String): Option[Watershed] = database.withConnection { implicit c =>
        SQL"select * from bassins_versants where code = $code order by codebv limit 1".as(Watershed.parser.singleOpt)
      }
    }
  }
}
