/*
 * Handles culture-family requests, each taking a JSON message with headers, module and user and
 * always answering with a JSON string instead of throwing. Most handlers first validate the
 * message with a Reads; on failure they log the JSON errors and return {"error":400}. On success
 * they call CulturesFamilyDao, or CulturesDao when linking cultures to a family, and wrap its
 * result, turning a missing record into 404 and a failed insert into 500.
 */
package cultures

import javax.inject.{Inject, Singleton}

import fr.aquasys.daeau.referentials.cultures.itf.{CulturesDao, CulturesFamilyDao}
import fr.aquasys.daeau.referentials.cultures.model.CultureFamily
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.CommonReadUtil._
import play.api.libs.functional.syntax._
import play.api.libs.json.Reads._
import play.api.libs.json._

@Singleton
class CulturesFamilyController @Inject()(implicit culturesFamilyDao: CulturesFamilyDao, culturesDao: CulturesDao,
                                         logUtil : LogUtil){

  /**
   * Expects an object such as {"id": 3, "culturesIds": [1, 2], "user": "u"}, read as (3, Seq(1,
   * 2), "u"); a missing or mistyped field fails the whole read.
   */
  val idAndCulturesIdsAndUser: Reads[(Int, Seq[Int], String)] = ((__ \ "id").read[Int] and
    (__ \ "culturesIds").read[Seq[Int]] and (__ \ "user").read[String]).tupled

  def get(message: JsValue, headers : Map[String, Any], module: String, user : String): String = {
    // A payload that idReads rejects gives 400, while a valid id with no stored family gives 404,
    // so callers can tell the two cases apart.
    message.validate[Int](idReads).fold(
      error => {
        logUtil.error("Bad request : "+ JsError.toJson(error).toString())
        Json.obj("error"-> 400).toString()
      },
      result => {
        culturesFamilyDao.get(result) match {
          case Some(cultureFamily) =>
            Json.toJson(cultureFamily).toString()
          case _ =>
            logUtil.error("CultureFamily not found "+result)
            Json.obj("error"-> 404).toString()
        }
      }
    )
  }

  def create(message: JsValue, headers : Map[String, Any], module: String, user : String) : String = {
    message.validate[(String, CultureFamily)](CultureFamily.readUserAndCulture).fold(
      error => {
        logUtil.error("Bad request : "+ JsError.toJson(error).toString())
        Json.obj("error"-> 400).toString()
      },
      result => {
        val (login, cultureFamily) = result
        // The id is set to -1 and the author to the validated login, so only the name is taken
        // from the payload; the id the DAO returns is sent back.
        val newCultureFamily = CultureFamily(-1, cultureFamily.name, Some(login))
        culturesFamilyDao.insert(newCultureFamily) match {
          case Some(id) =>
            Json.obj("id"-> id).toString()
          case _ =>
            logUtil.error("Error to insert cultureFamily ")
            Json.obj("error"-> 500).toString()
        }
      }
    )

  }

  /**
   * getAll and getCount ignore the message and never produce an error object.
   */
  def getAll(message: JsValue, headers : Map[String, Any], module: String, user : String): String = {
    Json.toJson(culturesFamilyDao.getAll()).toString()
  }

  def getCount(message: JsValue, headers : Map[String, Any], module: String, user : String): String = {
    Json.toJson(culturesFamilyDao.getCount).toString()
  }

  def update(message: JsValue, headers : Map[String, Any], module: String, user : String) : String = {
    message.validate[(Int, String, CultureFamily)](CultureFamily.readUpdateCulture).fold(
      error => {
        logUtil.error("Can't get cultureFamily threshold :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      result => {
        val (cultureFamilyIdUpdate, login, cultureFamilyToUpdate) = result
        // Looking the family up first makes an unknown id return 404; the update keeps the stored
        // id and replaces only the name and author.
        culturesFamilyDao.get(cultureFamilyIdUpdate) match {
          case Some(cultureFound) =>
            val update = culturesFamilyDao.update(CultureFamily(cultureFound.id, cultureFamilyToUpdate.name, Some(login)))
            // "insert" is always 0 because this path never inserts.
            Json.obj("update" -> update, "insert" -> 0).toString()
          case _ =>
            logUtil.error("Can't found cultureFamily : " + cultureFamilyIdUpdate)
            Json.obj("error" -> 404).toString()
        }
      }
    )
  }

  def deleteMultiple(message: JsValue, headers : Map[String, Any], module: String, user : String) : String = {
    // The message must be a bare JSON array of ints, e.g. [4, 7].
    message.validate[Seq[Int]].fold(
      error => {
        logUtil.error("Can't get read seq of id :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      result => {
        val res = culturesFamilyDao.deleteMultiple(result)
        Json.obj("delete" -> res).toString()
      })
  }

  def updateFamilyCultures(message: JsValue, headers : Map[String, Any], module: String, user : String) : String = {
    message.validate[(Int, Seq[Int], String)](idAndCulturesIdsAndUser).fold(
      error => {
        logUtil.error("Can't read json :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      result => {
        // This user shadows the method's user parameter, so the DAO receives the user named in the
        // payload.
        val (id : Int, culturesIds : Seq[Int], user : String) = result
        Json.obj("update" -> culturesDao.updateCulturesFamily(id, culturesIds, user)).toString
      }
    )
  }

}
