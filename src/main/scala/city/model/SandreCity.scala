package city.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json._

import scala.util.Try

case class SandreCity(
                CdCommune: Int,
                LbCommune: Option[String] = None,
                StCommune: Option[String] = None,
                OrCdCommune: Option[String] = None,
                CircAdminBassin: Option[CircAdminBassin] = None,
                Region: Option[Region] = None,
                Departement: Option[Departement] = None,
                BassinDCE: Option[BassinDCE] = None,
                DistrictHydro: Option[DistrictHydro] = None,
                ComiteBassin: Option[ComiteBassin] = None,
                Pays: Option[Pays] = None)

object SandreCity {
  implicit val writes: Format[SandreCity] = Jsonx.formatCaseClass[SandreCity]

  // Accepts either a JSON array of cities or a single city object
  implicit val read: Reads[Seq[SandreCity]] =
    new Reads[Seq[SandreCity]] {
      def reads(json: JsValue):  JsResult[Seq[SandreCity]] = {
        // as throws on a non-array value; Try turns that into None so parsing falls back to a
        // single object.
        Try(json.as[JsArray]).toOption match {
          case Some(array) =>
            val jsonValues = array.value.map(_.validate[SandreCity].asOpt)
            // One invalid element rejects the whole array, and the resulting JsError carries no
            // error details.
            if (jsonValues.forall(_.isDefined)) JsSuccess(jsonValues.flatten.toSeq) else JsError(Seq.empty)
          case None =>
            json.validate[SandreCity].asOpt match {
              case Some(result) => JsSuccess(Seq(result))
              // A non-array value that is not a valid city is an error, as an invalid array element is.
              case None => JsError(Seq.empty)
            }
        }

      }
    }

}
