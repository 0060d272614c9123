/*
 * Returns whatever the injected DAO's getAll yields, serialized as a JSON string, and ignores the
 * message, headers, module and user arguments.
 */
package landmark

import javax.inject.{Inject, Singleton}

import play.api.libs.json.{JsValue, Json}
import landmark.dao.LandmarkDao

@Singleton
class LandmarkController @Inject()(implicit landmarkDao: LandmarkDao) {

  def getAll(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    Json.toJson(landmarkDao.getAll).toString()
  }
}
