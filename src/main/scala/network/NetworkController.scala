/*
 * Answers message-based requests on the network referential and returns each answer as a JSON
 * string. Each handler reads the message with a Play JSON reader, calls the injected NetworkDao
 * and reports a bad message or a failed lookup as an object with an "error" number. Write
 * operations report their counts under "update", "insert" and "delete". The synchronise handler
 * also fetches the remote network list over HTTP and blocks until it arrives. It then passes that
 * list to the DAO and stamps the matching referential code record.
 */
package network

import javax.inject.{Inject, Singleton}

import fr.aquasys.daeau.referentials.network.dao.NetworkDao
import fr.aquasys.daeau.referentials.network.domain.NetworkInput
import fr.aquasys.daeau.referentials.network.domain.NetworkInput._
import fr.aquasys.daeau.referentials.network.model.{Network, NetworkSandre}
import fr.aquasys.rabbitmq.util.LogUtil
import org.joda.time.DateTime
import play.api.libs.json._
import play.api.libs.ws.WSClient
import referencial.ReferencialUtil
import sandre.dao.ReferentialSandreCodeDao
import sandre.model.ReferentialSandreCode
import _root_.util.ErrorUtil

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.language.postfixOps

/**
 * The leading implicit modifier applies to all four constructor parameters, so they are also
 * available as implicits inside the class.
 */
