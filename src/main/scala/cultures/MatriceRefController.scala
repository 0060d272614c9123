/*
 * Serves matrix reference requests. Each handler ignores its headers, module and user arguments,
 * calls the injected DAO and returns the result as a JSON string. Input that fails to parse is
 * logged and answered with {"error":400} instead of being thrown.
 */
package cultures

import javax.inject.{Inject, Singleton}

import fr.aquasys.daeau.territory.matrix.itf.MatriceRefDao
import fr.aquasys.daeau.territory.matrix.model.MatriceRefData
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.StringUtil
import play.api.libs.json._

@Singleton
class MatriceRefController @Inject()(implicit matriceRefDao: MatriceRefDao,
                                     logUtil: LogUtil) {
  def getCount(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Json.toJson(matriceRefDao.getCount).toString()

  /**
   * The array text is built by hand: each record's light form is stringified and the results are
   * joined with commas, so an empty table gives "[]".
   */
  def getAll(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    "[" + matriceRefDao.getAll.map(m => StringUtil.stringify(m.toLight)).mkString(",") + "]"

  /**
   * The record must sit under a "matriceRef" key, as in {"matriceRef": {...}}; a bare record
   * object fails validation.
   */
  val matriceRefDataRead: Reads[MatriceRefData] = (JsPath \ "matriceRef").read[MatriceRefData]
  def insertOrUpdate(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(matriceRefDataRead).fold(
      error => {
        logUtil.error(s"Can't parse MatriceRefData :\n${JsError.toJson(error).toString()}")
        // On a parse failure the DAO is never called, and the 400 goes back in the response body.
        Json.obj("error" -> 400).toString()
      },
      matriceRefData => Json.obj("insert" -> matriceRefDao.insertOrUpdate(matriceRefData)).toString
    )
  }
  /**
   * Unlike insertOrUpdate, deletion expects a top-level JSON array of records with no wrapper key.
   */
  val matriceRefDataSeqRead: Reads[Seq[MatriceRefData]] = Reads.seq[MatriceRefData]
  def deleteMultiple(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(matriceRefDataSeqRead).fold(
      error => {
        logUtil.error(s"Can't parse matriceRef :\n${JsError.toJson(error).toString()}")
        Json.obj("error" -> 400).toString()
      },
      matriceRefData => Json.obj("delete" -> matriceRefDao.deleteMultiple(matriceRefData)).toString
    )
  }
}
