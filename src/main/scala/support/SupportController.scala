/*
 * Answers support-referential requests, each arriving as a JSON message plus headers, module and
 * user, with a JSON string. Most handlers first validate the message with a reader from the domain
 * types, then call the support DAO. They encode either the DAO result or an object whose "error"
 * field carries a status-like code. Synchronisation fetches the remote list of supports over HTTP,
 * blocking until it arrives, passes it to the DAO's synchro, and then stamps the Sandre
 * referential entry named by the message with version, date and user.
 */
package support

import javax.inject.{Inject, Singleton}

import fr.aquasys.daeau.referentials.support.domain.{Support, SupportInput, SupportSandre}
import fr.aquasys.daeau.referentials.support.itf.SupportDao
import fr.aquasys.rabbitmq.util.LogUtil
import org.joda.time.DateTime
import play.api.libs.json._
import play.api.libs.ws.WSClient
import referencial.ReferencialUtil
import sandre.dao.ReferentialSandreCodeDao
import sandre.model.ReferentialSandreCode
import _root_.util.ErrorUtil

import scala.concurrent.Await

@Singleton
class SupportController @Inject() (implicit supportDao : SupportDao, referentialSandreCodeDao: ReferentialSandreCodeDao, logUtil: LogUtil, ws : WSClient) {
  /**
   * Ignores the message and returns whatever the DAO's getAll yields, encoded as JSON.
   */
  def getSupports(message:JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    Json.toJson(supportDao.getAll).toString
  }

  def getSupport(message:JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    // The message must itself be a code readable by Support.codeRead. A known code returns the
    // support as JSON; an unknown one answers an error object whose value is the string "204".
    message.validate[String](Support.codeRead).fold(
      error => {
        logUtil.error(s"Can't get support :\n${JsError.toJson(error).toString()}")
        Json.obj("error" -> 400).toString()
      },
      code => supportDao.get(code) match {
        case Some(support) => Json.toJson(support).toString()
        case None => Json.obj( "error" -> "204").toString
      }
    )
  }

  def synchronise(message:JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    import scala.concurrent.duration._
    // The message yields the referential field, the user name to record, and an optional flag that
    // is treated as false when absent. The user from the message shadows the method's own user
    // parameter.
    message.validate[(String,String, Option[Boolean])](ReferentialSandreCode.fieldUserReads).fold(
      error => {
        ErrorUtil.getJsonError(logUtil, "Can't get user for update support referential", 400)
      },
      {case (field, user, insertandupdate) =>
        try {
          val res =
            // Blocks the calling thread for up to five minutes for the request and for the wait. A
            // timeout or failed call throws and is turned into error 500 by the catch.
            Await.result(ws.url(s"${ReferencialUtil.url}/data/referential/supports").withHeaders("Authorization" -> "AUTHORIZATION_TOKEN")
              .withRequestTimeout(5 minutes).get(), 5 minutes)
          val samples = res.json
          // A body that fails validation is logged and thrown, so the catch below answers error
          // 500 and the referential entry is not marked.
          val tabSupports = samples.validate[Seq[SupportSandre]].fold(
            error => {
              logUtil.error(s"Errors: ${JsError.toJson(error).toString()}")
              throw JsResultException(error)
            },
            validate => validate
          )
          // The pair from synchro is reported with its first element as "update" and its second as
          // "insert".
          val result = supportDao.synchro(tabSupports, insertandupdate.getOrElse(false))
          // The supports are written before the referential entry is looked up, so an unknown
          // field answers error 400 even though synchro has already run.
          referentialSandreCodeDao.get(field) match {
            case Some(ref) => {
              // Marks the referential entry with version "2", the current time and the user taken
              // from the message.
              val copyRef = ref.copy(version = Some("2"), updateDate = Some(new DateTime), updateUser = Some(user))
              referentialSandreCodeDao.update(copyRef)
              Json.obj("update" -> result._1, "insert" -> result._2).toString()
            }
            case None => Json.obj( "error" -> 400).toString
          }
        }
        catch {
          case e:Exception =>
            logUtil.error(e.getMessage + ":\n" + e.getStackTrace.mkString("\n"))
            Json.obj("error" -> 500).toString()
        }
      }
    )
  }

