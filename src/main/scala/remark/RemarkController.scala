/*
 * Returns every remark from the injected DAO's getAll, serialized to a JSON string with Play JSON.
 */
package remark

import play.api.libs.json.{JsValue, Json}
import remark.dao.RemarkDao

import javax.inject.{Inject, Singleton}

@Singleton
class RemarkController @Inject()(implicit remarkDao: RemarkDao) {

  def getRemarks(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    Json.toJson(remarkDao.getAll).toString
  }

}
