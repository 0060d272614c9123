/*
 * Handles JSON requests about management units and their restrictions, and returns each reply as a
 * JSON string. Each handler validates the incoming message, or ignores it, calls one of the two
 * injected DAOs and serialises the result. Invalid input is answered with {"error":400}, and a
 * missing unit with {"error":404}. Write handlers report counts in an update/insert/delete object.
 */
package bravaLio

import javax.inject.{Inject, Singleton}

import fr.aquasys.daeau.referentials.bravaLio.itf.{BravaLioDao, BravaLioRestrictionsDao}
import fr.aquasys.daeau.referentials.bravaLio.model._
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.json.{JsError, JsSuccess, JsValue, Json}

@Singleton
class BravaLioController @Inject()(implicit bravaLioDao: BravaLioDao,
                                          bravaLioRestrictionsDao: BravaLioRestrictionsDao,
                                          logUtil : LogUtil){

  def getManagementUnit(message: JsValue, headers: Map[String, Any], module: String, user : String): String = {
    // ManagementUnit.idRead must yield the Int id, and any validation failure goes to the 400
    // branch below.
    message.validate(ManagementUnit.idRead) match {
      case s: JsSuccess[Int] =>
        val idManagementUnit: Int = s.get

        // An absent unit is logged at debug level and answered with error 404 instead of an empty
        // body.
        bravaLioDao.getManagementUnit(idManagementUnit) match {
          case Some(managementUnit) =>
            Json.toJson(managementUnit).toString()
          case None =>
            logUtil.debug(s"ManagementUnit not found $idManagementUnit")
            Json.obj("error" -> 404).toString()
        }
      case e: JsError => logUtil.debug("Bad request : " + JsError.toJson(e).toString())
        Json.obj("error" -> 400).toString()
    }
  }

  def getAllBravaLio(message: JsValue, headers: Map[String, Any], module: String, user : String): String = {
    // The message is ignored, and every entry the DAO returns is serialised.
    Json.toJson(bravaLioDao.getAllBravaLio).toString()
  }

  def updateManagementUnit(message: JsValue, headers: Map[String, Any], module: String, user : String): String = {
    // Invalid JSON returns 400 without calling the DAO. Otherwise the DAO result becomes the
    // update count, with insert and delete fixed at 0.
    message.validate[ManagementUnitWithLinks].fold(
      error => {
        logUtil.error(s"Error validate Json to update management unit :\n${JsError.toJson(error).toString()}")
        Json.obj("error" -> 400).toString()
      },
      managementUnit => {
        val result = bravaLioDao.updateManagementUnit(managementUnit)

        Json.obj("update" -> result, "insert" -> 0, "delete" -> 0).toString()
      }
    )
  }

  def createManagementUnit(message: JsValue, headers: Map[String, Any], module: String, user : String): String = {
    message.validate[ManagementUnitInput].fold(
      error => {
        logUtil.error("Error validate Json to create management unit :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      managementUnitInput => {
        // res is a pair: its first element becomes the id and its second the insert count. A
        // result of (12, 1) gives {"update":0,"insert":1,"delete":0,"id":12}.
        val res = bravaLioDao.createManagementUnit(managementUnitInput)

        Json.obj("update" -> 0, "insert" -> res._2, "delete" -> 0, "id" -> res._1 ).toString()
      }
    )
  }

  def getAllBravaLioRestrictions(message: JsValue, headers: Map[String, Any], module: String, user : String): String = {
    Json.toJson(bravaLioRestrictionsDao.getAllBravaLioRestrictions).toString()
  }

  def updateManagementsUnitsRestrictions(message: JsValue, headers: Map[String, Any], module: String, user : String): String = {
    // The whole list must validate, so one malformed element rejects the batch with 400 and the
    // DAO is never called.
    message.validate[Seq[ManagementUnitRestriction]].fold(
      error => {
        logUtil.error("Error validate Json to update managements units restrictions :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      managementsUnitsRestrictions => {
        val result = bravaLioRestrictionsDao.updateManagementsUnitsRestrictions(managementsUnitsRestrictions)

        Json.obj("update" -> result, "insert" -> 0, "delete" -> 0).toString()
      }
    )
  }

}
