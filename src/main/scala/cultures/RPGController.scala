/*
 * Serves crop reference (RPG) requests, returning counts and year-filtered record lists as JSON
 * strings through the injected DAO.
 */
package cultures

import javax.inject.{Inject, Singleton}

import fr.aquasys.daeau.referentials.cultures.itf.RPGDao
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.StringUtil
import play.api.libs.json._

@Singleton
class RPGController @Inject()(implicit rpgDao: RPGDao,
                              logUtil: LogUtil) {

  def getCount(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Json.toJson(rpgDao.getCount).toString()

  /**
   * getAll needs a body such as {"year": 2019}; a missing or non-integer year yields {"error":400}
   * and no DAO call.
   */
  val yearRead: Reads[Int] = (JsPath \ "year").read[Int]
  def getAll(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(yearRead).fold(
      error => {
        logUtil.error(s"Can't get year :\n${JsError.toJson(error).toString()}")
        Json.obj("error" -> 400).toString()
      },
      year => "[" + rpgDao.getAll(year).map(m => StringUtil.stringify(m.toLight)).mkString(",") + "]"
    )
  }
}
