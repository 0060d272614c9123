/*
 * Handles fraction referential requests: each method takes a JSON message plus headers, module and
 * user, and returns a JSON string. Failures come back inside that string as an {"error": code}
 * object instead of being thrown. Reads, counts, deletes, purges and code replacements go straight
 * to FractionDao once the message passes the Reads from Fraction or FractionInput. Only
 * synchronise leaves the process: it blocks on an HTTP GET to the remote referential, passes the
 * parsed list to fractionDao.synchro and then stamps the matching ReferentialSandreCode row. Write
 * operations answer with update/insert/delete counts.
 */
package fraction

import javax.inject.Inject

import fr.aquasys.daeau.referentials.fraction.itf.FractionDao
import fr.aquasys.daeau.referentials.fraction.model.{Fraction, FractionInput, FractionSandre}
import fr.aquasys.rabbitmq.util.LogUtil
import org.joda.time.DateTime
import play.api.libs.json._
import play.api.libs.ws.WSClient
import referencial.ReferencialUtil
import sandre.dao.ReferentialSandreCodeDao
import sandre.model.ReferentialSandreCode
import _root_.util.ErrorUtil

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

/**
 * The DAOs, the logger and the WS client are implicit constructor parameters, so they are also in
 * implicit scope for every call made inside the class.
 */
