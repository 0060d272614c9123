/*
 * Declares read access to all contributor domains, with Guice binding the Anorm-backed
 * implementation by default.
 */
package contributor.dao

import com.google.inject.ImplementedBy
import contributor.dao.itf.AnormContributorDomainDao
import contributor.model.ContributorDomain

/**
  * ContributorDomain Data Access Object trait
  */
@ImplementedBy(classOf[AnormContributorDomainDao])
trait ContributorDomainDao {
  def getAll(): Seq[ContributorDomain]
}
