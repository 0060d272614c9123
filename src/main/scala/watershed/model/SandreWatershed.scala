package watershed.model

import play.api.libs.json._
import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder

import scala.util.Try

case class SandreWatershed(
                                  CdElement: String,             //    <CdElement>CS06055600</CdElement>
                                  MnElement: Option[String] = None,           //    <MnElement>Ternay ?</MnElement>
                                  LbElement: Option[String] = None,           //    <LbElement>Ternay</LbElement>
                                  StElement: Option[String] = None,           //    <StElement>true</StElement>
                                  DefElement: Option[String] = None,          //    <DefElement>Le ruisseau de Ternay prend sa source dans les marais, ï¿½ pro vmbd</DefElement>
                                  DateCreationElement: Option[String] = None, //    <DateCreationElement>2011-01-22</DateCreationElement>
                                  DateMajElement: Option[String] = None       //    <DateMajElement>2001-01-10</DateMajElement>
                            )

object SandreWatershed {
  implicit val writes: Format[SandreWatershed] = Jsonx.formatCaseClass[SandreWatershed]

  // Accepts either a JSON array of watersheds or a single watershed object
  implicit val read: Reads[Seq[SandreWatershed]] = new Reads[Seq[SandreWatershed]] {
    override def reads(json: JsValue): JsResult[Seq[SandreWatershed]] = {
      // as throws on non-array JSON; Try maps that to None so a single object is tried.
      Try { json.as[JsArray] }.toOption match {
        case Some(array) =>
          val jsonValues = array.value.map(jsValue => jsValue.validate[SandreWatershed].asOpt)
          // One invalid element fails the whole array with a JsError that carries no details; an
          // empty array succeeds empty.
          if (jsonValues.forall(_.isDefined)) JsSuccess(jsonValues.flatten.toSeq)
          else JsError(Seq())
        case None =>
          json.validate[SandreWatershed].asOpt match {
            case Some(result) => JsSuccess(Seq(result))
            // A non-array that is not a valid watershed is an error, as an invalid array element is.
            case None => JsError(Seq())
          }
      }
    }
  }
}
