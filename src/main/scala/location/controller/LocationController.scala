/*
 * Turns a JSON location request into coordinates by parsing the message, building an address
 * query, geocoding it with the city code and returning the first result's coordinates as JSON. An
 * unparseable message yields an error object with 400 instead.
 */
package location.controller

import javax.inject.Inject

import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.AddressApiDataGouvUtils._
import location.model.Location._
import location.model.{Coordinates, Location}
import play.api.libs.json.{JsError, JsValue, Json}
import play.api.libs.ws.WSClient

import scala.util.{Failure, Success}

class LocationController @Inject()(implicit logUtil: LogUtil, ws: WSClient) {
  def getLocationWithAdress(message: JsValue, headers: Map[String, Any], module: String, user: String):String = {
      // A message that Location's reads reject is logged, and the client gets the error code in
      // the body rather than an exception.
      message.validate[Location].fold(
        error => {
          logUtil.error(s"Error to parse location :\n${JsError.toJson(error).toString()}")
          Json.obj("error" -> 400).toString()
        },
        location => {
          // A missing query, a failed request, no features or a feature without coordinates all
          // collapse to None.
          val coord = buildQuery(location.address) match {
            case Some(query) =>
              get(query, location.cityCode) match {
                case Failure(exception) =>
                  logUtil.printError(exception)
                  None
                case Success(features) =>
                  features.headOption match {
                    case Some(feature) => coordinates(feature)
                    case None => None
                  }
              }
            case None => None
          }
          // Both fields come from one optional pair, so both are set or both are empty; Some((a,
          // b)) gives Coordinates(Some(a), Some(b)).
          val locationCoordinates = Coordinates(coord.map(_._1), coord.map(_._2))
          Json.toJson(locationCoordinates).toString()
        })
  }
}
