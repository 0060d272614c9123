/*
 * Case classes that follow the nesting of a Sandre parameter record and of a parameter group
 * record. Field names keep the Sandre element names, and almost every field except the codes is
 * optional.
 */
package parameter.model

case class UnitCallInput(CdUniteReference: String)
/**
 * A parameter reaches its reference units two levels down: through
 * ParametreChimique.ParChimiqueQuant for a chemical parameter, or directly in
 * ParametreMicrobiologique for a microbiological one.
 */
case class UnitesReference(UniteReference: Option[List[UnitCallInput]])
case class ParametreChimique(ParChimiqueQuant: Option[UnitesReference])

case class SandreParametre(CdParametre: String, StParametre: Option[String], NomIntParametre: Option[String],
                           DateCreationParametre: Option[String], DateMajParametre: Option[String], AuteurParametre: Option[String],
                           LbCourtParametre: Option[String], LbLongParametre: Option[String], DfParametre: Option[String],
                           ParametreCalcule: Option[String], ParametreChimique: Option[ParametreChimique],
                           ParametreMicrobiologique: Option[UnitesReference])

case class GroupeParametresPere(CdGroupeParametres: Int)
case class ParametreDuGroupe(CdParametre: String)

/**
 * A group holds only the code of its parent group and the codes of its member parameters, so it
 * refers to other records rather than containing them.
 */
case class GrpParamSandre(CdGroupeParametres: Int, NomGroupeParametres: Option[String], StGroupeParametres: Option[String],
                          AuteurGroupeParametres: Option[String], DateCreGroupeParametres: Option[String],
                          DateMajGroupeParametres: Option[String], LbCourtGroupeParametres: Option[String],
                          GroupeParametresPere: Option[GroupeParametresPere], Parametre: Option[Seq[ParametreDuGroupe]])
