/*
 * Handles batch messages for culture ventilations: list all, or insert, update or delete the list
 * found in the message's "ventilations" array through the injected CulturesVentilationDao. Each
 * batch method returns the DAO result as a JSON string under "insert", "update" or "delete". Input
 * that cannot be parsed is logged with the JSON error detail and answered with {"error":400}.
 */
package cultures

import javax.inject.{Inject, Singleton}

import fr.aquasys.daeau.referentials.cultures.itf.CulturesVentilationDao
import fr.aquasys.daeau.referentials.cultures.model.CultureVentilation
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.json.{JsError, JsPath, JsValue, Json, Reads}

@Singleton
class CulturesVentilationsController @Inject()(implicit culturesVentilationDao : CulturesVentilationDao, logUtil : LogUtil) {
  def getAll(message : JsValue, headers: Map[String, Any], module: String, user: String) = {
    Json.toJson(culturesVentilationDao.getAll).toString()
  }

  /**
   * Shared by all three batch methods; if any one element fails to parse as CultureVentilation,
   * the whole message fails, so the DAO never receives part of a batch. {"ventilations":[]} parses
   * to an empty Seq and still reaches the DAO.
   */
  val ventilationsRead : Reads[Seq[CultureVentilation]] = ( JsPath \ "ventilations" ).read[Seq[CultureVentilation]]

  def createMultiple(message : JsValue, headers: Map[String, Any], module: String, user: String) = {
    message.validate(ventilationsRead).fold(
      error => {
        logUtil.error("Error to parse ventilations input :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      ventilations =>
        Json.obj("insert" -> culturesVentilationDao.insertMultiple(ventilations)).toString()
    )
  }

  def updateMultiple(message : JsValue, headers: Map[String, Any], module: String, user: String) = {
    message.validate(ventilationsRead).fold(
      error => {
        logUtil.error("Error to parse ventilations input :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      ventilations =>
        Json.obj("update" -> culturesVentilationDao.updateMultiple(ventilations)).toString()
    )
  }

  def deleteMultiple(message : JsValue, headers: Map[String, Any], module: String, user: String) = {
    message.validate(ventilationsRead).fold(
      error => {
        logUtil.error("Error to parse ventilations input :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      ventilations =>
        Json.obj("delete" -> culturesVentilationDao.deleteMultiple(ventilations)).toString()
    )
  }
}
