/*
 * Handles JSON messages for RPG cultures, each method returning its reply as a JSON string built
 * on the injected CulturesRPGDao: fetch one by code, create, list all, update and delete. Input
 * that fails validation is logged with its JSON error detail and answered with {"error":400}, a
 * missing record with 404 and a failed insert with 500, all as reply text rather than exceptions.
 * The headers, module and user parameters are accepted but never read.
 */
package cultures

import javax.inject.{Inject, Singleton}

import fr.aquasys.daeau.referentials.cultures.itf.CulturesRPGDao
import fr.aquasys.daeau.referentials.cultures.model.CultureRPG
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.CommonReadUtil
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsError, JsPath, JsValue, Json}

@Singleton
class CulturesRPGController @Inject()(implicit culturesRPGDao: CulturesRPGDao, logUtil : LogUtil) {
  def get(message : JsValue, headers: Map[String, Any], module: String, user: String) = {

    // The code is pulled out with the shared codeReads, so a message without a readable code takes
    // the 400 branch before the DAO is called.
    message.validate(CommonReadUtil.codeReads).fold(
      error => {
        logUtil.error("Bad request : " + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      code =>
        culturesRPGDao.get(code) match {
          case Some(cultureRPG) => Json.toJson(cultureRPG).toString()
          case None =>
            logUtil.error(s"Culture RPG not found $code")
            Json.obj("error" -> 404).toString()
        }
    )
  }

  def create(message : JsValue, headers: Map[String, Any], module: String, user: String) = {
    message.validate[CultureRPG].fold(
      error => {
        logUtil.error("Bad request : " + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      cultureRPG => {
        // A None from insert is the only case this controller turns into a 500.
        culturesRPGDao.insert(cultureRPG) match {
          case Some(code) => Json.obj("code" -> code).toString()
          case None =>
            logUtil.error("Error to insert Culture RPG")
            Json.obj("error" -> 500).toString()
        }
      }
    )
  }

  def getAll(message : JsValue, headers: Map[String, Any], module: String, user: String) = {
    // The message is not read here, so any input returns the full list.
    Json.toJson(culturesRPGDao.getAll).toString()
  }

  /**
   * All three fields are required, and a missing one fails the whole read, giving the tuple (code,
   * cultureRPG, user) used by update.
   */
  val cultureRPGupdate = (
    (JsPath \ "code").read[String] and
    (JsPath \ "cultureRPG").read[CultureRPG] and
    (JsPath \ "user").read[String]
  ).tupled

  def update(message : JsValue, headers: Map[String, Any], module: String, user: String) = {
    message.validate(cultureRPGupdate).fold(
      error => {
        logUtil.error("Can't get Culture RPG :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      tuple => {
        // Existence is checked by the code in the message, but update gets only the culture
        // object, and "insert" is always reported as 0.
        culturesRPGDao.get(tuple._1) match {
          case Some(_) => Json.obj("update" -> culturesRPGDao.update(tuple._2), "insert" -> 0).toString()
          case None =>
            logUtil.error(s"Can't found Culture RPG : ${tuple._1}")
            Json.obj("error" -> 404).toString()
        }
      }
    )
  }

  def delete(message : JsValue, headers: Map[String, Any], module: String, user: String) = {
    message.validate(CommonReadUtil.codeReads).fold(
      error => {
        logUtil.error("Can't get read code :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      code =>
        Json.obj("delete" -> culturesRPGDao.delete(code)).toString()
    )
  }
}
