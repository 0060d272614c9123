/*
 * Declares reading contributor types for a given field argument, with Guice binding the Anorm
 * implementation by default.
 */
package contributor.dao

import com.google.inject.ImplementedBy
import contributor.dao.itf.AnormContributorTypeDao
import contributor.model.ContributorType

/**
  * ContributorType Data Access Object trait
  */
@ImplementedBy(classOf[AnormContributorTypeDao])
trait ContributorTypeDao {
  def getAll(field: String): Seq[ContributorType]
}
