/*
 * Serves sector lookups and changes for JSON messages, returning each answer as a JSON string.
 * Every handler takes the message, headers, module and user, but only the message is read. Input
 * that fails validation is logged and answered with an error object of code 400 rather than an
 * exception. Valid input goes to the implicitly injected SectorDao, and writes report their counts
 * under update, insert and delete keys.
 */
package sector

import javax.inject.{Inject, Singleton}

import fr.aquasys.daeau.referentials.sector.domain.Sector
import fr.aquasys.daeau.referentials.sector.itf.SectorDao
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.CommonReadUtil
import play.api.libs.functional.syntax._
import play.api.libs.json._

@Singleton
class SectorController @Inject() ()(implicit sectorDao: SectorDao, logUtil: LogUtil) {

  def getAll(message : JsValue,
             headers: Map[String, Any],
             module: String,
             user: String) : String = {
    Json.toJson(sectorDao.getAll).toString
  }

  def getSector(message : JsValue,
                headers: Map[String, Any],
                module: String,
                user: String) : String = {
    message.validate(CommonReadUtil.idReads).fold(
      error => {
        logUtil.error(s"Can't get sector :\n${JsError.toJson(error).toString}")
        Json.obj("error" -> 400).toString
      },
      sectorId =>
        sectorDao.getSector(sectorId) match {
          case Some(sector) => Json.toJson(sector).toString
          case None =>
            logUtil.info(s"Sector not found $sectorId")
            Json.obj("error" -> 404).toString
        }
    )
  }

  /**
   * Expects an object such as {"id": 3, "sector": {...}}, with the inner sector decoded by
   * Sector.writer used as the Reads, and yields the tuple (id, sector).
   */
  val readUpdateSector = (
    (JsPath \ "id").read[Long] and
      (JsPath \ "sector").read[Sector](Sector.writer)
    ).tupled

  def update(message : JsValue,
             headers: Map[String, Any],
             module: String,
             user: String): String = {
    message.validate(readUpdateSector).fold(
      error => {
        logUtil.error(s"Can't get sector update input :\n${JsError.toJson(error).toString}")
        Json.obj("error" -> 400).toString
      },
      sectorToUpdate =>
        Json.obj(
          "update" -> sectorDao.updateSector(sectorToUpdate._2, sectorToUpdate._1),
          "insert" -> 0
        ).toString
    )
  }

  def create(message : JsValue,
             headers: Map[String, Any],
             module: String,
             user: String): String = {
    message.validate[Sector](Sector.writer).fold(
      error => {
        logUtil.info(s"Bad request : ${JsError.toJson(error).toString}")
        Json.obj("error" -> 400).toString
      }, sector => {
          // insert returns a pair: the inserted count first, then the new sector's id.
          val insert = sectorDao.insert(sector)
          Json.obj("update" -> 0, "insert" -> insert._1, "delete" -> 0, "id" -> insert._2).toString
        }
    )
  }

  def delete(message : JsValue,
             headers: Map[String, Any],
             module: String,
             user: String) : String =
    message.validate(CommonReadUtil.idReads).fold(
      error => {
        logUtil.error(s"Error validate Json to get unit : \n${JsError.toJson(error).toString}")
        Json.obj("error" -> 400).toString
      },
      id => Json.obj("update" -> 0, "insert" -> 0, "delete" -> sectorDao.delete(id)).toString
    )

  def getCount(message : JsValue,
               headers: Map[String, Any],
               module: String,
               user: String) : String = {
    Json.toJson(sectorDao.getCount).toString
  }
}
