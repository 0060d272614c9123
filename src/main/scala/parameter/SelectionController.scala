/*
 * Serves selection requests by listing every selection from the injected SelectionDao or by
 * validating a payload and creating one, and each handler answers with a JSON string.
 */
package parameter

import fr.aquasys.daeau.referentials.parameter.itf.SelectionDao
import fr.aquasys.daeau.referentials.parameter.model.SelectionInputWithParam
import fr.aquasys.rabbitmq.util.LogUtil
import javax.inject.Inject

import play.api.libs.json._

class SelectionController @Inject()(implicit logUtil : LogUtil,
                                    selectionDao: SelectionDao) {

  /**
    * Get all selection
    *
    * @return all selection
    */
  def getAll(message: JsValue, headers: Map[String, Any], module : String, user: String): String = {
    Json.toJson(selectionDao.getAll()).toString()
  }

  /**
    * Create a selection
    *
    * @param message json of SelectionInputWithParam
    * @return id of new selection
    */
  def create(message: JsValue, headers: Map[String, Any], module : String, user: String): String = {
    // Validation relies on the implicit Reads for SelectionInputWithParam in scope. A failure is
    // logged at info level, unlike the parameter group controller, and answered with an error of
    // 400.
    val sel = message.validate[SelectionInputWithParam]
    sel.fold(
      error => {
        logUtil.info(s"Cant parse json to create selection : ${JsError.toJson(error).toString}")
        Json.obj("error" -> 400).toString()
      },
      selection => {
        val idOption = selectionDao.create(selection)
        Json.obj("insert" -> idOption).toString()
      }
    )
  }
}
