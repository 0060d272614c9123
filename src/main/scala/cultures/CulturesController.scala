/*
 * Serves culture referential requests: each public method takes a JSON message plus headers,
 * module and user, validates the message with a reader, calls the injected culture, user-culture
 * and territory DAOs, and returns the answer as a JSON string. Unreadable input is logged and
 * answered with {"error": 400}, a missing culture with 404 and a failed insert with 500. Creation
 * links the new culture to the login read from the message, and purge removes the user links of
 * purged cultures, so both keep the two culture tables in step.
 */
package cultures

import javax.inject.{Inject, Singleton}

import fr.aquasys.daeau.referentials.cultures.itf.{CulturesDao, UtilisateursCulturesDao}
import fr.aquasys.daeau.referentials.cultures.model.Culture._
import fr.aquasys.daeau.referentials.cultures.model.CultureWithLinks.accessibilitesWrites
import fr.aquasys.daeau.referentials.cultures.model.input.CultureInput
import fr.aquasys.daeau.referentials.cultures.model.input.CultureInput._
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.CommonReadUtil._
import play.api.libs.json.Json._
import play.api.libs.json._
import rpc.dao.TerritoryDao

/**
 * The controller keeps no mutable state of its own, so all state lives behind the injected DAOs
 * and one shared instance serves every call.
 */
