/*
 * Returns the result of the injected HER DAO's getAll as a JSON text string.
 */
package her.controller

import her.dao.HERDao
import javax.inject.Inject
import play.api.libs.json.{JsValue, Json}

class HERController @Inject()(herDao: HERDao) {

  def getAll(message: JsValue, headers: Map[String, Any], module: String, user: String): String ={
    Json.toJson(herDao.getAll).toString()
  }

}
