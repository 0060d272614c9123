package parameter.anorm

import java.sql.Connection

import anorm.SqlParser.scalar
import anorm._
import fr.aquasys.daeau.referentials.parameter.model.ParameterGroup
import fr.aquasys.daeau.referentials.parameter.domain.ParameterWithGroup
import fr.aquasys.rabbitmq.util.{LogUtil, SSEUtil}
import fr.aquasys.utils.DateUtil
import javax.inject.Inject
import parameter.itf.ParamDao
import parameter.model._
import play.api.db.Database

import scala.util.Try

/**
  * Implementation for parameter dao
  */
class AnormParamDao @Inject()(implicit db: Database, logUtil: LogUtil, sseUtil: SSEUtil) extends ParamDao {

  /**
   * Get a parameter
   * @param code of the parameter
   * @return a parameter
   */
  override def getWithGroup(code : String) : Option[ParameterWithGroup] = db.withConnection{implicit c =>
    // Opens a pooled connection for one lookup; synchro calls getWithGroupWC on its transaction's
    // connection instead.
    getWithGroupWC(code)
  }

  /**
   * Get a parameter with a connection
   * @param code of the parameter
   * @param c : the connection
   * @return a parameter
   */
  override def getWithGroupWC(code : String)(implicit c : Connection): Option[ParameterWithGroup] = {
    // The left join yields one row per matching analyses_parametres_groupes row, and singleOpt
    // accepts at most one, so a code must have no more than one group row. concat_ws skips NULL
    // usage slots and lists them from slot 5 to slot 1, e.g. slot1=F and slot2=A with the rest
    // NULL gives "A, F".
    SQL"""select code, nom, statut, datecreation,
        datemodification, auteur, libellecourt, libellelong, definition, reference, commentaires, nominternational,
        calcule, nature, type, unitereference1, unitereference2, unitereference3, codificationsubstancechimique,
        actif, codefraction, codesupportdefault, bancarise, codeparametrescalcul, codecas, codesinternes,
        unitereference4, unitereference5, unitereference6, codesise, lddefault, lqdefault,
        job_execution_id, codeclassegroupe, concat_ws (', ', codeusagegroupe5  , codeusagegroupe4, codeusagegroupe3, codeusagegroupe2, codeusagegroupe) as parameterusage
        from analyses_parametres left join analyses_parametres_groupes  on code=codeparamete where code=$code """.as(ParameterWithGroup.parser.singleOpt)
  }

  /**
   * Get all parameters
   * @return all parameters
   */
  override def getAllWithGroup(): Seq[ParameterWithGroup] = db.withConnection { implicit c =>
    SQL"""select code, nom, statut, datecreation,
        datemodification, auteur, libellecourt, libellelong, definition, reference, commentaires, nominternational,
        calcule, nature, type, unitereference1, unitereference2, unitereference3, codificationsubstancechimique,
        actif, codefraction, codesupportdefault, bancarise, codeparametrescalcul, codecas, codesinternes,
        unitereference4, unitereference5, unitereference6, codesise, lddefault, lqdefault,
        job_execution_id, codeclassegroupe, concat_ws (', ', codeusagegroupe5  , codeusagegroupe4, codeusagegroupe3, codeusagegroupe2, codeusagegroupe) as parameterusage
         from analyses_parametres left join analyses_parametres_groupes  on code=codeparamete """.as(ParameterWithGroup.parser.*)
  }

  /**
   * Synchronise sandre parameters with the database
   * @param listParam the list of sandre parameters
   * @param insertandupdate : insert the unknown parameters too ?
   * @return the number of updated and inserted lines
   */
  override def synchro(listParam : Seq[SandreParametre], insertandupdate : Boolean) : (Int, Int) = db.withTransaction { implicit c =>
    // First counter counts known codes sent to update, even if the update touches no row; second
    // counts inserts. Unknown codes are skipped when insertandupdate is false, e.g. 3 known and 2
    // unknown with false gives (3, 0).
    listParam.foldLeft((0, 0)) { (result, param) =>
      getWithGroupWC(param.CdParametre) match {
        case Some(_)  =>
          updateWithConnection(param)
          (result._1 + 1, result._2)
        case None =>
          if (insertandupdate) {
            insertWithConnection(param)
            (result._1, result._2 + 1)
          }
          else (result._1, result._2)
      }
    }
  }

