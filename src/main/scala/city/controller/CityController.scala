/*
 * Handlers here each take a JSON message (plus headers, module and user) and return a string
 * reply, most of them JSON, for reading, counting, creating, updating, deleting, purging and
 * renaming cities through the injected city DAO. Failures are encoded in the reply body as an
 * "error" code or through ErrorUtil.jsonError rather than thrown to the caller. The cedex DAO
 * lists cedex entries and merges Sandre commune lists into the referential. Those lists come
 * either from the remote referential service (synchronise) or from a base64 XML upload, and both
 * paths then stamp the matching Sandre code record with version "2", the current time and the
 * user. CSV uploads skip that DAO and update or create cities row by row through the city DAO.
 */
package city.controller

import javax.inject.Inject

import city.dao.CityCedexDao
import city.model.{CityFile, CityFileInput, SandreCity}
import fr.aquasys.daeau.referentials.city.domain.CityInput
import fr.aquasys.daeau.referentials.city.itf.CityDao
import fr.aquasys.daeau.referentials.city.model.CityWithLinks._
import fr.aquasys.daeau.referentials.city.model.City
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.aquasys.utils.StringUtil
import org.apache.commons.codec.binary.Base64
import org.json.XML
import play.api.libs.json._
import play.api.libs.ws.WSClient
import referencial.ReferencialUtil
import sandre.dao.ReferentialSandreCodeDao
import sandre.model.ReferentialSandreCode

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.io._

