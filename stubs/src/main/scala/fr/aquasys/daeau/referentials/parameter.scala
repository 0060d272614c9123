// Replaces the maker's daeau parameter referential (fr.aquasys.daeau.referentials.parameter): groups, their links, selections.
package fr.aquasys.daeau.referentials.parameter {

  package model {

    import anorm.RowParser
    import anorm.SqlParser._
    import fr.aquasys.utils.DateTimeFormatUtil._
    import org.joda.time.DateTime
    import play.api.libs.json._

    case class ParameterGroup(code: Int, name: Option[String] = None, status: Option[String] = None, author: Option[String] = None,
                              creationDate: Option[DateTime] = None, updateDate: Option[DateTime] = None,
                              description: Option[String] = None, parentCode: Option[Int] = None)

    object ParameterGroup {
      implicit val format: OFormat[ParameterGroup] = Json.format[ParameterGroup]
      val parser: RowParser[ParameterGroup] = (get[Int]("codegroupe") ~ get[Option[String]]("nomgroupe") ~ get[Option[String]]("statut") ~
        get[Option[String]]("auteur") ~ get[Option[DateTime]]("datecreation") ~ get[Option[DateTime]]("datemodification") ~
        get[Option[String]]("description") ~ get[Option[Int]]("codegroupepere")).map(flatten).map((ParameterGroup.apply _).tupled)
    }

    case class ParameterGroupInput(name: String, status: Option[String] = None, description: Option[String] = None, parentCode: Option[Int] = None)

    object ParameterGroupInput {
      implicit val parameterGroupFormat: OFormat[ParameterGroupInput] = Json.format[ParameterGroupInput]
    }

    /** The parameters a group classes and those it is a usage group of. */
    case class ParameterGroupLink(groupCode: Int, classParameterIds: Seq[String], usageParameterIds: Seq[String])

    object ParameterGroupLink {
      implicit val writes: OWrites[ParameterGroupLink] = Json.writes[ParameterGroupLink]
      val parser: RowParser[ParameterGroupLink] = (get[Int]("codegroupe") ~ get[List[String]]("classes") ~ get[List[String]]("usages"))
        .map(flatten).map((ParameterGroupLink.apply _).tupled)
    }

    /** A parameter's class group and usage groups, most recent usage first. */
    case class ParameterGroupUsage(parameterCode: String, classGroupCode: Option[Int], usageGroupCodes: Seq[Int])

    object ParameterGroupUsage {
      implicit val writes: OWrites[ParameterGroupUsage] = Json.writes[ParameterGroupUsage]
      val parser: RowParser[ParameterGroupUsage] = (get[String]("codeparamete") ~ get[Option[Int]]("codeclassegroupe") ~
        get[List[Int]]("usages")).map(flatten).map((ParameterGroupUsage.apply _).tupled)
    }

    case class SelectionInputWithParam(name: String, parameters: Seq[String])

    object SelectionInputWithParam {
      implicit val reads: Reads[SelectionInputWithParam] = Json.reads[SelectionInputWithParam]
    }

    case class Selection(code: Int, name: Option[String], parameters: Seq[String])

    object Selection {
      implicit val writes: OWrites[Selection] = Json.writes[Selection]
      val parser: RowParser[Selection] = (get[Int]("codeselection") ~ get[Option[String]]("nom") ~ get[List[String]]("parametres"))
        .map(flatten).map((Selection.apply _).tupled)
    }
  }

  package domain {

    import anorm.RowParser
    import anorm.SqlParser._
    import org.joda.time.DateTime

    case class ParameterWithGroup(code: String, name: Option[String], status: Option[String], creationDate: Option[DateTime],
                                  updateDate: Option[DateTime], shortLabel: Option[String], longLabel: Option[String],
                                  active: Option[Int], classGroup: Option[Int], usageGroups: String)

    object ParameterWithGroup {
      val parser: RowParser[ParameterWithGroup] = (get[String]("code") ~ get[Option[String]]("nom") ~ get[Option[String]]("statut") ~
        get[Option[DateTime]]("datecreation") ~ get[Option[DateTime]]("datemodification") ~ get[Option[String]]("libellecourt") ~
        get[Option[String]]("libellelong") ~ get[Option[Int]]("actif") ~ get[Option[Int]]("codeclassegroupe") ~
        get[String]("parameterusage")).map(flatten).map((ParameterWithGroup.apply _).tupled)
    }
  }

  package itf {

    import java.sql.Connection
    import anorm.SqlParser.scalar
    import anorm._
    import com.google.inject.ImplementedBy
    import javax.inject.Inject
    import model._
    import org.joda.time.DateTime
    import play.api.db.Database

    @ImplementedBy(classOf[AnormParameterGroupDao])
    trait ParameterGroupDao {
      def getAllParameterGroup(): Seq[ParameterGroup]
      def getAllParameterGroupLink(): Seq[ParameterGroupLink]
      def getAllParameterGroupUsages(): Seq[ParameterGroupUsage]
      def create(group: ParameterGroupInput, classParameterIds: Seq[String], usageParameterIds: Seq[String], user: String): (Int, Int)
      def update(group: ParameterGroup, classParameterIds: Seq[String], usageParameterIds: Seq[String], user: String): (Int, Int)
      def deleteParameterGroupWithLink(code: Int): Int
    }

    /** One link row a parameter: its class group and up to five usage groups, newest in codeusagegroupe. */
    class AnormParameterGroupDao @Inject()(implicit database: Database) extends ParameterGroupDao {
      private val usageSlots = "codeusagegroupe, codeusagegroupe2, codeusagegroupe3, codeusagegroupe4, codeusagegroupe5"

      override def getAllParameterGroup(): Seq[ParameterGroup] = database.withConnection { implicit c =>
        SQL"select * from analyses_groupes order by codegroupe".as(ParameterGroup.parser.*)
      }

      override def getAllParameterGroupLink(): Seq[ParameterGroupLink] = database.withConnection { implicit c =>
        SQL"""select codegroupe, array(select codeparamete from analyses_parametres_groupes where codeclassegroupe = codegroupe order by 1) as classes,
          array(select codeparamete from analyses_parametres_groupes where codegroupe in (#$usageSlots) order by 1) as usages
          from analyses_groupes order by codegroupe""".as(ParameterGroupLink.parser.*)
      }

      override def getAllParameterGroupUsages(): Seq[ParameterGroupUsage] = database.withConnection { implicit c =>
        SQL"""select codeparamete, codeclassegroupe, array_remove(array[#$usageSlots], null) as usages
          from analyses_parametres_groupes order by codeparamete""".as(ParameterGroupUsage.parser.*)
      }

      override def create(group: ParameterGroupInput, classParameterIds: Seq[String], usageParameterIds: Seq[String], user: String): (Int, Int) =
        database.withTransaction { implicit c =>
          val code = SQL"select coalesce(max(codegroupe) + 1, 1) from analyses_groupes".as(scalar[Int].single)
          val now = DateTime.now.toDate
          val result = SQL"""insert into analyses_groupes(codegroupe, nomgroupe, statut, auteur, datecreation, datemodification, description, codegroupepere)
            values ($code, ${group.name}, ${group.status}, $user, $now, $now, ${group.description}, ${group.parentCode})""".executeUpdate()
          link(code, classParameterIds, usageParameterIds)
          (code, result)
        }

      override def update(group: ParameterGroup, classParameterIds: Seq[String], usageParameterIds: Seq[String], user: String): (Int, Int) =
        database.withTransaction { implicit c =>
          val result = SQL"""update analyses_groupes set nomgroupe = ${group.name}, statut = ${group.status}, auteur = ${group.author.orElse(Some(user))},
            datecreation = ${group.creationDate.map(_.toDate)}, datemodification = ${DateTime.now.toDate}, description = ${group.description},
            codegroupepere = ${group.parentCode} where codegroupe = ${group.code}""".executeUpdate()
          if (result > 0) {
            unlink(group.code)
            link(group.code, classParameterIds, usageParameterIds)
          }
          (group.code, result)
        }

      /** The group row plus the parameters it was linked to. */
      override def deleteParameterGroupWithLink(code: Int): Int = database.withTransaction { implicit c =>
        unlink(code) + SQL"delete from analyses_groupes where codegroupe = $code".executeUpdate()
      }

      private def link(code: Int, classParameterIds: Seq[String], usageParameterIds: Seq[String])(implicit c: Connection): Unit = {
        (classParameterIds ++ usageParameterIds).distinct.foreach { p =>
          SQL"""insert into analyses_parametres_groupes(codeparamete) select $p
            where not exists (select 1 from analyses_parametres_groupes where codeparamete = $p)""".executeUpdate()
        }
        classParameterIds.foreach(p => SQL"update analyses_parametres_groupes set codeclassegroupe = $code where codeparamete = $p".executeUpdate())
        usageParameterIds.foreach { p =>
          SQL"""update analyses_parametres_groupes set codeusagegroupe = $code, codeusagegroupe2 = codeusagegroupe,
            codeusagegroupe3 = codeusagegroupe2, codeusagegroupe4 = codeusagegroupe3, codeusagegroupe5 = codeusagegroupe4
            where codeparamete = $p and array_position(array[#$usageSlots], $code) is null""".executeUpdate()
        }
      }

      /** Clears the group from every link row, drops the rows left empty; answers how many rows held it. */
      private def unlink(code: Int)(implicit c: Connection): Int = {
        val unlinked = SQL"""update analyses_parametres_groupes set codeclassegroupe = nullif(codeclassegroupe, $code),
          codeusagegroupe = nullif(codeusagegroupe, $code), codeusagegroupe2 = nullif(codeusagegroupe2, $code),
          codeusagegroupe3 = nullif(codeusagegroupe3, $code), codeusagegroupe4 = nullif(codeusagegroupe4, $code),
          codeusagegroupe5 = nullif(codeusagegroupe5, $code) where $code in (codeclassegroupe, #$usageSlots)""".executeUpdate()
        SQL"delete from analyses_parametres_groupes where coalesce(codeclassegroupe, #$usageSlots) is null".executeUpdate()
        unlinked
      }
    }

    @ImplementedBy(classOf[AnormSelectionDao])
    trait SelectionDao {
      def getAll(): Seq[Selection]
      def create(selection: SelectionInputWithParam): Int
    }

    class AnormSelectionDao @Inject()(implicit database: Database) extends SelectionDao {
      override def getAll(): Seq[Selection] = database.withConnection { implicit c =>
        SQL"""select codeselection, nom, array(select codeparametre from analyses_selections_parametres p
          where p.codeselection = s.codeselection order by ordre) as parametres from analyses_selections s order by codeselection""".as(Selection.parser.*)
      }

      /** Answers the new selection's code. */
      override def create(selection: SelectionInputWithParam): Int = database.withTransaction { implicit c =>
        val code = SQL"select coalesce(max(codeselection) + 1, 1) from analyses_selections".as(scalar[Int].single)
        SQL"insert into analyses_selections(codeselection, nom) values ($code, ${selection.name})".executeUpdate()
        selection.parameters.zipWithIndex.foreach { case (p, i) =>
          SQL"insert into analyses_selections_parametres(codeselection, codeparametre, ordre) values ($code, $p, $i)".executeUpdate()
        }
        code
      }
    }
  }
}
