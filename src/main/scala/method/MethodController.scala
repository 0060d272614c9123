/*
 * Answers Json messages about the method referential by calling MethodDao and returning the reply
 * as a Json string. Most handlers first validate the message with Play Json Reads and answer an
 * object {"error": code} when it cannot be read; the rest ignore the message. Writes report counts
 * under the keys update, insert and, for some handlers, delete. Synchronisation blocks while it
 * downloads the full method list from the remote referential service over WS. It then passes that
 * list to methodDao.synchro and stamps the Sandre code record named in the message with a new
 * version, date and user.
 */
package method

import javax.inject.{Inject, Singleton}

import fr.aquasys.daeau.referentials.methode.itf.MethodDao
import fr.aquasys.daeau.referentials.methode.model.Method.{codeRead, replaceCodeRead}
import fr.aquasys.daeau.referentials.methode.model.MethodInput._
import fr.aquasys.daeau.referentials.methode.model.{Method, MethodInput}
import fr.aquasys.rabbitmq.util.LogUtil
import org.joda.time.DateTime
import play.api.libs.json.{JsError, JsResultException, JsSuccess, JsValue, Json}
import play.api.libs.ws.WSClient
import referencial.ReferencialUtil
import sandre.dao.ReferentialSandreCodeDao
import sandre.model.ReferentialSandreCode.fieldUserReads
import util.ErrorUtil.getJsonError

import scala.concurrent.Await
import scala.concurrent.duration._

/**
  * Controller gets Json request and return the suited Json response
  * @param methodDao Dao used
  * @param logUtil récupérateur de logs
  */
@Singleton
class MethodController @Inject() (implicit methodDao: MethodDao, referentialSandreCodeDao: ReferentialSandreCodeDao, logUtil: LogUtil, ws : WSClient) {
  /**
   * Ignores every parameter and serialises every method returned by the dao as a Json array.
   */
  def getMethods(message: JsValue, headers: Map[String, Any], module: String, user: String)= {
    Json.toJson(methodDao.getAll).toString
  }

  def synchronise(message: JsValue, headers: Map[String, Any], module: String, user: String) = {
    synchro(message, user)
  }

  /**
   * The message must read as a triple of the Sandre code field, a user and an optional flag. A
   * missing flag is passed to methodDao.synchro as false. The stamp uses the user read from the
   * message, which hides the user parameter inside the case block.
   */
  def synchro(message : JsValue, user : String): String = {
    message.validate[(String, String, Option[Boolean])].fold(
      error => {
        // Any message that cannot be read ends here, and getJsonError builds the 400 reply.
        getJsonError(logUtil, "Can't get user for update methode referential", 400)
      },
      { case (field, user, insertandupdate) =>
        val url = s"${ReferencialUtil.url}/data/referential/methodes"
        println(url)
        try {
          // Blocks the calling thread until the GET completes. Both the request timeout and the
          // Await limit are five minutes, so a stalled service ends in the catch below with error
          // 500.
          val res = Await.result(
            ws.url(url)
              .withHeaders("Authorization" ->  "<authorization-token>")
              .withRequestTimeout(5 minutes)
              .get(),
            5 minutes)

          val samples = res.json
          // An unparsable response is logged and thrown, so the catch below answers error 500 and
          // neither the sync nor the stamp runs.
          val tabMethodes = samples.validate[Seq[Method]].fold(
            error => {
              println(error)
              logUtil.error("Errors: " + JsError.toJson(error).toString())
              throw JsResultException(error)
            },
            validate => validate
          )
          println("synchro")
          // The dao returns a pair; its first element is reported as the update count and its
          // second as the insert count.
          val result = methodDao.synchro(tabMethodes, insertandupdate.getOrElse(false))
          println(result)
          // The lookup runs after the sync. So when field has no Sandre code, the methods are
          // already synchronised, yet the reply is error 400 and no record is stamped.
          referentialSandreCodeDao.get(field) match {
            case Some(code) =>
              println("ici")
              // The stamp always sets the version to "2" and the update date to the current time.
              val copyRef = code.copy(version = Some("2"), updateDate = Some(new DateTime()), updateUser = Some(user))
              referentialSandreCodeDao.update(copyRef)
              Json.obj("update" -> result._1, "insert" -> result._2).toString
            case None =>
              Json.obj("error" -> 400).toString
          }
        } catch {
          // Catches any exception from the request, the parsing, the sync or the stamp, and
          // answers error 500 after logging the stack trace.
          case ex : Exception =>
            println(ex)
            logUtil.error(ex.getMessage + ":\n" + ex.getStackTrace.mkString("\n"))
            Json.obj("error" -> 500).toString
        }
      }
    )
  }

