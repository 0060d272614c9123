/*
 * Serializes whatever StateDao.getAll returns into a JSON string, ignoring all four request
 * arguments.
 */
package state

import javax.inject._
import play.api.libs.json._
import state.dao.StateDao

@Singleton
class StateController @Inject() (implicit stateDao: StateDao) {

  def getAll(message:JsValue, headers:Map[String, Any], module:String, user:String):String =
    Json.toJson(stateDao.getAll).toString
}
