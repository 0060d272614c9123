// Replaces the maker's daeau cultures referential (fr.aquasys.daeau.referentials.cultures): DAOs and models; called members only.
package fr.aquasys.daeau.referentials.cultures {

  package model {

    import ai.x.play.json.Jsonx
    import anorm.SqlParser._
    import anorm.{Macro, RowParser, ~}
    import play.api.libs.functional.syntax._
    import play.api.libs.json._

    case class Culture(id: Int, name: String, familyId: Option[Int], referential: Boolean, updateLogin: Option[String])

    object Culture {
      implicit val cultureWrites: OWrites[Culture] = Json.writes[Culture]
      val parser: RowParser[Culture] = Macro.parser[Culture]("id", "nom", "idfamille", "referentiel", "usermaj")
    }

    /** A culture with the logins it is linked to (utilisateurs_cultures). */
    case class CultureWithLinks(culture: Culture, accessibilites: Seq[String])

    object CultureWithLinks {
      implicit val accessibilitesWrites: Writes[CultureWithLinks] =
        Writes(c => Culture.cultureWrites.writes(c.culture) + ("accessibilites" -> Json.toJson(c.accessibilites)))
      val parser: RowParser[CultureWithLinks] = Culture.parser ~ get[List[String]]("accessibilites") map { case c ~ a => CultureWithLinks(c, a) }
    }

    package input {
      case class CultureInput(name: String, familyId: Option[Int] = None, referential: Boolean = false, updateLogin: Option[String] = None)

      object CultureInput {
        private implicit val cultureInputFormat: Format[CultureInput] = Jsonx.formatCaseClassUseDefaults[CultureInput]
        private val userAndCulture = (__ \ "user").read[String] and (__ \ "culture").read[CultureInput]
        val readUserAndCulture: Reads[(String, CultureInput)] = userAndCulture((u, c) => (u, c.copy(updateLogin = Some(u))))
        val readUpdateCulture: Reads[(Int, CultureInput)] =
          ((__ \ "id").read[Int] and userAndCulture.tupled)((id, uc) => (id, uc._2.copy(updateLogin = Some(uc._1))))
        def toCulture(id: Int, c: CultureInput): Culture = Culture(id, c.name, c.familyId, c.referential, c.updateLogin)
      }
    }

    case class CultureFamily(id: Int = -1, name: String, updateLogin: Option[String] = None)

    object CultureFamily {
      implicit val format: Format[CultureFamily] = Jsonx.formatCaseClassUseDefaults[CultureFamily]
      val parser: RowParser[CultureFamily] = Macro.parser[CultureFamily]("id", "nom", "usermaj")
      val readUserAndCulture: Reads[(String, CultureFamily)] = ((__ \ "user").read[String] and (__ \ "cultureFamily").read[CultureFamily]).tupled
      val readUpdateCulture: Reads[(Int, String, CultureFamily)] =
        ((__ \ "id").read[Int] and (__ \ "user").read[String] and (__ \ "cultureFamily").read[CultureFamily]).tupled
    }

    case class CultureRPG(code: String, name: Option[String])

    object CultureRPG {
      implicit val format: OFormat[CultureRPG] = Json.format[CultureRPG]
      val parser: RowParser[CultureRPG] = Macro.parser[CultureRPG]("code", "nom")
    }

    /** The share of a culture's yearly need that falls in a month. */
    case class CultureVentilation(cultureId: Int, month: Int, ratio: Double)

    object CultureVentilation {
      implicit val format: OFormat[CultureVentilation] = Json.format[CultureVentilation]
      val parser: RowParser[CultureVentilation] = Macro.parser[CultureVentilation]("idculture", "mois", "ratio")
    }

    /** A parcel of the RPG (registre parcellaire graphique) of a year; the light form leaves out the geometry. */
    case class RPG(year: Int, parcelId: String, cultureCode: Option[String], area: Option[Double], geometry: Option[String]) {
      def toLight: RPGLight = RPGLight(year, parcelId, cultureCode, area)
    }

    object RPG {
      val parser: RowParser[RPG] = Macro.parser[RPG]("annee", "idparcelle", "codeculture", "surface", "geometrie")
    }

    case class RPGLight(year: Int, parcelId: String, cultureCode: Option[String], area: Option[Double])

    object RPGLight {
      implicit val writes: OWrites[RPGLight] = Json.writes[RPGLight]
    }
  }

  package itf {

    import anorm.SqlParser._
    import anorm._
    import com.google.inject.ImplementedBy
    import javax.inject.Inject
    import model._
    import model.input.CultureInput
    import play.api.db.Database

    /** Ids as a SQL array parameter, for `= ANY(...)`. */
    object IdsArray {
      def ints(ids: Seq[Int]): Array[Integer] = ids.map(Int.box).toArray
    }

    import IdsArray.ints

    @ImplementedBy(classOf[AnormCulturesDao])
    trait CulturesDao {
      def get(id: Int): Option[Culture]
      def insert(culture: CultureInput): Option[Int]
      def getMultiple(ids: Seq[Int]): Seq[CultureWithLinks]
      def getAll(): Seq[CultureWithLinks]
      def getReferencials: Seq[CultureWithLinks]
      /** The cultures a territory uses. */
      def getByTerritoryId(territoryId: Int): Seq[Int]
      def getCount: Int
      def update(culture: Culture): Int
      def deleteMultiple(ids: Seq[Int]): Int
      /** Deletes every culture and answers their ids. */
      def purge(): Seq[Int]
      /** The family holds exactly these cultures afterwards; answers how many were put in it. */
      def updateCulturesFamily(id: Int, culturesIds: Seq[Int], user: String): Int
    }

    class AnormCulturesDao @Inject()(implicit database: Database) extends CulturesDao {
      private def withLinks(ids: Option[Seq[Int]], referentialOnly: Boolean = false) = database.withConnection { implicit c =>
        SQL"""SELECT c.*, array(SELECT login FROM utilisateurs_cultures u WHERE u.idculture = c.id ORDER BY login) AS accessibilites
          FROM cultures c WHERE (${ids.isEmpty} OR c.id = ANY(${ints(ids.getOrElse(Nil))})) AND (c.referentiel OR NOT $referentialOnly)
          ORDER BY c.id""".as(CultureWithLinks.parser.*)
      }

      def get(id: Int): Option[Culture] = database.withConnection { implicit c =>
        SQL"SELECT * FROM cultures WHERE id = $id".as(Culture.parser.singleOpt)
      }

      def insert(culture: CultureInput): Option[Int] = database.withConnection { implicit c =>
        SQL"""INSERT INTO cultures (id, nom, idfamille, referentiel, usermaj) SELECT coalesce(max(id) + 1, 1),
          ${culture.name}, ${culture.familyId}, ${culture.referential}, ${culture.updateLogin} FROM cultures""".executeInsert(int("id").singleOpt)
      }

      def getMultiple(ids: Seq[Int]): Seq[CultureWithLinks] = withLinks(Some(ids))

      def getAll(): Seq[CultureWithLinks] = withLinks(None)

      def getReferencials: Seq[CultureWithLinks] = withLinks(None, referentialOnly = true)

      def getByTerritoryId(territoryId: Int): Seq[Int] = database.withConnection { implicit c =>
        SQL"SELECT DISTINCT idculture FROM territoires_cultures WHERE idterritoire = $territoryId".as(scalar[Int].*)
      }

      def getCount: Int = database.withConnection { implicit c => SQL"SELECT count(*)::int FROM cultures".as(scalar[Int].single) }

      def update(culture: Culture): Int = database.withConnection { implicit c =>
        SQL"""UPDATE cultures SET nom = ${culture.name}, idfamille = ${culture.familyId}, referentiel = ${culture.referential},
          usermaj = ${culture.updateLogin} WHERE id = ${culture.id}""".executeUpdate()
      }

      def deleteMultiple(ids: Seq[Int]): Int = database.withConnection { implicit c =>
        SQL"DELETE FROM cultures WHERE id = ANY(${ints(ids)})".executeUpdate()
      }

      def purge(): Seq[Int] = database.withConnection { implicit c => SQL"DELETE FROM cultures RETURNING id".as(scalar[Int].*) }

      def updateCulturesFamily(id: Int, culturesIds: Seq[Int], user: String): Int = database.withTransaction { implicit c =>
        SQL"UPDATE cultures SET idfamille = NULL, usermaj = $user WHERE idfamille = $id AND NOT id = ANY(${ints(culturesIds)})".executeUpdate()
        SQL"UPDATE cultures SET idfamille = $id, usermaj = $user WHERE id = ANY(${ints(culturesIds)})".executeUpdate()
      }
    }

    @ImplementedBy(classOf[AnormUtilisateursCulturesDao])
    trait UtilisateursCulturesDao {
      def insert(login: String, id: Int): Int
      def getByLogin(login: String): Seq[Int]
      def getByMultipleLogin(logins: Seq[String]): Seq[Int]
      def deleteMultipleCultures(ids: Seq[Int]): Int
    }

    class AnormUtilisateursCulturesDao @Inject()(implicit database: Database) extends UtilisateursCulturesDao {
      def insert(login: String, id: Int): Int = database.withConnection { implicit c =>
        SQL"INSERT INTO utilisateurs_cultures (login, idculture) VALUES ($login, $id)".executeUpdate()
      }

      def getByLogin(login: String): Seq[Int] = getByMultipleLogin(Seq(login))

      def getByMultipleLogin(logins: Seq[String]): Seq[Int] = database.withConnection { implicit c =>
        SQL"SELECT DISTINCT idculture FROM utilisateurs_cultures WHERE login = ANY(${logins.toArray[String]})".as(scalar[Int].*)
      }

      def deleteMultipleCultures(ids: Seq[Int]): Int = database.withConnection { implicit c =>
        SQL"DELETE FROM utilisateurs_cultures WHERE idculture = ANY(${ints(ids)})".executeUpdate()
      }
    }

    @ImplementedBy(classOf[AnormCulturesFamilyDao])
    trait CulturesFamilyDao {
      def get(id: Int): Option[CultureFamily]
      def insert(family: CultureFamily): Option[Int]
      def getAll(): Seq[CultureFamily]
      def getCount: Int
      def update(family: CultureFamily): Int
      def deleteMultiple(ids: Seq[Int]): Int
    }

    class AnormCulturesFamilyDao @Inject()(implicit database: Database) extends CulturesFamilyDao {
      def get(id: Int): Option[CultureFamily] = database.withConnection { implicit c =>
        SQL"SELECT * FROM cultures_familles WHERE id = $id".as(CultureFamily.parser.singleOpt)
      }

      def insert(family: CultureFamily): Option[Int] = database.withConnection { implicit c =>
        SQL"""INSERT INTO cultures_familles (id, nom, usermaj) SELECT coalesce(max(id) + 1, 1), ${family.name}, ${family.updateLogin}
          FROM cultures_familles""".executeInsert(int("id").singleOpt)
      }

      def getAll(): Seq[CultureFamily] = database.withConnection { implicit c =>
        SQL"SELECT * FROM cultures_familles ORDER BY id".as(CultureFamily.parser.*)
      }

      def getCount: Int = database.withConnection { implicit c => SQL"SELECT count(*)::int FROM cultures_familles".as(scalar[Int].single) }

      def update(family: CultureFamily): Int = database.withConnection { implicit c =>
        SQL"UPDATE cultures_familles SET nom = ${family.name}, usermaj = ${family.updateLogin} WHERE id = ${family.id}".executeUpdate()
      }

      def deleteMultiple(ids: Seq[Int]): Int = database.withConnection { implicit c =>
        SQL"DELETE FROM cultures_familles WHERE id = ANY(${ints(ids)})".executeUpdate()
      }
    }

    @ImplementedBy(classOf[AnormCulturesRPGDao])
    trait CulturesRPGDao {
      def get(code: String): Option[CultureRPG]
      /** None when the code is taken. */
      def insert(culture: CultureRPG): Option[String]
      def getAll: Seq[CultureRPG]
      def update(culture: CultureRPG): Int
      def delete(code: String): Int
    }

    class AnormCulturesRPGDao @Inject()(implicit database: Database) extends CulturesRPGDao {
      def get(code: String): Option[CultureRPG] = database.withConnection { implicit c =>
        SQL"SELECT * FROM cultures_rpg WHERE code = $code".as(CultureRPG.parser.singleOpt)
      }

      def insert(culture: CultureRPG): Option[String] = database.withConnection { implicit c =>
        Some(culture.code).filter(_ =>
          SQL"INSERT INTO cultures_rpg (code, nom) VALUES (${culture.code}, ${culture.name}) ON CONFLICT DO NOTHING".executeUpdate() == 1)
      }

      def getAll: Seq[CultureRPG] = database.withConnection { implicit c => SQL"SELECT * FROM cultures_rpg ORDER BY code".as(CultureRPG.parser.*) }

      def update(culture: CultureRPG): Int = database.withConnection { implicit c =>
        SQL"UPDATE cultures_rpg SET nom = ${culture.name} WHERE code = ${culture.code}".executeUpdate()
      }

      def delete(code: String): Int = database.withConnection { implicit c => SQL"DELETE FROM cultures_rpg WHERE code = $code".executeUpdate() }
    }

    @ImplementedBy(classOf[AnormCulturesVentilationDao])
    trait CulturesVentilationDao {
      def getAll: Seq[CultureVentilation]
      def insertMultiple(ventilations: Seq[CultureVentilation]): Int
      def updateMultiple(ventilations: Seq[CultureVentilation]): Int
      def deleteMultiple(ventilations: Seq[CultureVentilation]): Int
    }

    class AnormCulturesVentilationDao @Inject()(implicit database: Database) extends CulturesVentilationDao {
      private def each(ventilations: Seq[CultureVentilation])(sql: CultureVentilation => SimpleSql[Row]) =
        database.withTransaction { implicit c => ventilations.map(sql(_).executeUpdate()).sum }

      def getAll: Seq[CultureVentilation] = database.withConnection { implicit c =>
        SQL"SELECT * FROM cultures_ventilations ORDER BY idculture, mois".as(CultureVentilation.parser.*)
      }

      def insertMultiple(ventilations: Seq[CultureVentilation]): Int = each(ventilations)(v =>
        SQL"INSERT INTO cultures_ventilations (idculture, mois, ratio) VALUES (${v.cultureId}, ${v.month}, ${v.ratio})")

      def updateMultiple(ventilations: Seq[CultureVentilation]): Int = each(ventilations)(v =>
        SQL"UPDATE cultures_ventilations SET ratio = ${v.ratio} WHERE idculture = ${v.cultureId} AND mois = ${v.month}")

      def deleteMultiple(ventilations: Seq[CultureVentilation]): Int = each(ventilations)(v =>
        SQL"DELETE FROM cultures_ventilations WHERE idculture = ${v.cultureId} AND mois = ${v.month}")
    }

    @ImplementedBy(classOf[AnormRPGDao])
    trait RPGDao {
      def getCount: Int
      def getAll(year: Int): Seq[RPG]
    }

    class AnormRPGDao @Inject()(implicit database: Database) extends RPGDao {
      def getCount: Int = database.withConnection { implicit c => SQL"SELECT count(*)::int FROM rpg".as(scalar[Int].single) }

      def getAll(year: Int): Seq[RPG] = database.withConnection { implicit c =>
        SQL"SELECT * FROM rpg WHERE annee = $year ORDER BY idparcelle".as(RPG.parser.*)
      }
    }
  }
}