  def getCount(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    Json.toJson(supportDao.getCount).toString()
  }

  def create(message:JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    // The input is converted to a Support only to read its code for the duplicate check, while the
    // DAO receives the raw input. For example, posting a code that already exists answers 409 and
    // creates nothing.
    message.validate[SupportInput](SupportInput.readSupport) match {
      case s : JsSuccess[SupportInput] =>
        val supportInput = s.get
        val support:Support = SupportInput.toSupport(supportInput)
        supportDao.get(support.code) match {
          case Some(p) =>
            logUtil.error("Support already exist for code : " + support.code)
            Json.obj("error" ->409).toString
          case None =>
            supportDao.create(supportInput) match {
              // The DAO's pair is read as a code and an insert count, and the count is reported
              // under "insert".
              case (s, result) if support.code == s =>
                logUtil.info("Create support " + support.code)
                Json.obj("update" -> 0, "insert" -> result, "delete" -> 0).toString
            }
        }
      case e: JsError =>
        logUtil.info("Bad request : " + JsError.toJson(e).toString())
        Json.obj( "error" -> 404).toString
    }
  }

  def update(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(String, SupportInput)](SupportInput.readUpdateSupport).fold(
      error => {
        logUtil.error(s"Can't get support :\n${JsError.toJson(error).toString()}")
        Json.obj("error" -> 400).toString()
      },
      {case (supportIdUpdate, supportToUpdate) =>
        // Existence is checked with the identifier from the message, and that support is updated.
        supportDao.get(supportIdUpdate) match {
          case Some(p) =>
            // The code in the body is replaced by the message's identifier, so a different code in
            // the body is ignored rather than renaming the support.
            val update = supportDao.update(SupportInput.toSupport(supportToUpdate.copy(code = supportIdUpdate)))
            Json.obj("update" -> update, "insert" -> 0).toString
          case None => Json.obj( "error" -> 404).toString
        }
      }
    )
  }

  def delete(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[String](Support.codeRead).fold(
      error => {
        logUtil.error(s"Error validate Json to get support : \n${JsError.toJson(error).toString()}")
        Json.obj("error" -> 400).toString
      },
      validate => {
        // No existence check is made: the code goes straight to the DAO, and its result is
        // reported under "delete".
        val result = supportDao.delete(validate)
        Json.obj("update" -> 0, "insert" -> 0, "delete" -> result).toString
      }
    )
  }

  def getCountDelete(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[String](Support.codeRead).fold(
      error => {
        logUtil.error(s"Error validate Json to get support : \n${JsError.toJson(error).toString()}")
        Json.obj("error" -> 400).toString
      },
      validate => {
        // Uses the same reader as delete but only reports the DAO's getCountDelete result under
        // "value"; nothing is removed here.
        val result = supportDao.getCountDelete(validate)
        Json.obj("value" -> result).toString
      }
    )
  }

  def purge(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // Ignores the message and reports the DAO's purge result under "purge".
    Json.obj("purge" -> supportDao.purge).toString
  }

  def replace(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // The message gives the current code and then the new code. The DAO result is reported as the
    // "update" count.
    message.validate[(String, String)](Support.replaceCodeRead).fold(
      error => {
        logUtil.error(s"Error validate Json to replace method : \n${JsError.toJson(error).toString()}")
        Json.obj("error" -> 400).toString
      },
      {case (code, newCode) =>
        val result = supportDao.replace(code, newCode)
        Json.obj("update" -> result, "insert" -> 0, "delete" -> 0).toString
      }
    )
  }
}
