/*
 * Returns every qualitometer quality from the injected DAO's getAll, serialized to a JSON string
 * through an implicit Play JSON Writes.
 */
package quality.state

import play.api.libs.json.{JsValue, Json}
import quality.state.dao.QualitometerQualityDao

import javax.inject.{Inject, Singleton}

@Singleton
class QualitometerQualityController @Inject()(implicit qualitometerQualityDao: QualitometerQualityDao) {

  def getAll(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    Json.toJson(qualitometerQualityDao.getAll).toString
  }

}
