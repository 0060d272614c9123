// Replaces the maker's daeau sectors library (fr.aquasys.daeau.referentials.sector): DAO and domain; called members only.
package fr.aquasys.daeau.referentials.sector {

  package domain {

    import anorm.SqlParser.get
    import anorm.{RowParser, ~}
    import play.api.libs.json.{Json, OFormat}

    case class Sector(id: Option[Long], name: String, comment: Option[String])

    object Sector {
      implicit val writer: OFormat[Sector] = Json.format[Sector]
      val parser: RowParser[Sector] = get[Long]("id") ~ get[String]("nom") ~ get[Option[String]]("commentaire") map {
        case id ~ name ~ comment => Sector(Some(id), name, comment)
      }
    }
  }

  package itf {

    import javax.inject.Inject

    import anorm.SqlParser.scalar
    import anorm._
    import com.google.inject.ImplementedBy
    import domain.Sector
    import play.api.db.Database

    @ImplementedBy(classOf[AnormSectorDao])
    trait SectorDao {
      def getAll: Seq[Sector]
      def getSector(id: Int): Option[Sector]
      def updateSector(sector: Sector, id: Long): Int
      /** (rows inserted, id of the new sector) */
      def insert(sector: Sector): (Int, Long)
      def delete(id: Int): Int
      def getCount: Int
    }

    class AnormSectorDao @Inject()(implicit database: Database) extends SectorDao {
      override def getAll: Seq[Sector] = database.withConnection { implicit c => SQL"SELECT * FROM secteurs ORDER BY id".as(Sector.parser.*) }

      override def getSector(id: Int): Option[Sector] = database.withConnection { implicit c =>
        SQL"SELECT * FROM secteurs WHERE id = $id".as(Sector.parser.singleOpt)
      }

      override def updateSector(sector: Sector, id: Long): Int = database.withConnection { implicit c =>
        SQL"UPDATE secteurs SET nom = ${sector.name}, commentaire = ${sector.comment} WHERE id = $id".executeUpdate()
      }

      override def insert(sector: Sector): (Int, Long) = database.withTransaction { implicit c =>
        val id = SQL"SELECT coalesce(max(id) + 1, 1) FROM secteurs".as(scalar[Long].single)
        (SQL"INSERT INTO secteurs (id, nom, commentaire) VALUES ($id, ${sector.name}, ${sector.comment})".executeUpdate(), id)
      }

      override def delete(id: Int): Int = database.withConnection { implicit c => SQL"DELETE FROM secteurs WHERE id = $id".executeUpdate() }

      override def getCount: Int = database.withConnection { implicit c => SQL"SELECT count(*) FROM secteurs".as(scalar[Int].single) }
    }
  }
}
