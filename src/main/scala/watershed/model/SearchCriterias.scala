/*
 * Carries a search request (the typed input, the chosen criteria names and an optional
 * geolocation), with play-json formats for converting it to and from JSON.
 */
package watershed.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.{Format, Json, Reads}

case class SearchCriterias(
           input:String,
           criterias:Seq[String],
           geolocation:Option[geolocalisation]
         )

object SearchCriterias{
  implicit val writes:Format[SearchCriterias]=Jsonx.formatCaseClass[SearchCriterias]
  implicit val reads:Reads[SearchCriterias]=Json.reads[SearchCriterias]
}