  /**
   * Update a parameter with a connection
   * @param parameter : the parameter to update
   * @param c : the connection
   * @return the number of updated lines
   */
  override def updateWithConnection(parameter : SandreParametre)(implicit c : Connection) : Int = {
    // Chemical quantitative units win; microbiological units are used only when any Option on the
    // chemical path is None. Try turns each None.get into the fallback, ending at an empty list.
    val units = Try(parameter.ParametreChimique.get.ParChimiqueQuant.get.UniteReference.get).toOption
      .getOrElse(Try(parameter.ParametreMicrobiologique.get.UniteReference.get).toOption.getOrElse(List[UnitCallInput]()))
    // Each slot is None, written as NULL, when the list is shorter than its index. Units past the
    // sixth are dropped, e.g. 2 units fill slots 1 and 2 and clear slots 3 to 6.
    val unit1 = Try(units(0).CdUniteReference).toOption
    val unit2 = Try(units(1).CdUniteReference).toOption
    val unit3 = Try(units(2).CdUniteReference).toOption
    val unit4 = Try(units(3).CdUniteReference).toOption
    val unit5 = Try(units(4).CdUniteReference).toOption
    val unit6 = Try(units(5).CdUniteReference).toOption
    // An absent or unrecognised status is stored as an empty string, not NULL.
    val statut = parameter.StParametre match {
      case Some("Proposition") => "0"
      case Some("Provisoire") => "1"
      case Some("Validé") => "2"
      case Some("Gelé") => "3"
      case _ => ""
    }
    val nomInt = parameter.NomIntParametre
    // A None date is written as NULL, overwriting any stored date.
    val dateCreation = DateUtil.formatDate(parameter.DateCreationParametre).map(_.toDate)
    val dateMaj = DateUtil.formatFullDate(parameter.DateMajParametre).map(_.toDate)
    val auteur = parameter.AuteurParametre
    val libCourt = parameter.LbCourtParametre
    val libLong = parameter.LbLongParametre
    val df = parameter.DfParametre
    val calcule = parameter.ParametreCalcule
    val cd = parameter.CdParametre

    // Only these columns are overwritten; codecas, codesise, the defaults and other columns keep
    // their stored values.
    SQL"""
                 update analyses_parametres set
                 nom = $nomInt,
                 statut = $statut,
                 datecreation = $dateCreation,
                 datemodification = $dateMaj,
                 auteur = $auteur,
                 libellecourt = $libCourt,
                 libellelong = $libLong,
                 definition = $df,
                 calcule = $calcule,
                 unitereference1 = $unit1,
                 unitereference2 = $unit2,
                 unitereference3 = $unit3,
                 unitereference4 = $unit4,
                 unitereference5 = $unit5,
                 unitereference6 = $unit6
                 where code = $cd""".executeUpdate()
  }

  /**
   * Insert a parameter with a connection
   * @param parameter : the parameter to insert
   * @param c : the connection
   * @return a couple with the number of parameter inserted and the total number of modifications
   */
  override def insertWithConnection(parameter: SandreParametre)(implicit c: Connection) : (Int, Int) = {
    // Same unit rules as updateWithConnection: chemical first, then microbiological, six slots at
    // most.
    val units = Try(parameter.ParametreChimique.get.ParChimiqueQuant.get.UniteReference.get).toOption
      .getOrElse(Try(parameter.ParametreMicrobiologique.get.UniteReference.get).toOption.getOrElse(List[UnitCallInput]()))
    val unit1 = Try(units(0).CdUniteReference).toOption
    val unit2 = Try(units(1).CdUniteReference).toOption
    val unit3 = Try(units(2).CdUniteReference).toOption
    val unit4 = Try(units(3).CdUniteReference).toOption
    val unit5 = Try(units(4).CdUniteReference).toOption
    val unit6 = Try(units(5).CdUniteReference).toOption
    val statut = parameter.StParametre match {
      case Some("Proposition") => "0"
      case Some("Provisoire") => "1"
      case Some("Validé") => "2"
      case Some("Gelé") => "3"
      case _ => ""
    }
    val cd = parameter.CdParametre
    val nomInt = parameter.NomIntParametre
    val dateCreation = DateUtil.formatDate(parameter.DateCreationParametre).map(_.toDate)
    val dateMaj = DateUtil.formatFullDate(parameter.DateMajParametre).map(_.toDate)
    val auteur = parameter.AuteurParametre
    val libCourt = parameter.LbCourtParametre
    val libLong = parameter.LbLongParametre
    val df = parameter.DfParametre
    val calcule = parameter.ParametreCalcule

    val result = SQL"""INSERT INTO analyses_parametres(code,
                    nom, statut, datecreation,
                    datemodification, auteur, libellecourt, libellelong, definition,
                    calcule, unitereference1, unitereference2, unitereference3,
                    unitereference4, unitereference5, unitereference6)
                VALUES (
                $cd,
                $nomInt,
                $statut,
                $dateCreation,
                $dateMaj,
                $auteur,
                $libCourt,
                $libLong,
                $df,
                $calcule,
                $unit1,
                $unit2,
                $unit3,
                $unit4,
                $unit5,
                $unit6
                )""".executeUpdate()
    (1,result)
  }

