/*
 * Declares read access to all contributor statuses, with Guice binding the Anorm-backed
 * implementation by default.
 */
package contributor.dao

import com.google.inject.ImplementedBy
import contributor.dao.itf.AnormContributorStatutDao
import contributor.model.ContributorStatut

/**
  * ContributorStatut Data Access Object trait
  */
@ImplementedBy(classOf[AnormContributorStatutDao])
trait ContributorStatutDao {
  def getAll(): Seq[ContributorStatut]
}