@Singleton
class CulturesController @Inject() ()(
    implicit culturesDao: CulturesDao,
    utilisateursCulturesDao: UtilisateursCulturesDao,
    territoryDao: TerritoryDao,
    logUtil: LogUtil
) {

  def get(
      message: JsValue,
      headers: Map[String, Any],
      module: String,
      user: String
  ): String = {
    // The message must read as a single id through idReads; a found culture is written with the
    // implicit writes imported from Culture, otherwise the id is logged and 404 returned.
    message
      .validate[Int](idReads)
      .fold(
        error => {
          logUtil.error("Bad request : " + JsError.toJson(error).toString())
          toJson(Map("error" -> 400)).toString()
        },
        result =>
          culturesDao.get(result) match {
            case Some(culture) => Json.toJson(culture).toString()
            case _ => {
              logUtil.error("Culture not found " + result)
              toJson(Map("error" -> 404)).toString()
            }
          }
      )
  }

  def create(
      message: JsValue,
      headers: Map[String, Any],
      module: String,
      user: String
  ): String =
    message
      .validate[(String, CultureInput)](readUserAndCulture)
      .fold(
        error => {
          logUtil.error("Bad request : " + JsError.toJson(error).toString())
          toJson(Map("error" -> 400)).toString()
        },
        result => {
          val login = result._1
          val culture = result._2

          // The user link is written only when insert yields an id, narrowed with toInt; for
          // example Some(12) stores the link (login, 12) and answers {"id":12}.
          culturesDao.insert(culture) match {
            case Some(id) => {
              utilisateursCulturesDao.insert(login, id.toInt)
              toJson(Map("id" -> id)).toString()
            }
            case None => {
              logUtil.error("Error to insert culture ")
              toJson(Map("error" -> 500)).toString()
            }
          }
        }
      )

  def getAll(
      message: JsValue,
      headers: Map[String, Any],
      module: String,
      user: String
  ): String =
    // idsRead gives an Option, so a list of ids such as [3,5] returns just those cultures, while
    // no list returns every culture.
    message
      .validate[Option[Seq[Int]]](idsRead)
      .fold(
        error => {
          logUtil.error(
            "Bad request :\n" + JsError.toJson(error).toString()
          )
          toJson(Map("error" -> 400)).toString()
        },
        _ match {
          case Some(allId) =>
            Json.toJson(culturesDao.getMultiple(allId)).toString()
          case None => Json.toJson(culturesDao.getAll()).toString()
        }
      )

  /**
   * The message is read as a pair of territory id and login through idAndUserRead.
   */
  def getByTerritory(message: JsValue, headers: Map[String, Any], module: String, user: String): String = message.validate[(Int, String)](idAndUserRead).fold(
    error => {
      logUtil.error("Bad request : " + JsError.toJson(error).toString())
      toJson(Map("error" -> 400)).toString()
    },
    result => {
      val territoryId = result._1
      val login = result._2

      // Referential cultures are fetched before branching; both non-referential branches put them
      // ahead of the territory or user cultures.
      val culturesReferencials = culturesDao.getReferencials
      // -1 means no territory: only the cultures linked to the user are added
      if(territoryId == -1) {
        val culturesIdUsersTerritory = utilisateursCulturesDao.getByLogin(login)
        val culturesUsersTerritory = culturesDao.getMultiple(culturesIdUsersTerritory)

        // distinct relies on CultureWithLinks equality, so a referential culture that is also
        // linked to the user appears once.
        val unionCultures: Seq[fr.aquasys.daeau.referentials.cultures.model.CultureWithLinks] = (culturesReferencials ++ culturesUsersTerritory).distinct

        Json.toJson(unionCultures).toString()
      } else {
        // A referential territory answers with every culture instead of a filtered set.
        if (territoryDao.isReferencial(territoryId)) {
          Json.toJson(culturesDao.getAll()).toString()
        } else {
          val logins = territoryDao.getUsersByTerritory(territoryId)
          val culturesIdUsersTerritory = utilisateursCulturesDao.getByMultipleLogin(logins)
          val culturesIdUsedInTerritory = culturesDao.getByTerritoryId(territoryId)
          // Ids used in the territory and ids linked to any of its users are merged before one
          // fetch; used [1,2] and linked [2,4] give [1,2,4].
          val unionId = (culturesIdUsedInTerritory ++ culturesIdUsersTerritory).distinct

          val culturesUsersTerritory = culturesDao.getMultiple(unionId)

          val unionCultures = (culturesReferencials ++ culturesUsersTerritory).distinct

          Json.toJson(unionCultures).toString()
        }
      }
    }
  )

  /**
   * The message is not read; the DAO count is returned as JSON.
   */
  def getCount(
    message: JsValue,
    headers: Map[String, Any],
    module: String,
    user: String
  ): String = toJson(culturesDao.getCount).toString()

  def update(
      message: JsValue,
      headers: Map[String, Any],
      module: String,
      user: String
  ): String = message
    .validate[(Int, CultureInput)](readUpdateCulture)
    .fold(
      error => {
        logUtil.error(
          "Can't get culture threshold :\n" + JsError.toJson(error).toString()
        )
        toJson(Map("error" -> 400)).toString()
      },
      result => {
        val cultureIdUpdate: Int = result._1
        val cultureToUpdate: CultureInput = result._2
        // Existence is checked first so an unknown id gives 404 rather than an update; the answer
        // carries the DAO update result under "update" and a constant 0 under "insert".
        culturesDao.get(cultureIdUpdate) match {
          case Some(culture) =>
            val update =
              toJson(culturesDao.update(toCulture(cultureIdUpdate, cultureToUpdate)))
            toJson(
              Map(
                "update" -> update,
                "insert" -> toJson(0)
              )
            ).toString()
          case None => {
            logUtil.error("Can't found culture : " + cultureIdUpdate)
            toJson(Map("error" -> 404)).toString()
          }
        }
      }
    )


  def deleteMultiple(
      message: JsValue,
      headers: Map[String, Any],
      module: String,
      user: String
  ): String =
    // Default reads are used, so the message must be a plain JSON array of integers; the DAO
    // result is wrapped under "delete".
    message
      .validate[Seq[Int]]
      .fold(
        error => {
          logUtil.error(
            "Can't get read seq of id :\n" + JsError.toJson(error).toString()
          )
          toJson(Map("error" -> 400)).toString()
        },
        result => {
          val res = toJson(culturesDao.deleteMultiple(result))
          toJson(Map("delete" -> res)).toString()
        }
      )

  def purge(
    message: JsValue,
    headers: Map[String, Any],
    module: String,
    user: String
  ): String = {
    // The sequence returned by purge is handed to the user-culture DAO so links to purged cultures
    // go too, and its length is reported as the delete count.
    val seq = culturesDao.purge()
    utilisateursCulturesDao.deleteMultipleCultures(seq)
    toJson(Map("delete" -> seq.length)).toString()
  }
}