class CityController @Inject()(implicit cityDao: CityDao,
                                        cityCedexDao: CityCedexDao,
                                        logUtil: LogUtil,
                                        referentialSandreCodeDao: ReferentialSandreCodeDao,
                                        ws: WSClient) {

  /**
   * Reads the optional "lightMode" flag; a missing or null key yields None, which getAll handles
   * like false.
   */
  val readgetAllCity: Reads[Option[Boolean]]           = (JsPath \ "lightMode")    .readNullable[Boolean]

  def get(message: JsValue, headers : Map[String, Any], module: String, user: String)                   : String = {
    // City.codeRead pulls the city code out of the message; a message that fails it is answered
    // with error 404, and an unknown code with error 204.
    message.validate[String](City.codeRead) match {
      case JsSuccess(cityCode, _) =>
        cityDao.get(cityCode) match {
          case Some(city) => {
            logUtil.info("Return city " + city.id)
            Json.toJson(city).toString()
          }
          case None       => {
            logUtil.info("City not found " + cityCode)
            Json.obj("error" -> 204).toString
          }
        }
      case e: JsError         => {
        logUtil.info("Bad request : " + JsError.toJson(e).toString())
        Json.obj("error" -> 404).toString
      }
    }
  }

  def getAll(message: JsValue, headers : Map[String, Any], module: String, user: String)                : String = {
    message.validate[(Option[Boolean])](readgetAllCity)
      .fold(error => ErrorUtil.jsonError("Bad input : " +
        error.toString(), 400, logUtil = logUtil),(lightMode) => {
      // contains(true) sends both None and Some(false) to the full JSON branch.
      if(lightMode.contains(true)) {
        val cities = cityDao.getAllLight
        "[" + cities.map(c => "["+ StringUtil.stringify(c.code) + ","+ StringUtil.stringify(c.name) +"]").mkString(",") + "]"
      } else {
        val cities = cityDao.getAll()
        Json.toJson(cities).toString()
      }
    })
  }

  def getCount(message: JsValue, headers : Map[String, Any], module: String, user: String)              : String = {
    Json.toJson(cityDao.getCount()).toString()
  }

  def update(message: JsValue, headers : Map[String, Any], module: String, user: String)                : String = {
    // readUpdateCity yields the city id and the new values; existence is checked by that id before
    // updating, and an unknown id answers error 404.
    message.validate[(String, CityInput)](CityInput.readUpdateCity).fold(
      error => {
        logUtil.error("Can't get city :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      {case(cityIdUpdate, cityToUpdate) => {
          cityDao.getWithId(cityIdUpdate)  match {
            case Some(city) => {
              val update = cityDao.update(CityInput.toCity(cityToUpdate))
              // Reports the DAO's update result, with insert fixed at 0.
              Json.obj("update" -> update, "insert" -> 0).toString
            }
            case None       => Json.obj("error" -> 404).toString
          }
        }
      }
    )
  }

  def create(message: JsValue, headers : Map[String, Any], module: String, user: String)                : String = {
    message.validate[CityInput](CityInput.readCity) match {
      case JsSuccess(cityInput, _) =>
        val city = CityInput.toCity(cityInput)
        // An existing city with the same id is rejected with error 409 before anything is written.
        cityDao.get(city.id) match {
          case Some(_) => {
            logUtil.error("City already exist for code : " + city.id)
            Json.obj("error" -> 409).toString
          }
          case None       => {
            cityDao.create(cityInput) match {
              // The success reply is only built when the code returned by the DAO equals the id
              // computed from the input.
              case (code, result) if city.id == code =>
                logUtil.info("Create city " + city.id)
                Json.obj("update" -> 0, "insert" -> result, "delete" -> 0, "id" -> city.id).toString
            }
          }
        }
      case e: JsError              => {
        logUtil.info("Bad request : " + JsError.toJson(e).toString())
        Json.obj("error" -> 404).toString
      }
    }
  }

  /**
    * Receive a json object in the message parameter and convert it to val.
    * The val is delete in the database with the dao
    *
    * @param message : the city to delete (id mandatory).
    */
  def delete(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[String](City.codeRead).fold(
      error => {
        logUtil.error(s"Error validate Json to get city : \n${JsError.toJson(error).toString()}")
        Json.obj("error" -> 400).toString()
      },
      validate => {
        // The DAO result is passed through as the "delete" count.
        val result = cityDao.delete(validate)
        Json.obj("update" -> 0, "insert" -> 0, "delete" -> result).toString()
      }
    )
  }

  def getCedex(message: JsValue, headers : Map[String, Any], module: String, user: String)              : String = {
    Json.toJson(cityCedexDao.getAll()).toString()
  }

  /**
    * Get the delete count of the given city
    *
    * @return the count as "value"
    */
  def getCountDelete(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[String](City.codeRead).fold(
      error => {
        logUtil.error(s"Error validate Json to get city : \n${JsError.toJson(error).toString()}")
        Json.obj("error" -> 400).toString()
      },
      validate => {
        val result = cityDao.getCountDelete(validate)
        Json.obj("value" -> result).toString()
      }
    )
  }

  /**
    * Delete all city in database
    *
    * @return the number of city deleted
    */
  def purge(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // Takes no input from the message.
    Json.obj("purge" -> cityDao.purge()).toString()
  }

  /**
    * Replace the code of one city by another
    *
    * @param message : the two code of city
    * @return the number of element updated
    */
  def replace(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // replaceIdsRead yields the current code and the code that replaces it, in that order.
    message.validate[(String, String)](City.replaceIdsRead).fold(
      error => {
        logUtil.error(s"Error validate Json to replace city : \n${JsError.toJson(error).toString()}")
        Json.obj("error" -> 400).toString()
      },
      { case (code, newCode) =>
          val result = cityDao.replace(code, newCode)
          Json.obj("update" -> result, "insert" -> 0, "delete" -> 0).toString()
      }
    )
  }

  /**
    * Get all City Histo
    */
  def getCitiesHisto(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    Json.toJson(cityDao.getAllCityHisto()).toString()
  }

  def synchronise(message: JsValue, headers : Map[String, Any], module: String, user: String)           : String = {
    message.validate(ReferentialSandreCode.fieldUserReads).fold(
      error => ErrorUtil.jsonError("Can't get user for update city referential", 400, logUtil = logUtil),
      { case (field, user, insertandupdate) =>
        try {
          // Blocks the calling thread for up to five minutes, both as the request timeout and as
          // the Await limit, while fetching the commune list.
          val res = Await.result(ws.url(s"${ReferencialUtil.url}/data/referential/communes").withRequestTimeout(5 minutes).get(), 5 minutes)
          // An invalid payload is logged and rethrown, so the catch below turns it into a 500
          // reply.
          val cities = res.json.validate(SandreCity.read).fold(error => {
            logUtil.error("Errors: " + JsError.toJson(error).toString())
            throw JsResultException(error)
          }, cities => cities)
          // insertandupdate defaults to false when absent; the pair returned is read as (updated,
          // inserted) in the reply.
          val result = cityCedexDao.synchro(cities, insertandupdate.getOrElse(false))
          // Looked up only after synchro has already run, so a missing referential record answers
          // error 400 even though the cities were written.
          referentialSandreCodeDao.get(field) match {
            case Some(ref) =>
              referentialSandreCodeDao.update(ref.copy(version = Some("2"), updateDate = Some(new org.joda.time.DateTime()), updateUser = Some(user)))
              Json.obj("update" -> result._1, "insert" -> result._2).toString
            case None => Json.obj("error" -> 400).toString
          }
        } catch {
          case ex: Exception => ErrorUtil.jsonError(ex.getMessage, 500, logUtil = logUtil)
        }
      })
  }

  /**
   * Turns a decimal comma into a point so Scala's number parsing accepts it, e.g. "12,5" becomes
   * "12.5".
   */
  def formatStringForNumber(str: String) : String = {
    str.replace(",",".")
  }

  def uploadCSV(message: JsValue, headers : Map[String, Any], module: String, user: String)             : String = {
    message.validate[CityFile].fold(
      error =>
        ErrorUtil.jsonError("Can't validate import csv object", 400, logUtil = logUtil),
      cityFile => {
        // Skips past the "base64," marker of a data URL, e.g. "data:text/csv;base64,QUJD" leaves
        // "QUJD"; without the marker indexOf gives -1, so the first six characters are dropped.
        val index: Int = cityFile.fileContent.indexOf("base64,")+7
        val bufferedSource : Source = Source.fromBytes(Base64.decodeBase64(cityFile.fileContent.drop(index)), "UTF-8")

        var nbCitiesInsert : Int           = 0
        var nbCitiesUpdate : Int           = 0

        // the first line holds the column headers
        for (line <- bufferedSource.getLines.drop(1)) {
          // The positive limit keeps trailing empty fields, so a row ending in ";;" still splits
          // into every column; a row with fewer than 11 fields fails when a missing column is
          // accessed and is skipped by the catch.
          val csvLine: Array[String] = line.split(";", 10000)
          try{
            // Empty numeric columns become None, while the text columns are always wrapped in
            // Some, even when empty.
            val city : CityFileInput = CityFileInput(csvLine(0), csvLine(1), Some(csvLine(2)),
              if(!csvLine(3).isEmpty) Some(formatStringForNumber(csvLine(3)).toInt) else None, Some(csvLine(4)),
              Some(csvLine(5)), if(!csvLine(6).isEmpty) Some(formatStringForNumber(csvLine(6)).toDouble) else None,
              if(!csvLine(7).isEmpty) Some(formatStringForNumber(csvLine(7)).toInt) else None,
              if(!csvLine(8).isEmpty) Some(formatStringForNumber(csvLine(8)).toFloat) else None,
              if(!csvLine(9).isEmpty) Some(formatStringForNumber(csvLine(9)).toFloat) else None,
              if(!csvLine(10).isEmpty) Some(formatStringForNumber(csvLine(10)).toInt) else None)

            // A known code is updated and counted; an unknown code is created only when
            // insertOrUpdate is set, and otherwise the row is ignored without being counted.
            cityDao.get(csvLine(0)) match {
            case Some(_) =>
              cityDao.update(CityFileInput.toCity(city))
              nbCitiesUpdate = nbCitiesUpdate+1
            case _ =>
              if(cityFile.insertOrUpdate) {
                cityDao.create(CityInput.toCityInput(CityFileInput.toCity(city)))
                nbCitiesInsert = nbCitiesInsert+1
              }
            }
          } catch{
            // A failing row, whether badly shaped, holding a bad number or failing in the DAO, is
            // logged with its stack trace, and the loop goes on with the next row.
            case ex: Exception =>
              logUtil.error(s"${ex.getMessage}:\n${ex.getStackTrace.mkString("\n")}")
          }
        }
        bufferedSource.close()
        Json.obj(
          "insertCities" -> nbCitiesInsert,
          "updateCities" -> nbCitiesUpdate
        ).toString()
      })
  }

  def uploadXML(message: JsValue, headers : Map[String, Any], module: String, user: String)             : String = {
    message.validate[CityFile].fold(
      error =>
        ErrorUtil.jsonError("Can't validate import xml object", 400, logUtil = logUtil),
      cityFile => {
        val index: Int      = cityFile.fileContent.indexOf("base64,")+7
        val bufferedSource  = Source.fromBytes(Base64.decodeBase64(cityFile.fileContent.drop(index)), "UTF-8")
        try {
          var textXml = ""
          // Lines are joined without separators before conversion to JSON.
          for (line <- bufferedSource.getLines)
            textXml += line

          // Removing the attribute lets org.json convert those elements to plain text values
          // instead of objects with an attribute key and a "content" key.
          val jsObject = XML.toJSONObject(textXml.replace(" schemeAgencyID=\"SANDRE\">", ">")).toString()

          val samples = Json.parse(jsObject)
          val RESULT_REFERENCIAL_UPPERCASE = "REFERENTIELS"
          val RESULT_REFERENCIAL = "Referentiel"
          val RESULT_CITY = "Commune"

          // Expects REFERENTIELS/Referentiel/Commune; when that path is missing, an empty list is
          // synchronised, and a list that fails to validate throws from get and ends in the 500
          // reply.
          val tabCities : Seq[SandreCity] =  (samples \ RESULT_REFERENCIAL_UPPERCASE \ RESULT_REFERENCIAL \ RESULT_CITY).toOption match {
            case Some(call) => val result = call.validate[Seq[SandreCity]](SandreCity.read)
              if(result != null)
                result.get
              else
                Seq()
            case None => Seq()
          }

          // The pair is (updated, inserted), as mapped into the reply below.
          val nbCities : (Int, Int)= cityCedexDao.synchro(tabCities, cityFile.insertOrUpdate)

          // The record key is fixed to "COMMUNES" and the user comes from the upload; when no
          // record exists, nothing is stamped and the reply is unchanged.
          referentialSandreCodeDao.get("COMMUNES") match {
            case Some(ref) =>
              val copyRef = ref.copy(version = Some("2"), updateDate = Some(new org.joda.time.DateTime()), updateUser = cityFile.user)
              referentialSandreCodeDao.update(copyRef)
            case None =>
          }

          bufferedSource.close()
          Json.obj(
            "insertCities" -> nbCities._2,
            "updateCities" -> nbCities._1
          ).toString()
        } catch {
          case ex: Exception =>
            ErrorUtil.jsonError(s"${ex.getMessage}:\n${ex.getStackTrace.mkString("\n")}", 500, logUtil = logUtil)
        }
      })
  }
}
