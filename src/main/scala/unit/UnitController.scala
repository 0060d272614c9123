package unit

import javax.inject.{Inject, Singleton}

import fr.aquasys.daeau.referentials.unit.itf.UnitDao
import unit.model.{Unit, UnitInput, UnitSandre}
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
  * Controller of units referential
  *
  * @param unitDao                   lier between controller and database
  * @param logUtil                   Write log in the terminal
  * @param referentialSandreCodeDao  DAO for update referential sandre code
  * @param ws                        service for get request on another API
  */
@Singleton
class UnitController @Inject()(implicit unitDao: UnitDao,
                               logUtil: LogUtil,
                               referentialSandreCodeDao: ReferentialSandreCodeDao,
                               ws: WSClient) {

  //reads for units
  val uniteReads: Reads[Option[Seq[String]]] = (JsPath \ "units").readNullable[Seq[String]]

  /**
    * Synchronise units with sandre api
    *
    * @param message json with user
    * @return Json with number of added and updated units
    */
  def synchronise(message: JsValue, headers : Map[String, Any], module : String, user : String): String = {
    message.validate[(String, String, Option[Boolean])](ReferentialSandreCode.fieldUserReads).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't get user for update unit referential", 400),
      {
        case (field, user, insertandupdate) =>
          val url: String = s"${ReferencialUtil.url}/data/referential/unites"
          try {
            //get request with url of api sandre
            val res =
              // Blocks the calling thread for up to five minutes. The request timeout and the
              // await limit are equal, so either one can end the call, and the resulting exception
              // is caught below and answered with error 500.
              Await.result(
                ws.url(url).withHeaders("Authorization" -> "<authorization-token>")
                  .withRequestTimeout(5 minutes).get(),
                5 minutes)
            val samples: JsValue = res.json
            // If the body does not parse as a sequence of UnitSandre, the errors are logged and
            // thrown, so the catch below answers error 500 before synchro runs.
            val tabUnit: Seq[UnitSandre] = samples.validate[Seq[UnitSandre]].fold(
              error => {
                logUtil.error("Errors: " + JsError.toJson(error).toString())
                throw JsResultException(error)
              },
              validate => validate
            )
            // A missing insertandupdate flag counts as false. The first count is reported as
            // "update" and the second as "insert".
            val result: (Int, Int) = unitDao.synchro(tabUnit, insertandupdate.getOrElse(false))
            //Timestamp now for update label in sandre referential table
            referentialSandreCodeDao.get(field) match {
              // The referential row for field is stamped only when it exists. Otherwise the answer
              // is error 400, even though synchro has already run.
              case Some(ref) =>
                //copy with new sandre version, update date and user
                val copyRef = ref.copy(version = Some("3.1"), updateUser = Some(user), updateDate = Some(new DateTime()))
                referentialSandreCodeDao.update(copyRef)
                Json.obj("update" -> result._1,
                  "insert" -> result._2).toString()
              case None =>
                Json.obj("error" -> 400).toString()
            }
          } catch {
            // Any Exception from the request, from res.json on a non-JSON body, from synchro or
            // from the referential update ends here as error 500.
            case e: Exception =>
              logUtil.error(e.getMessage + ":\n" + e.getStackTrace.mkString("\n"))
              Json.obj("error" -> 500).toString()
          }
      })
  }

  /**
    * get a sequences of units by their id or all units and return in json
    *
    * @param message json with array of unitId
    * @return array of unit in json
    */
  def getUnits(message: JsValue, headers : Map[String, Any], module : String, user : String): String = {
    message.validate[Option[Seq[String]]](uniteReads).fold(
      error => {
        //error message
        logUtil.error("Can't get units :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      units => {
        units match {
          // Ids with no matching unit are dropped by flatMap, so the array can be shorter than the
          // request. An empty list gives [].
          case Some(unitsId) =>
            Json.toJson(unitsId.flatMap(unitId =>
              unitDao.getUnit(unitId))).toString
          // A message without a "units" key returns every unit.
          case None =>
            Json.toJson(unitDao.getAll).toString
        }
      })
  }

  /**
    * Get a units
    *
    * @param message json with id of a unit
    * @return Json of a unit
    */
  def getUnit(message: JsValue, headers : Map[String, Any], module : String, user : String): String = {
    message.validate[String](Unit.codeRead).fold(
      error => {
        logUtil.error("Can't get units :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      unitCode => {
        unitDao.getUnit(unitCode) match {
          case Some(unit) =>
            logUtil.info("Return method " + unit.code)
            Json.toJson(unit).toString()
          case None =>
            logUtil.info("Method not found " + unitCode)
            // A missing unit is answered with 204 in the body, while update answers 404.
            Json.obj("error" -> 204).toString()
        }
      })
  }

  /**
    * Get a size of units
    *
    * @param message json message
    * @return number of all units
    */
  def getCount(message: JsValue, headers : Map[String, Any], module : String, user : String): String = {
    Json.toJson(unitDao.getCount).toString()
  }

  /**
    * Update an unit
    *
    * @param message json with unit
    * @return number of updates done
    */
  def update(message: JsValue, headers : Map[String, Any], module : String, user : String): String = {
    message.validate[(String, UnitInput)](UnitInput.readUpdateUnit).fold(
      error => {
        logUtil.error("Can't get unit :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      {
        case (unitIdUpdate, uni) =>
          // Existence is checked with unitIdUpdate, and that unit is updated from uni.
          unitDao.getUnit(unitIdUpdate) match {
            case Some(_) =>
              val update = unitDao.update(UnitInput.toUnit(uni.copy(code = unitIdUpdate)))
              Json.obj("update" -> update, "insert" -> 0).toString()
            case None =>
              Json.obj("error" -> 404).toString()
          }
      }
    )
  }

  /**
    * Create an unit
    *
    * @param message json with unit
    * @return number of updates, inserts and deletes done
    */
  def create(message: JsValue, headers : Map[String, Any], module : String, user : String): String = {
    message.validate[UnitInput](UnitInput.readUnit) match {
      case JsSuccess(unitInput, _) =>
        val unit = UnitInput.toUnit(unitInput)
        // A duplicate code is answered with 409 before create is called.
        unitDao.getUnit(unit.code) match {
          case Some(_) =>
            logUtil.error("Unit already exist for code : " + unit.code)
            Json.obj("error" -> 409).toString()
          case None =>
            unitDao.create(unitInput) match {
              case (s, result) if unit.code == s =>
                logUtil.info("Create unit " + unit.code)
                Json.obj("update" -> 0, "insert" -> result, "delete" ->0).toString()
            }
        }
      // An invalid body is answered with 404 here, while the other methods use 400.
      case e: JsError =>
        logUtil.info("Bad request : " + JsError.toJson(e).toString())
        Json.obj("error" -> 404).toString()
    }
  }

  /**
    * Delete an unit
    *
    * @param message json with unit code
    * @return number of updates, created and deleted
    */
  def delete(message: JsValue, headers : Map[String, Any], module : String, user : String): String = {
    message.validate[String](Unit.codeRead).fold(
      error => {
        logUtil.error("Error validate Json to get unit : \n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      unit => {
        val result = unitDao.delete(unit)
        Json.obj("update" -> 0, "insert" -> 0, "delete" -> result).toString()
      })
  }

  /**
    * get size of unit before delete it
    *
    * @param message json
    * @return size of data
    */
  def getCountDelete(message: JsValue, headers : Map[String, Any], module : String, user : String): String = {
    message.validate[String](Unit.codeRead).fold(
      error => {
        logUtil.error("Error validate Json to get unit : \n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      unit => {
        val result = unitDao.getCountDelete(unit)
        Json.obj("value" -> result).toString()
      })
  }

  /**
    * delete all units
    *
    * @param message json
    * @return message number of delete
    */
  def purge(message: JsValue, headers : Map[String, Any], module : String, user : String): String = {
    // Ignores the message and removes all units.
    Json.obj("purge" -> unitDao.purge()).toString
  }

  /**
   * Replace a unit by another in all table
   *
   * @param message message with two unit code
   * @return message in json
   */
  def replace(message: JsValue, headers : Map[String, Any], module : String, user : String): String = {
    message.validate[(String, String)](Unit.replaceCodeRead).fold(
      error => {
        logUtil.error("Error validate Json to replace unit : \n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      {
        case (unit : String, newUnit: String) =>
          // The DAO result is reported as the "update" count.
          val result = unitDao.replace(unit, newUnit)

          Json.obj("update" -> result, "insert" -> 0, "delete" -> 0).toString()
      })
  }
}
