// Replaces the maker's daeau management units library (fr.aquasys.daeau.referentials.bravaLio): DAOs and models; called members only.
package fr.aquasys.daeau.referentials.bravaLio {

  package model {

    import ai.x.play.json.Jsonx
    import anorm.SqlParser.get
    import anorm.{RowParser, ~}
    import play.api.libs.json._

    case class ManagementUnit(id: Int, name: Option[String] = None, parent: Option[Int] = None, comment: Option[String] = None)

    object ManagementUnit {
      implicit val format: OFormat[ManagementUnit] = Json.format[ManagementUnit]
      val idRead: Reads[Int] = (__ \ "id").read[Int]
      val parser: RowParser[ManagementUnit] = get[Int]("code") ~ get[Option[String]]("nom") ~ get[Option[Int]]("parent") ~
        get[Option[String]]("commentaire") map { case id ~ name ~ parent ~ comment => ManagementUnit(id, name, parent, comment) }
    }

    /** A unit with the codes of its watersheds. */
    case class ManagementUnitWithLinks(id: Int, name: Option[String] = None, parent: Option[Int] = None, comment: Option[String] = None,
                                       watersheds: Seq[String] = Nil)

    object ManagementUnitWithLinks {
      implicit val format: Format[ManagementUnitWithLinks] = Jsonx.formatCaseClassUseDefaults[ManagementUnitWithLinks]
    }

    case class ManagementUnitInput(name: Option[String] = None, parent: Option[Int] = None, comment: Option[String] = None,
                                   watersheds: Seq[String] = Nil)

    object ManagementUnitInput {
      implicit val format: Format[ManagementUnitInput] = Jsonx.formatCaseClassUseDefaults[ManagementUnitInput]
    }

    /** The restriction level in force on a management unit. */
    case class ManagementUnitRestriction(managementUnitId: Int, level: Int, comment: Option[String] = None)

    object ManagementUnitRestriction {
      implicit val format: OFormat[ManagementUnitRestriction] = Json.format[ManagementUnitRestriction]
      val parser: RowParser[ManagementUnitRestriction] = get[Int]("codeug") ~ get[Int]("niveau") ~ get[Option[String]]("commentaire") map {
        case id ~ level ~ comment => ManagementUnitRestriction(id, level, comment)
      }
    }
  }

  package itf {

    import java.sql.Connection
    import javax.inject.Inject

    import anorm.SqlParser.scalar
    import anorm._
    import com.google.inject.ImplementedBy
    import model._
    import play.api.db.Database

    @ImplementedBy(classOf[AnormBravaLioDao])
    trait BravaLioDao {
      def getManagementUnit(id: Int): Option[ManagementUnitWithLinks]
      def getAllBravaLio: Seq[ManagementUnit]
      def updateManagementUnit(unit: ManagementUnitWithLinks): Int
      /** (id of the new unit, rows inserted) */
      def createManagementUnit(unit: ManagementUnitInput): (Int, Int)
    }

    class AnormBravaLioDao @Inject()(implicit database: Database) extends BravaLioDao {
      override def getManagementUnit(id: Int): Option[ManagementUnitWithLinks] = database.withConnection { implicit c =>
        SQL"SELECT * FROM unites_gestion WHERE code = $id".as(ManagementUnit.parser.singleOpt).map { u =>
          ManagementUnitWithLinks(u.id, u.name, u.parent, u.comment,
            SQL"SELECT codebassin FROM unites_gestion_bassins WHERE codeug = $id ORDER BY codebassin".as(scalar[String].*))
        }
      }

      override def getAllBravaLio: Seq[ManagementUnit] = database.withConnection { implicit c =>
        SQL"SELECT * FROM unites_gestion ORDER BY code".as(ManagementUnit.parser.*)
      }

      private def setWatersheds(id: Int, watersheds: Seq[String])(implicit c: Connection): Unit = {
        SQL"DELETE FROM unites_gestion_bassins WHERE codeug = $id".executeUpdate()
        watersheds.foreach(w => SQL"INSERT INTO unites_gestion_bassins (codeug, codebassin) VALUES ($id, $w)".executeUpdate())
      }

      override def updateManagementUnit(u: ManagementUnitWithLinks): Int = database.withTransaction { implicit c =>
        val updated = SQL"""UPDATE unites_gestion SET nom = ${u.name}, parent = ${u.parent}, commentaire = ${u.comment}
             WHERE code = ${u.id}""".executeUpdate()
        if (updated > 0) setWatersheds(u.id, u.watersheds)
        updated
      }

      override def createManagementUnit(u: ManagementUnitInput): (Int, Int) = database.withTransaction { implicit c =>
        val id = SQL"SELECT coalesce(max(code) + 1, 1) FROM unites_gestion".as(scalar[Int].single)
        val inserted = SQL"""INSERT INTO unites_gestion (code, nom, parent, commentaire)
             VALUES ($id, ${u.name}, ${u.parent}, ${u.comment})""".executeUpdate()
        setWatersheds(id, u.watersheds)
        (id, inserted)
      }
    }

    @ImplementedBy(classOf[AnormBravaLioRestrictionsDao])
    trait BravaLioRestrictionsDao {
      def getAllBravaLioRestrictions: Seq[ManagementUnitRestriction]
      /** Sets each unit's restriction, answers how many were written. */
      def updateManagementsUnitsRestrictions(restrictions: Seq[ManagementUnitRestriction]): Int
    }

    class AnormBravaLioRestrictionsDao @Inject()(implicit database: Database) extends BravaLioRestrictionsDao {
      override def getAllBravaLioRestrictions: Seq[ManagementUnitRestriction] = database.withConnection { implicit c =>
        SQL"SELECT * FROM unites_gestion_restrictions ORDER BY codeug".as(ManagementUnitRestriction.parser.*)
      }

      override def updateManagementsUnitsRestrictions(restrictions: Seq[ManagementUnitRestriction]): Int =
        database.withTransaction { implicit c =>
          restrictions.map { r =>
            SQL"""INSERT INTO unites_gestion_restrictions (codeug, niveau, commentaire) VALUES (${r.managementUnitId}, ${r.level}, ${r.comment})
                 ON CONFLICT (codeug) DO UPDATE SET niveau = excluded.niveau, commentaire = excluded.commentaire""".executeUpdate()
          }.sum
        }
    }
  }
}