  /**
   * Update a parameter
   * @param param : the parameter to update
   * @return the number of updated lines
   */
  override def update(param : SandreParametre) : Int = db.withConnection { implicit c =>
    updateWithConnection(param)
  }

  /**
   * Insert a parameter
   * @param param : the parameter to insert
   * @return a couple with the number of parameter inserted and the total number of modifications
   */
  override def insert(param: SandreParametre) : (Int, Int) = db.withConnection { implicit c =>
    insertWithConnection(param)
  }

  /**
    * Synchronize sandre parameters group in database
    * @param listGroupParam: parameters to index
    * @param insertandupdate : update and insert parameters ?
    * @param usage : usage or nomenclature groups ?
    * @return a couple with the number of parameters groups updated and the total number of modification
    */
  override def synchroGrp(listGroupParam: Seq[GrpParamSandre], insertandupdate: Boolean, usage : Boolean): (Int, Int) = db.withTransaction { implicit c =>
    // Counts groups, not parameters: found groups are updated, unknown ones are inserted only when
    // insertandupdate is true.
    listGroupParam.foldLeft((0, 0)) { (result, groupeparam) =>

      getParameterGroup(groupeparam.CdGroupeParametres) match {
        case Some(_) =>
          updateParameterGroup(groupeparam, usage)
          (result._1 + 1, result._2 )
        case None            =>
          if (insertandupdate){
            insertParameterGroup(groupeparam, usage)
            (result._1, result._2 + 1)
          }
          else (result._1, result._2)
      }

    }
  }

  /**
    * Return a parameter group from database
    * @param code : code of the parameter group
    * @return the corresponding ParameterGroup
    */
  override def getParameterGroup(code: Int)(implicit c: Connection): Option[ParameterGroup] = {
    SQL"""select * from analyses_groupes where codegroupe=$code""".as(ParameterGroup.parser.singleOpt)
  }

  /**
    * Update parameter_group from a GroupParamSandre
    * @param group : parameters to index
    * @param usage : usage or nomenclature groups ?
    * @return 1
    */
  override def updateParameterGroup(group: GrpParamSandre, usage : Boolean)(implicit c: Connection): Int = {
    // Unlike the parameter mapping, an unrecognised status is stored as given and an absent one as
    // NULL.
    val statut = group.StGroupeParametres match{
      case Some("Proposition") => Some("0")
      case Some("Provisoire") => Some("1")
      case Some("Validé") => Some("2")
      case Some("Gelé") => Some("3")
      case _ => group.StGroupeParametres
    }

    val parentCode = if (group.GroupeParametresPere.isDefined) Some(group.GroupeParametresPere.get.CdGroupeParametres)
      else None

    SQL"""
      update analyses_groupes set
        nomgroupe = ${group.NomGroupeParametres},
        statut = $statut,
        auteur = ${group.AuteurGroupeParametres},
        datecreation = ${DateUtil.formatDate(group.DateCreGroupeParametres).map(_.toDate)},
        datemodification = ${DateUtil.formatDate(group.DateMajGroupeParametres).map(_.toDate)},
        description = ${group.LbCourtGroupeParametres},
        codegroupepere = $parentCode
      where codegroupe = ${group.CdGroupeParametres}""".executeUpdate()
    // No parameter list leaves the group's links untouched.
    if (group.Parametre.isDefined)
    {
      if (usage) {
        group.Parametre.get.map { param =>

          // nb counts every link row of the parameter; nbExist counts rows that already hold this
          // group in one of the five usage slots.
          val nb : Int = SQL"""select count(*) from analyses_parametres_groupes where codeparamete = ${param.CdParametre}""".as(scalar[Int].single)
          val nbExist : Int = SQL"""select count(*) from analyses_parametres_groupes where codeparamete = ${param.CdParametre}
                            and (codeusagegroupe = ${group.CdGroupeParametres} or
                            codeusagegroupe2 = ${group.CdGroupeParametres} or
                            codeusagegroupe3 = ${group.CdGroupeParametres} or
                            codeusagegroupe4 = ${group.CdGroupeParametres} or
                            codeusagegroupe5 = ${group.CdGroupeParametres} ) """.as(scalar[Int].single)

          if (nb > 0) {
            // shift the previous usage groups down and put this one first
            if (nbExist <= 0) {
              // Every right-hand side reads the row's old values, so one statement shifts the
              // slots, e.g. (A,B,C,D,E) plus F becomes (F,A,B,C,D) and E is lost. Every link row
              // of the parameter is shifted. Nothing changes when the group is already present.
              SQL"""update analyses_parametres_groupes
                          set codeusagegroupe = ${group.CdGroupeParametres},
                            codeusagegroupe2 =codeusagegroupe,
                            codeusagegroupe3 =codeusagegroupe2,
                            codeusagegroupe4 =codeusagegroupe3,
                            codeusagegroupe5 =codeusagegroupe4
                             where codeparamete= ${param.CdParametre}
                        """.executeUpdate()
            }
          }
          else {
            // A parameter with no link row gets a row holding only this usage group.
            SQL"""insert into analyses_parametres_groupes(
                      codeparamete,
                      codeusagegroupe
                    ) values (
                      ${param.CdParametre},
                      ${group.CdGroupeParametres}
                    )""".executeUpdate()
          }

        }
      }
      else {
        // Deletes the rows of this class that hold no usage group and clears the class from the
        // others, then links each listed parameter on its own row, or on a new row when it has
        // none. Parameters dropped from the list lose their link to this class.
        SQL"""delete from analyses_parametres_groupes where codeclassegroupe=${group.CdGroupeParametres} and codeusagegroupe is null""".executeUpdate()
        SQL"""update analyses_parametres_groupes set codeclassegroupe=null where codeclassegroupe=${group.CdGroupeParametres}""".executeUpdate()
        group.Parametre.get.map { param =>
          if (SQL"""update analyses_parametres_groupes set codeclassegroupe=${group.CdGroupeParametres} where codeparamete=${param.CdParametre}""".executeUpdate() == 0)
          SQL"""insert into analyses_parametres_groupes(
                      codeparamete,
                      codeclassegroupe
                    ) values (
                      ${param.CdParametre},
                      ${group.CdGroupeParametres}
                    )""".executeUpdate()
        }
      }
    }

    // Always 1, whatever the statements changed.
    1
  }