@Singleton
class NetworkController @Inject()(
    implicit networkDao: NetworkDao,
    logUtil: LogUtil,
    referentialSandreCodeDao: ReferentialSandreCodeDao,
    ws: WSClient
) {

  def getNetworks(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    Json.toJson(networkDao.getAll).toString
  }

  def getNetwork(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // A message that fails Network.codeRead gets error 404. A valid code with no stored network
    // gets error 204, so callers tell the two cases apart by that number.
    message.validate(Network.codeRead).fold(
      error => {
        logUtil.info("Bad request : " + JsError.toJson(error).toString())
        Json.obj("error" -> 404).toString()
      },
      networkCode => {
        networkDao.get(networkCode) match {
          case Some(network) =>
            logUtil.info("Return network " + network.code)
            Json.toJson(network).toString()
          case _ =>
            logUtil.info("Network not found " + networkCode)
            Json.obj("error" -> 204).toString()
        }
      }
    )
  }

  def getNetworkBySandreCode(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // This handler reads the code with Network.codeRead and calls networkDao.get, the same steps
    // as getNetwork, so the same message gets the same answer from both.
    message.validate(Network.codeRead).fold(
      error => {
        logUtil.info("Bad request : " + JsError.toJson(error).toString())
        Json.obj("error" -> 404).toString()
      },
      networkCode => {
        networkDao.get(networkCode) match {
          case Some(network) =>
            logUtil.info("Return network " + network.code)
            Json.toJson(network).toString()
          case _ =>
            logUtil.info("Network not found " + networkCode)
            Json.obj("error" -> 204).toString()
        }
      }
    )
  }

  def getMaxCode(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // A message that fails codeRead gets error 404. Otherwise the answer is the DAO's maximum code
    // encoded as JSON.
    message.validate(Network.codeRead).fold(
      error => {
        logUtil.info("Bad request : " + JsError.toJson(error).toString())
        Json.obj("error" -> 404).toString()
      },
      networkCode => {
        val maxCode = networkDao.getMaxCode
        logUtil.info("Return maxcode network " + maxCode)
        Json.toJson(maxCode).toString()
      }
    )
  }

  def getCount(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    Json.toJson(networkDao.getCount).toString
  }

  def create(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(NetworkInput.readNetwork).fold(
      error => {
        logUtil.info("Bad request : " + JsError.toJson(error).toString())
        Json.obj("error" -> 404).toString()
      },
      networkInput => {
        // This assignment relies on a conversion from NetworkInput to Network that comes into
        // scope with the NetworkInput._ import.
        val network: Network = networkInput
        // This is a duplicate guard: an existing code answers error 500 and nothing is written.
        networkDao.get(network.code) match {
          case Some(_) =>
            logUtil.error("Network already exist for code : " + network.code)
            Json.obj("error" -> 500).toString()
          case _ =>
            // The author of the write is loginmaj from the input if it is set, otherwise the
            // calling user. Only the second element of the DAO's pair is reported under "insert".
            val (networkId, result) = networkDao.create(networkInput, Some(networkInput.loginmaj.getOrElse(user)))
            logUtil.info("Create network " + networkId)
            Json.obj("update" -> 0, "insert" -> result, "delete" -> 0).toString()
        }
      }
    )
  }

  def update(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // readUpdateNetwork yields a pair of the target code and the new network data.
    message.validate(NetworkInput.readUpdateNetwork).fold(
      error => {
        logUtil.error("Can't get network :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      networkValidate => {
        val (networkIdUpdate, networkToUpdate) = networkValidate

        networkDao.get(networkIdUpdate) match {
          case Some(_) =>
            // The code from the pair overrides any code in the body, so the update hits the record
            // that was checked just above. loginmaj is passed as given, with no fallback to the
            // user. An unknown code gets error 404.
            val update = networkDao.update(networkToUpdate.copy(code = networkIdUpdate), networkToUpdate.loginmaj)
            Json.obj("update" -> update, "insert" -> 0).toString()
          case _ =>
            Json.obj("error" -> 404).toString()
        }
      }
    )
  }

  def delete(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(Network.codeRead).fold(
      error => {
        logUtil.error("Error validate Json to get network : \n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      validate => {
        // Nothing checks that the record exists first; the DAO's result is reported under "delete"
        // as it stands.
        val result = networkDao.delete(validate)

        Json.obj("update" -> 0, "insert" -> 0, "delete" -> result).toString()
      }
    )
  }

  def getCountDelete(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(Network.codeRead).fold(
      error => {
        logUtil.error("Error validate Json to get network : \n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      validate => {
        // The DAO's count is returned under "value".
        val result = networkDao.getCountDelete(validate)

        Json.obj("value" -> result).toString()
      }
    )
  }

  def purge(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // The message is ignored here, and the purge result is returned under "purge".
    Json.obj("purge" -> networkDao.purge()).toString()
  }

  def replace(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(Network.replaceCodeRead).fold(
      error => {
        logUtil.error("Error validate Json to replace method : \n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      validate => {
        // The DAO's result for replacing code with newCode is reported as an update count.
        val (code, newCode) = validate

        val result = networkDao.replace(code, newCode)

        Json.obj("update" -> result, "insert" -> 0, "delete" -> 0).toString()
      }
    )
  }

  def synchronise(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(ReferentialSandreCode.fieldUserReads)
      .fold(error => ErrorUtil.getJsonError(logUtil, "Can't get user for update networks referential", 400), params => {

        // This user comes from the message and shadows the method's user parameter, so the
        // message's user is the one recorded. A missing insertandupdate flag is treated as false.
        val (field, user, insertandupdate) = params

        val url: String = s"${ReferencialUtil.url}/data/referential/networks"

        try {

          // The request blocks the calling thread for up to five minutes. A timeout or transport
          // failure throws and ends in the error 500 branch below.
          val res = Await.result(ws.url(url)
            .withHeaders("Authorization" -> "<api-token>")
            .withRequestTimeout(5 minutes)
            .get(), 5 minutes)

          val samples: JsValue = res.json

          // A body that does not parse as a sequence of networks is logged and thrown, so the catch
          // below answers error 500 before synchro runs.
          val tabNetwork = samples.validate[Seq[NetworkSandre]].fold(
            error => {
              logUtil.error("Errors: " + JsError.toJson(error).toString())
              throw JsResultException(error)
            },
            validate => validate
          )

          // The first element of the result is reported as "update" and the second as "insert".
          val result = networkDao.synchro(tabNetwork, insertandupdate.getOrElse(false), Some(user))

          // If no referential code record exists for field, the answer is error 400, but the
          // changes the DAO already made by synchro stay in place.
          referentialSandreCodeDao.get(field) match {
            case Some(ref) =>
              // record the synchronisation date, user and referential version
              val copyRef = ref.copy(updateDate = Some(new DateTime()), updateUser = Some(user), version = Some("3.1"))
              referentialSandreCodeDao.update(copyRef)
              Json.obj("update" -> result._1, "insert" -> result._2).toString()
            case _ =>
              Json.obj("error" -> 400).toString()
          }

        } catch {
          // Every Exception thrown here ends in this branch and gets error 500 after its message
          // and stack trace are logged. That covers the HTTP call, the JSON check, the DAO calls
          // and the record update.
          case e: Exception =>
            logUtil.error(e.getMessage + ":\n" + e.getStackTrace.mkString("\n"))
            Json.obj("error" -> 500).toString()
        }
      })
  }
}
