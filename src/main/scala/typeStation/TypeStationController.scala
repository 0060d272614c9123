/*
 * Returns the station types that the DAO gives for a fixed key as a compact JSON string, using one
 * key for qualitometers and another for piezometers.
 */
package typeStation

import javax.inject.{Inject, Singleton}

import play.api.libs.json.{JsValue, Json}
import typeStation.dao.TypeStationDao

@Singleton
class TypeStationController @Inject()(implicit typeStationDao: TypeStationDao) {

  def getQualitometerType(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    Json.toJson(typeStationDao.getAll("QUALITOMETRES.TYPE")).toString()
  }

  def getPiezometerType(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    Json.toJson(typeStationDao.getAll("PIEZOMETRES.TYPE")).toString()
  }
}
