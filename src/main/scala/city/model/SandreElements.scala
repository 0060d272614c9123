/*
 * Code-and-label pairs for the Sandre elements of a city, each with a Play JSON Format built by
 * Jsonx. The Cd code field is required, while a missing Lb label reads as None.
 */
package city.model

import ai.x.play.json.Jsonx
import play.api.libs.json._

/** The Sandre elements that a SandreCity holds; JSON keys are the field names exactly. */
case class Departement(CdDepartement: Int, LbDepartement: Option[String])
/**
 * CdDepartement is an Int. A JSON string such as "13" therefore fails to read here, unlike the
 * String codes of the other elements.
 */
object Departement { implicit val format: Format[Departement] = Jsonx.formatCaseClass[Departement] }

case class Pays(CdPays: String, LbPays: Option[String])
object Pays { implicit val format: Format[Pays] = Jsonx.formatCaseClass[Pays] }

case class BassinDCE(CdBassinDCE: String, LbBassinDCE: Option[String])
object BassinDCE { implicit val format: Format[BassinDCE] = Jsonx.formatCaseClass[BassinDCE] }

case class DistrictHydro(CdDistrictHydro: String, LbDistrictHydro: Option[String])
object DistrictHydro { implicit val format: Format[DistrictHydro] = Jsonx.formatCaseClass[DistrictHydro] }

case class ComiteBassin(CdComiteBassin: String, LbComiteBassin: Option[String])
object ComiteBassin { implicit val format: Format[ComiteBassin] = Jsonx.formatCaseClass[ComiteBassin] }
