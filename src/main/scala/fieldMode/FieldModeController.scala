/*
 * Returns the result of the injected DAO's getAll as a JSON text string.
 */
package fieldMode

import fieldMode.dao.FieldModeDao
import javax.inject.{Inject, Singleton}
import play.api.libs.json.{JsValue, Json}

@Singleton
class FieldModeController @Inject()(implicit fieldModeDao: FieldModeDao) {

  /**
   * The reply depends only on the DAO result, and toString renders it as compact JSON.
   */
  def getAll(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    Json.toJson(fieldModeDao.getAll).toString()
  }

}
