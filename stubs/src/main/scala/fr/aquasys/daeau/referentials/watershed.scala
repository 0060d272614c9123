// Replaces the maker's daeau watershed referential (fr.aquasys.daeau.referentials.watershed): models and DAO over bassins_versants; called members only.
package fr.aquasys.daeau.referentials.watershed {

  package model {

    import anorm.SqlParser.get
    import anorm.{RowParser, ~}
    import play.api.libs.functional.syntax._
    import play.api.libs.json._

    case class Watershed(id: Int, name: Option[String], code: Option[String], parentCode: Option[String], level: Option[Int],
                         euCode: Option[String], area: Option[Double], comment: Option[String])

    object Watershed {
      implicit val format: OFormat[Watershed] = Json.format[Watershed]
      val idRead: Reads[Double] = (__ \ "id").read[Double]
      val replaceIdsRead: Reads[(Double, Double)] = ((__ \ "id").read[Double] and (__ \ "newId").read[Double]).tupled

      val parser: RowParser[Watershed] = get[Int]("codebv") ~ get[Option[String]]("nom") ~ get[Option[String]]("code") ~
        get[Option[String]]("codeparent") ~ get[Option[Int]]("niveau") ~ get[Option[String]]("codeeu") ~
        get[Option[Double]]("superficie") ~ get[Option[String]]("commentaire") map {
        case id ~ name ~ code ~ parent ~ level ~ eu ~ area ~ comment => Watershed(id, name, code, parent, level, eu, area, comment)
      }
    }

    case class WatershedInput(name: Option[String], code: Option[String], parentCode: Option[String], level: Option[Int],
                              euCode: Option[String], area: Option[Double], comment: Option[String])

    object WatershedInput {
      implicit val reads: Reads[WatershedInput] = Json.reads[WatershedInput]
      val readUpdateWatershed: Reads[(Double, WatershedInput)] = ((__ \ "id").read[Double] and (__ \ "watershed").read[WatershedInput]).tupled

      def toWatershedInput(id: Double, i: WatershedInput): Watershed =
        Watershed(id.toInt, i.name, i.code, i.parentCode, i.level, i.euCode, i.area, i.comment)
    }

    /** A DCE basin of the remote list allwatershed. */
    case class WaterShedSandre(CdBassinDCE: String, LbBassinDCE: Option[String], CdEuBassinDCE: Option[String])

    object WaterShedSandre {
      val reads: Reads[Seq[WaterShedSandre]] = Reads.seq(Json.reads[WaterShedSandre])
    }

    /** A DCE sub-basin of the remote list allsswatershed, in its basin CdBassinDCE. */
    case class SsWaterShedSandre(CdSsBassinDCEAdmin: String, LbSsBassinDCEAdmin: Option[String], CdBassinDCE: Option[String])

    object SsWaterShedSandre {
      val read: Reads[Seq[SsWaterShedSandre]] = Reads.seq(Json.reads[SsWaterShedSandre])
    }
  }

  package itf {

    import java.sql.Connection

    import anorm._
    import com.google.inject.ImplementedBy
    import javax.inject.Inject
    import model.{SsWaterShedSandre, WaterShedSandre, Watershed}
    import play.api.db.Database

    @ImplementedBy(classOf[AnormWatershedDao])
    trait WatershedDao {
      def get(id: Double): Option[Watershed]
      def getbyCode(code: String): Option[Watershed]
      def getAll: Seq[Watershed]
      def getCount: Long
      def create(watershed: Watershed): Option[Long]
      def update(watershed: Watershed): Int
      def delete(id: Double): Int
      def getCountDelete(id: Double): Long
      def replace(id: Double, newId: Double): Int
      def purge: Int
      def synchro(watersheds: Seq[WaterShedSandre], subWatersheds: Seq[SsWaterShedSandre], insertandupdate: Boolean): (Int, Int)
    }

    class AnormWatershedDao @Inject()(implicit database: Database) extends WatershedDao {
      /** The columns that reference a watershed id. */
      val references = Seq("communes" -> "agencebassin", "qualitometres" -> "codebv", "piezometres" -> "codebv", "stations_hydro" -> "codebv")

      override def get(id: Double): Option[Watershed] = database.withConnection { implicit c =>
        SQL"select * from bassins_versants where codebv = $id".as(Watershed.parser.singleOpt)
      }

      override def getbyCode(code: String): Option[Watershed] = database.withConnection(byCode(code)(_))

      def byCode(code: String)(implicit c: Connection): Option[Watershed] =
        SQL"select * from bassins_versants where code = $code order by codebv limit 1".as(Watershed.parser.singleOpt)

      override def getAll: Seq[Watershed] = database.withConnection { implicit c =>
        SQL"select * from bassins_versants order by codebv".as(Watershed.parser.*)
      }

      override def getCount: Long = database.withConnection { implicit c =>
        SQL"select count(*) from bassins_versants".as(SqlParser.scalar[Long].single)
      }

      /** Keeps a positive id, else takes the next free one. */
      def insert(w: Watershed)(implicit c: Connection): Option[Long] =
        SQL"""insert into bassins_versants (codebv, nom, code, codeparent, niveau, codeeu, superficie, commentaire)
          select case when ${w.id} > 0 then ${w.id} else coalesce(max(codebv), 0) + 1 end, ${w.name}, ${w.code}, ${w.parentCode},
          ${w.level}, ${w.euCode}, ${w.area}, ${w.comment} from bassins_versants returning codebv""".as(SqlParser.scalar[Long].singleOpt)

      override def create(watershed: Watershed): Option[Long] = database.withConnection(insert(watershed)(_))

      def set(w: Watershed)(implicit c: Connection): Int =
        SQL"""update bassins_versants set nom = ${w.name}, code = ${w.code}, codeparent = ${w.parentCode}, niveau = ${w.level},
          codeeu = ${w.euCode}, superficie = ${w.area}, commentaire = ${w.comment} where codebv = ${w.id}""".executeUpdate()

      override def update(watershed: Watershed): Int = database.withConnection(set(watershed)(_))

      override def delete(id: Double): Int = database.withConnection { implicit c =>
        SQL"delete from bassins_versants where codebv = $id".executeUpdate()
      }

      override def getCountDelete(id: Double): Long = database.withConnection { implicit c =>
        references.map { case (t, col) => SQL(s"select count(*) from $t where $col = {id}").on("id" -> id).as(SqlParser.scalar[Long].single) }.sum
      }

      override def replace(id: Double, newId: Double): Int = database.withTransaction { implicit c =>
        references.map { case (t, col) => SQL(s"update $t set $col = {newId} where $col = {id}").on("newId" -> newId, "id" -> id).executeUpdate() }.sum
      }

      override def purge: Int = database.withConnection { implicit c => SQL"delete from bassins_versants".executeUpdate() }

      override def synchro(watersheds: Seq[WaterShedSandre], subWatersheds: Seq[SsWaterShedSandre], insertandupdate: Boolean): (Int, Int) =
        database.withTransaction { implicit c =>
          val elements = watersheds.map(w => Watershed(0, w.LbBassinDCE, Some(w.CdBassinDCE), None, Some(1), w.CdEuBassinDCE, None, None)) ++
            subWatersheds.map(s => Watershed(0, s.LbSsBassinDCEAdmin, Some(s.CdSsBassinDCEAdmin), s.CdBassinDCE, Some(2), None, None, None))
          elements.foldLeft((0, 0)) { case ((updated, inserted), w) =>
            byCode(w.code.get) match {
              case Some(known) => set(w.copy(id = known.id, area = known.area, comment = known.comment)); (updated + 1, inserted)
              case None if insertandupdate => insert(w); (updated, inserted + 1)
              case None => (updated, inserted)
            }
          }
        }
    }
  }
}
