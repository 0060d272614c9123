/*
 * Answers message-style requests about parameter groups by turning each JSON payload into a call
 * on the injected ParameterGroupDao and returning the result as a JSON string. The listing methods
 * ignore their inputs and serialize whole DAO results. create, update and deleteWithLink first
 * validate the payload and reply with an error of 400 when it fails to parse. No method reads the
 * headers, module or user parameters.
 */
package parameter

import fr.aquasys.daeau.referentials.parameter.itf.ParameterGroupDao
import fr.aquasys.daeau.referentials.parameter.model.{ParameterGroup, ParameterGroupInput}
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.CommonReadUtil.idReads
import javax.inject.Inject

import play.api.libs.functional.syntax._
import play.api.libs.json._

class ParameterGroupController @Inject() (implicit parameterGroupDao : ParameterGroupDao, logUtil: LogUtil) {
  def getAllParameterGroup(message: JsValue, headers: Map[String, Any], module : String, user : String) : String = {
    Json.toJson(parameterGroupDao.getAllParameterGroup()).toString()
  }

  def getAllParameterGroupLink(message: JsValue, headers: Map[String, Any], module : String, user : String) : String = {
    Json.toJson(parameterGroupDao.getAllParameterGroupLink()).toString()
  }

  def getAllParameterGroupUsages(message: JsValue, headers: Map[String, Any], module : String, user : String) : String = {
    Json.toJson(parameterGroupDao.getAllParameterGroupUsages()).toString()
  }

  /**
   * All four fields are required at the top level, and the applicative combination collects every
   * failing path, so a payload missing both id lists reports both errors in one JsError.
   */
  val createParameterGroupReads: Reads[(ParameterGroupInput, Seq[String], Seq[String], String)] = (
    (JsPath \ "parameterGroup").read[ParameterGroupInput](ParameterGroupInput.parameterGroupFormat) and
      (JsPath \ "classParameterIds").read[Seq[String]] and
      (JsPath \ "usageParameterIds").read[Seq[String]] and
      (JsPath \ "user").read[String]
    ).tupled

  def create(message: JsValue, headers: Map[String, Any], module : String, user : String) : String = {
    val parameterGroupJson = message.validate[(ParameterGroupInput, Seq[String],Seq[String], String)](createParameterGroupReads)
    parameterGroupJson.fold(
      error => {
        logUtil.error(s"Error to parse parameterGroup input :\n${JsError.toJson(error).toString()}")
        Json.obj("error" -> 400).toString()
      },
      parameterGroupTuple => {
        // The user bound here shadows the method parameter, so the DAO receives the user named in
        // the message body.
        val (parameterGroupInput, classParameterIds, usageParameterIds, user) = parameterGroupTuple
        // The DAO returns a status code with an optional id, and both are echoed unchanged in the
        // reply.
        val (code, idOption) = parameterGroupDao.create(parameterGroupInput, classParameterIds, usageParameterIds, user)
        Json.obj("insert" -> idOption, "code" -> code).toString()
      }
    )
  }

  /**
   * Same shape as createParameterGroupReads, but the group is read as a full ParameterGroup
   * through ParameterGroup.format.
   */
  val updateParameterGroupReads : Reads[(ParameterGroup, Seq[String], Seq[String], String)] = (
    (JsPath \ "parameterGroup").read[ParameterGroup](ParameterGroup.format) and
      (JsPath \ "classParameterIds").read[Seq[String]] and
      (JsPath \ "usageParameterIds").read[Seq[String]] and
      (JsPath \ "user").read[String]
    ).tupled

  def update (message: JsValue, headers: Map[String, Any], module : String, user : String) : String = {
    val parameterGroupJson = message.validate[(ParameterGroup, Seq[String], Seq[String], String)](updateParameterGroupReads)
    parameterGroupJson.fold(
      error => {
        logUtil.error(s"Error to parse parameterGroup input :\n${JsError.toJson(error).toString()}")
        Json.obj("error" -> 400).toString()
      },
      parameterGroupTuple => {
        val (parameterGroupInput, classParameterIds, usageParameterIds, user) = parameterGroupTuple
        val (code, idOption) = parameterGroupDao.update(parameterGroupInput, classParameterIds, usageParameterIds, user)
        // The reply key is update rather than insert, so callers can tell the two responses apart.
        Json.obj("update" -> idOption, "code" -> code).toString()
      }
    )
  }

  def deleteWithLink(message: JsValue, headers: Map[String, Any], module : String, user : String) : String = {
    // The payload must decode to a single Int through idReads, and anything else takes the 400
    // branch.
    val parameterGroupCode = message.validate[Int](idReads)
    parameterGroupCode.fold(
      error => {
        logUtil.error(s"Error to parse parameterGroup input :\n${JsError.toJson(error).toString()}")
        Json.obj("error" -> 400).toString()
      },
      code => {
        val idOption = parameterGroupDao.deleteParameterGroupWithLink(code)
        // Here code is the requested id from the payload, not the DAO's status code as in create
        // and update.
        Json.obj("delete" -> idOption, "code" -> code).toString()
      }
    )
  }

}