class FractionController @Inject()(implicit fractionDao: FractionDao, referentialSandreCodeDao: ReferentialSandreCodeDao,
                                   logUtil: LogUtil, ws: WSClient) {
  /**
   * The message and headers are ignored, and the whole table is serialised with the implicit Json
   * writer for the DAO's result.
   */
  def getFractions(message: JsValue, headers: Map[String, Any], module: String, user: String): String ={
    Json.toJson(fractionDao.getAll).toString()
  }

  // Fetches the remote fraction referential, synchronises it and stamps the referential code
  def synchronise(message: JsValue, headers: Map[String, Any], module: String, user: String): String ={
    // The message must give a field code, a user name and an optional flag. If it does not, only a
    // 400 error object is returned and no remote call is made.
    message.validate[(String, String, Option[Boolean])](ReferentialSandreCode.fieldUserReads).fold(
      error => {
        ErrorUtil.getJsonError(logUtil, "Can't get user for update fraction referential", 400)
      },
      validate => {
        val field: String = validate._1
        val user: String = validate._2
        // A missing flag becomes false when it is passed to synchro below.
        val insertandupdate: Option[Boolean] = validate._3
        val url: String = s"${ReferencialUtil.url}/data/referential/fractions"
        try {
          // Await.result blocks the calling thread for up to five minutes, the same as the request
          // timeout. A timeout throws and reaches the catch, which answers error 500.
          val res = Await.result(ws.url(url).withHeaders("Authorization" -> "<AUTHORIZATION_PLACEHOLDER>")
            .withRequestTimeout(5.minutes).get(), 5.minutes)
          val samples = res.json
          // If the remote payload does not parse, the errors are logged and thrown: the catch below
          // answers error 500, and nothing is synchronised or stamped.
          val tabFractions: Seq[FractionSandre] = samples.validate[Seq[FractionSandre]].fold(
            error => {
              logUtil.error(s"Errors: ${JsError.toJson(error).toString()}")
              throw JsResultException(error)
            },
            validate => {
              validate
            }
          )
          // The pair returned by synchro is reported as update count first and insert count
          // second.
          val result = fractionDao.synchro(tabFractions, insertandupdate.getOrElse(false))
          // The referential code is looked up only after synchro has written. A None here
          // therefore answers 400 even though the fractions were already synchronised.
          referentialSandreCodeDao.get(field) match {
            case Some(ref) =>
              // The copy keeps the row's other fields and sets a fixed version string, the current
              // time and the user read from the message, not the method's user parameter.
              val copyRef = ref.copy(version = Some("3.1"), updateDate = Some(new DateTime()), updateUser = Some(user))
              referentialSandreCodeDao.update(copyRef)
              Json.obj("update" -> result._1, "insert" -> result._2).toString
            case None =>
              Json.obj("error" -> 400).toString
          }
        } catch {
          case e: Exception =>
            logUtil.error(e.getMessage + ":\n" + e.getStackTrace.mkString("\n"))
            Json.obj("error" -> 500).toString
        }
      }
    )
  }

  def getFraction(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    // Both failures are answered in the returned string: 404 for an unreadable message and 204 for
    // an unknown code.
    message.validate[String](Fraction.codeRead).fold(
      error => {
        logUtil.info("Bad request : " + JsError.toJson(error).toString())
        Json.obj("error" -> 404).toString
      },
      fractionCode => {
        fractionDao.get(fractionCode) match {
          case Some(fraction) =>
            logUtil.info("Return fraction " + fraction.code)
            Json.toJson(fraction).toString
          case None =>
            logUtil.info("Fraction not found " + fractionCode)
            Json.obj("error" -> 204).toString
        }
      }
    )
  }

  def create(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    message.validate[FractionInput](FractionInput.readFraction) match {
      case JsSuccess(fractionInput, _) =>
        val fraction = FractionInput.toFraction(fractionInput)
        // The duplicate check uses the code of the converted Fraction. An existing code answers
        // 409 without calling create.
        fractionDao.get(fraction.code) match {
          case Some(_) =>
            logUtil.error("Fraction already exist for code : " + fraction.code)
            Json.obj("error" -> 409).toString

          case None =>
            // create returns a code and a count. The response is built only when that code equals
            // the requested one, through the backquoted stable-identifier pattern on `s`.
            val (s, result) = fractionDao.create(fractionInput)
            fraction.code match {
              case `s` =>
                logUtil.info("Create fraction " + fraction.code)
                Json.obj("update" -> 0, "insert" -> result, "delete" -> 0).toString
            }
        }
      // Unlike update and delete, an unreadable create message answers 404 rather than 400.
      case e: JsError =>
        logUtil.info("Bad request : " + JsError.toJson(e).toString())
        Json.obj("error" -> 404).toString
    }
  }

  def getCount(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    Json.toJson(fractionDao.getCount).toString
  }

  def update(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    message.validate[(String, FractionInput)](FractionInput.readUpdateFraction).fold(
      error => {
        logUtil.error("Can't get fraction :\n" + JsError.toJson(error).toString)
        Json.obj("error" -> 400).toString
      },
      validate => {
        val fractionIdUpdate = validate._1
        val fractionToUpdate = validate._2
        // Existence is checked on the id given in the message, and that fraction is updated.
        fractionDao.get(fractionIdUpdate) match {
          case Some(_) =>
            // copy(code = fractionIdUpdate) sets the body's code to the id from the message, so
            // the stored code is never taken from the body.
            val update: Int = fractionDao.update(FractionInput.toFraction(fractionToUpdate.copy(code = fractionIdUpdate)))
            Json.obj("update" -> update, "insert" -> 0).toString
          case None =>
            Json.obj("error" -> 404).toString
        }
      }
    )
  }

  def delete(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    message.validate[String](Fraction.codeRead).fold(
      error => {
        logUtil.error("Error validate Json to get fraction : \n" + JsError.toJson(error).toString)
        Json.obj("error" -> 400).toString
      },
      validate => {
        // No existence check is made first, so an unknown code reports whatever count the DAO
        // returns.
        val result: Int = fractionDao.delete(validate)
        Json.obj("update" -> 0, "insert" -> 0, "delete" -> result).toString
      }
    )
  }

  def getCountDelete(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    message.validate[String](Fraction.codeRead).fold(
      error => {
        logUtil.error("Error validate Json to get fraction : \n" + JsError.toJson(error).toString)
        Json.obj("error" -> 400).toString
      },
      validate => {
        // The count is returned under "value" instead of the update/insert/delete shape.
        val result: Int = fractionDao.getCountDelete(validate)
        Json.obj("value" -> result).toString
      }
    )
  }


  def purge(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    // No input is read, and the DAO's purge result is returned under "purge".
    Json.obj("purge" -> fractionDao.purge()).toString()
  }

  def replace(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    message.validate[(String, String)](Fraction.replaceCodeRead).fold(
      error => {
        logUtil.error("Error validate Json to replace fraction : \n" + JsError.toJson(error).toString)
        Json.obj("error" -> 400).toString
      },
      validate =>{
        val code: String = validate._1
        val newCode: String = validate._2
        // The first element of the parsed pair is passed as code and the second as newCode, and
        // the affected rows are reported as updates.
        val result: Int = fractionDao.replace(code, newCode)
        Json.obj("update" -> result, "insert" -> 0, "delete" -> 0).toString()
      }
    )
  }
}
