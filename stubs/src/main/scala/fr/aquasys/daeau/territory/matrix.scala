// Replaces the maker's daeau territory matrix (fr.aquasys.daeau.territory.matrix): the reference matrix DAO and model; called members only.
package fr.aquasys.daeau.territory.matrix {

  package model {

    import anorm.{Macro, RowParser}
    import fr.aquasys.utils.DateTimeFormatUtil.dateTimeReads
    import org.joda.time.DateTime
    import play.api.libs.json._

    /** The water need of a culture on a soil of a zone; the light form leaves out who and when. */
    case class MatriceRefData(cultureId: Int, zoneId: Int, soilId: Int, need: Option[Double], updateLogin: Option[String], updateDate: Option[DateTime]) {
      def toLight: MatriceRefDataLight = MatriceRefDataLight(cultureId, zoneId, soilId, need)
    }

    object MatriceRefData {
      implicit val reads: Reads[MatriceRefData] = Json.reads[MatriceRefData]
      val parser: RowParser[MatriceRefData] = Macro.parser[MatriceRefData]("idculture", "idzone", "idsol", "besoin", "usermaj", "datemaj")
    }

    case class MatriceRefDataLight(cultureId: Int, zoneId: Int, soilId: Int, need: Option[Double])

    object MatriceRefDataLight {
      implicit val writes: OWrites[MatriceRefDataLight] = Json.writes[MatriceRefDataLight]
    }
  }

  package itf {

    import anorm.SqlParser.scalar
    import anorm._
    import com.google.inject.ImplementedBy
    import javax.inject.Inject
    import model.MatriceRefData
    import play.api.db.Database

    @ImplementedBy(classOf[AnormMatriceRefDao])
    trait MatriceRefDao {
      def getCount: Int
      def getAll: Seq[MatriceRefData]
      def insertOrUpdate(data: MatriceRefData): Int
      def deleteMultiple(data: Seq[MatriceRefData]): Int
    }

    class AnormMatriceRefDao @Inject()(implicit database: Database) extends MatriceRefDao {
      def getCount: Int = database.withConnection { implicit c => SQL"SELECT count(*)::int FROM matrices_ref".as(scalar[Int].single) }

      def getAll: Seq[MatriceRefData] = database.withConnection { implicit c =>
        SQL"SELECT * FROM matrices_ref ORDER BY idculture, idzone, idsol".as(MatriceRefData.parser.*)
      }

      def insertOrUpdate(m: MatriceRefData): Int = database.withConnection { implicit c =>
        SQL"""INSERT INTO matrices_ref (idculture, idzone, idsol, besoin, usermaj, datemaj)
          VALUES (${m.cultureId}, ${m.zoneId}, ${m.soilId}, ${m.need}, ${m.updateLogin}, now()) ON CONFLICT (idculture, idzone, idsol)
          DO UPDATE SET besoin = EXCLUDED.besoin, usermaj = EXCLUDED.usermaj, datemaj = EXCLUDED.datemaj""".executeUpdate()
      }

      def deleteMultiple(data: Seq[MatriceRefData]): Int = database.withTransaction { implicit c =>
        data.map(m => SQL"DELETE FROM matrices_ref WHERE idculture = ${m.cultureId} AND idzone = ${m.zoneId} AND idsol = ${m.soilId}".executeUpdate()).sum
      }
    }
  }
}
