/*
 * Serializes the DAO's getAll result into a JSON string, with the DAO injected into a singleton
 * controller.
 */
package galmeFen

import javax.inject.{Inject, Singleton}

import play.api.libs.json.Json
import galmeFen.dao.GalmeFenDao

@Singleton
class GalmeFenController @Inject() (implicit galmeFenDao: GalmeFenDao) {

  def getAll(message: play.api.libs.json.JsValue, headers: Map[String, Any], module: String, user: String): String = {
    Json.toJson(galmeFenDao.getAll).toString
  }
}
