/*
 * Answers message requests for hydrographic entities by reading them through the injected DAO and
 * returning JSON text. Failures come back as a JSON object with an error code, not as an
 * exception.
 */
package torteRo.controller

import javax.inject.Inject

import fr.aquasys.rabbitmq.api.LogUtil
import torteRo.dao.TorteRoDao
import torteRo.model.TorteRo
import play.api.libs.json._

class TorteRoController @Inject()(implicit torteRoDao: TorteRoDao) {

  def get(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // The message must parse with TorteRo.codeRead into a code string. If it does not, the reply
    // is error 404.
    message.validate(TorteRo.codeRead) match {
      case s: JsSuccess[String] =>
        val torteRoCode = s.get
        torteRoDao.get(torteRoCode) match {
          case Some(torteRo) =>
            LogUtil.info("Return Hydrographic Entity " + torteRoCode)
            Json.toJson(torteRo).toString()
          // An unknown code is not an exception: the caller gets the string {"error":204}.
          case None =>
            LogUtil.info("Hydrographic Entity not found " + torteRoCode)
            Json.obj("error" -> 204).toString
       }
      case e: JsError =>
        LogUtil.info("Bad request : " + JsError.toJson(e).toString())
        Json.obj("error" -> 404).toString

    }
  }

  def getAll(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // Serializes every row as one JSON array, which is empty when the table has none.
    Json.toJson(torteRoDao.getAll()).toString()
  }

}
