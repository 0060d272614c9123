/*
 * Serializes StatusDao.getAll into a JSON string, ignoring the message, headers, module and user
 * arguments.
 */
package status

import javax.inject._
import play.api.libs.json._
import status.dao.StatusDao

@Singleton
class StatusController @Inject()(implicit statusDao: StatusDao) {

  def getStatus(message:JsValue, headers:Map[String, Any], module:String, user:String):String =
    Json.toJson(statusDao.getAll).toString
}
