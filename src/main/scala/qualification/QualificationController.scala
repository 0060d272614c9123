/*
 * Returns the DAO's getAll result as a JSON string, which needs an implicit Play Writes for the
 * returned type in scope.
 */
package qualification

import javax.inject.{Inject, Singleton}

import play.api.libs.json.Json
import qualification.dao.QualificationDao

@Singleton
class QualificationController @Inject() (implicit qualificationDao: QualificationDao) {

  def getQualifications(message: play.api.libs.json.JsValue, headers: Map[String, Any],
                  module : String, user : String) : String = {
    Json.toJson(
      qualificationDao.getAll
    ).toString
  }
}
