package contributor.controller

import javax.inject._

import contributor.dao.ContributorGroupDao
import contributor.model.ContributorGroup
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.functional.syntax._
import play.api.libs.json._
import _root_.util.ErrorUtil

/**
  * ContributorGroup controller class
  */
@Singleton
class ContributorGroupController @Inject()(implicit contributorGroupDao: ContributorGroupDao,
                                           logUtil: LogUtil) {
  /**
   * Both get and delete read only an integer "code" field; a missing or non-integer value gives a
   * 400 error reply.
   */
  val codeRead: Reads[Int] = (__ \ "code").read[Int]
  /**
   * The body must hold both "contributorGroup" and "user". This user, not the method's user
   * parameter, is what create and set pass to the DAO.
   */
  val contributorGroupParamsUserReads: Reads[(ContributorGroup, String)] = ((__ \ "contributorGroup").read[ContributorGroup] and
    (__ \ "user").read[String]).tupled

  /**
    * get a contributor group
    *
    * @param message message which contains post parameter
    * @return contributor group in data, or an error 404 if it doesn't exist
    */
  def get(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[Int](codeRead).fold(
      error => {
        ErrorUtil.getJsonError(logUtil, "Error to parse code: \n" + error.toString(), 400)
      },
      read => {
        val contributorGroupOption: Option[ContributorGroup] = contributorGroupDao.get(read)
        contributorGroupOption match {
          case Some(contributorGroup) => Json.toJson(contributorGroup).toString()
          // Not found is a plain JSON reply with error 404, built without ErrorUtil.
          case None => Json.obj("error" -> 404).toString
        }
      })
  }

  /**
    * Select all contributorGroups
    */
  def getTable(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    Json.toJson(contributorGroupDao.getTable()).toString()
  }

  /**
    * Save new contributorGroup
    *
    * @param message message which contains post parameters
    * @return insert result and code of the new contributor group
    */
  def create(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(ContributorGroup, String)](contributorGroupParamsUserReads).fold(
      error => {
        ErrorUtil.getJsonError(logUtil, "Error to parse contributorGroup input: \n" + error.toString(), 400)
      },
      validate => {
        val (contributorGroup, user) = validate
        val (id, result) = contributorGroupDao.create(contributorGroup, user)
        // The DAO tuple is (new code, insert result), so (12, 1) becomes {"insert":1,"code":12}.
        Json.obj("insert" -> result, "code" -> id).toString()
      })
  }

  /**
    * Update a contributorGroup
    *
    * @param message message which contains post parameters
    * @return update result, or an error 404 if the contributor group doesn't exist
    */
  def set(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(ContributorGroup, String)](contributorGroupParamsUserReads).fold(
      error => {
        ErrorUtil.getJsonError(logUtil, "Can't get contributorGroup to update: \n" + error.toString(), 400)
      },
      validate => {
        val (groupToUpdate, user) = validate
        // The body must carry groupCode; without it the answer is error 400.
        val contributorGroup: Option[ContributorGroup] = groupToUpdate.groupCode.flatMap(contributorGroupDao.get)
        contributorGroup match {
          case None if groupToUpdate.groupCode.isEmpty =>
            ErrorUtil.getJsonError(logUtil, "Can't update a contributorGroup without groupCode", 400)
          case Some(group) =>
            // Existence is checked first so that a missing group answers 404 without calling the
            // update.
            val result = contributorGroupDao.setContributorGroup(groupToUpdate, user)
            Json.obj("update" -> result, "insert" -> 0).toString()
          case None =>
            Json.obj("error" -> 404).toString
        }
      })
  }

  /**
    * delete a contributorGroup
    *
    * @param message message which contains post parameters
    * @return delete result
    */
  def delete(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[Int](codeRead).fold(
      error => {
        ErrorUtil.getJsonError(logUtil, "Error validate Json to get contributorGroup: \n" + error.toString(), 400)
      },
      validate => {
        val result = contributorGroupDao.delete(validate)
        // There is no existence check here; the DAO result is sent under "delete", with zero
        // update and insert counts.
        Json.obj("update" -> 0, "insert" -> 0, "delete" -> result).toString()
      })
  }
}