  /**
    * Insert parameter_group from GroupParamSandre
    * @param group : parameters group to index
    * @param usage : usage or nomenclature groups ?
    * @return 1
    */
  override def  insertParameterGroup(group: GrpParamSandre, usage : Boolean)(implicit c: Connection) :Int = {

    val statut = group.StGroupeParametres match{
      case Some("Proposition") => Some("0")
      case Some("Provisoire") => Some("1")
      case Some("Validé") => Some("2")
      case Some("Gelé") => Some("3")
      case _ => group.StGroupeParametres
    }

    val parentCode = if (group.GroupeParametresPere.isDefined) Some(group.GroupeParametresPere.get.CdGroupeParametres)
      else None

    SQL"""insert into analyses_groupes(
      codegroupe,
      nomgroupe,
      statut,
      auteur,
      datecreation,
      datemodification,
      description,
      codegroupepere
    ) values (
      ${group.CdGroupeParametres},
      ${group.NomGroupeParametres},
      $statut,
      ${group.AuteurGroupeParametres},
      ${DateUtil.formatDate(group.DateCreGroupeParametres).map(_.toDate)},
      ${DateUtil.formatDate(group.DateMajGroupeParametres).map(_.toDate)},
      ${group.LbCourtGroupeParametres},
      $parentCode
    )""".executeUpdate()

    // A parameter that already has a link row takes the group on it, as updateParameterGroup
    // does; one with no row gets a new row.
    if (group.Parametre.isDefined)
      {
        if (usage) {
          group.Parametre.get.map { param =>
            if (SQL"""update analyses_parametres_groupes set codeusagegroupe = ${group.CdGroupeParametres}, codeusagegroupe2 = codeusagegroupe,
                  codeusagegroupe3 = codeusagegroupe2, codeusagegroupe4 = codeusagegroupe3, codeusagegroupe5 = codeusagegroupe4
                  where codeparamete = ${param.CdParametre}""".executeUpdate() == 0)
            SQL"""insert into analyses_parametres_groupes(
                  codeparamete,
                  codeusagegroupe
                ) values (
                  ${param.CdParametre},
                  ${group.CdGroupeParametres}
                )""".executeUpdate()
          }
        }
      else {
          group.Parametre.get.map { param =>
            if (SQL"""update analyses_parametres_groupes set codeclassegroupe = ${group.CdGroupeParametres}
                  where codeparamete = ${param.CdParametre}""".executeUpdate() == 0)
            SQL"""insert into analyses_parametres_groupes(
                  codeparamete,
                  codeclassegroupe
                ) values (
                  ${param.CdParametre},
                  ${group.CdGroupeParametres}
                )""".executeUpdate()
          }
        }
      }

    // Always 1, whatever the statements changed.
    1

  }

}
