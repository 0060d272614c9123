/*
 * Declares the read, create, update and delete operations on contributor groups, with Guice
 * binding the Anorm implementation by default; most operations also have a WC variant that runs on
 * a caller-supplied implicit Connection.
 */
package contributor.dao

import java.sql.Connection

import com.google.inject.ImplementedBy
import contributor.dao.itf.AnormContributorGroupDao
import contributor.model.ContributorGroup

/**
  * ContributorGroup Data Access Object trait
  */
@ImplementedBy(classOf[AnormContributorGroupDao])
trait ContributorGroupDao {
  def get(code: Int): Option[ContributorGroup]

  def getWC(code: Int)(implicit c: Connection): Option[ContributorGroup]

  /**
    * Select all contributorGroups
    */
  def getTable(): Seq[ContributorGroup]

  /**
   * The controller reads the returned pair as (new group code, insert result).
   */
  def create(contributorGroup: ContributorGroup, user: String): (Int, Int)

  def createWC(contributorGroup: ContributorGroup, user: String)(implicit c: Connection): (Int, Int)

  /**
   * The controller calls this only after confirming that groupCode names an existing group.
   */
  def setContributorGroup(contributorGroup: ContributorGroup, user: String): Int

  def setContributorGroupWC(contributorGroup: ContributorGroup, user: String)(implicit c: Connection): Int

  def delete(code: Int): Int

  def deleteWC(code: Int)(implicit c: Connection): Int
}