  /**
    * Function to get Method model from Json request
    * @param message incoming message
    * @return method model
    */
  def getMethod(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // The message must be a bare method code.
    message.validate[Method.Code].fold(
      error => {
        logUtil.info("Bad request : " + JsError.toJson(error).toString())
        // An unreadable code is answered with 404, while update, delete and replace answer 400 for
        // the same case.
        Json.obj("error" -> 404).toString()
      },
      methodCode => methodDao.get(methodCode) match {
        case Some(method) =>
          logUtil.info("Return method " + method.code)
          Json.toJson(method).toString
        case None =>
          logUtil.info("Method not found " + methodCode)
          // An unknown code is answered with a Json body carrying 204, not with an empty reply.
          Json.obj("error" -> 204).toString()
      })
  }

  def getCount(message: JsValue, headers: Map[String, Any], module: String, user: String): String  = {
    Json.toJson(methodDao.getCount).toString
  }

  /**
    * Function to insert method model from Json request
    * @param message incoming Json
    * @return insert method in database and return count insertion in Json
    */
  def create(message: JsValue, headers: Map[String, Any], module: String, user: String): String  = {
    message.validate[MethodInput] match {
      case JsSuccess(methodInput, _) =>
        // The input is converted only to get its code for the existence check below; the dao still
        // receives the raw input.
        val method = toMethod(methodInput)
        methodDao.get(method.code) match {
          case None =>
            // The second element of the dao result is reported as the insert count once the
            // returned code matches the input's code.
            val (s, result) = methodDao.create(methodInput)
            s match {
              case method.code =>
                logUtil.info("Create method " + method.code)
                Json.obj("update" -> 0, "insert" -> result, "delete" -> 0).toString()
            }
          case _ =>
            // A code that already exists is refused with 409, and nothing is written.
            logUtil.error("Method already exist for code : " + method.code)
            Json.obj("error" -> 409).toString()
        }
      case e: JsError =>
        logUtil.info("Bad request : " + JsError.toJson(e).toString())
        Json.obj("error" -> 404).toString()
    }
  }

  /**
    * Function to update method from Json request
    * @param message incoming Json
    * @return update method in database and return count update in Json
    */
  def update(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // The message is a pair of the code that picks the method and the input holding its new
    // values.
    message.validate[(Method.Code, MethodInput)].fold(
      error => {
        logUtil.error("Can't get method :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      {case (methodIdUpdate, methodToUpdate) =>
        methodDao.get(methodIdUpdate) match {
          case Some(_) =>
            // The method of methodIdUpdate is updated with the input's other fields.
            val update = methodDao.update(toMethod(methodToUpdate.copy(code = methodIdUpdate)))
            Json.obj("update" -> update, "insert" -> 0).toString()
          case None =>
            // Nothing is created when the code is unknown.
            Json.obj("error" -> 404).toString
        }
      }
    )
  }

  /**
    * Function to delete method model from Json request
    * @param message incoming message
    * @return delete method in database and return count delete in Json
    */
  def delete(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[Method.Code].fold(
      error => {
        logUtil.error("Error validate Json to get method : \n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      validate => {
        // No existence check is done first; the reply reports whatever count the dao returns.
        val result = methodDao.delete(validate)
        Json.obj("update" -> 0, "insert" -> 0, "delete" -> result).toString()
      }
    )
  }

  def getCountDelete(message: JsValue, headers: Map[String, Any], module: String, user: String): String  = {
    message.validate[Method.Code].fold(
      error => {
        logUtil.error("Error validate Json to get method : \n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      validate =>{
        // The dao's result is wrapped under "value" without further checks.
        val result = methodDao.getCountDelete(validate)
        Json.obj("value" -> result).toString
      }
    )
  }

  def purge(message: JsValue, headers: Map[String, Any], module: String, user: String): String  = {
    // Ignores the message and reports the dao's purge result.
    Json.obj("purge" -> methodDao.purge).toString
  }

  def replace(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // The message is a pair of the old code and the new code; the dao's result is reported as the
    // update count.
    message.validate[(Method.Code, Method.Code)].fold(
      error => {
        logUtil.error("Error validate Json to replace method : \n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      validate =>{
        val (code, newCode) = validate
        val result = methodDao.replace(code, newCode)
        Json.obj("update" -> result, "insert" -> 0, "delete" -> 0).toString()
      }
    )
  }

}
