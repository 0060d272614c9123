/*
 * Groups a contributor group's optional code, name, siren and count with its contributors, built
 * directly or from a ContributorGroupSQL row, and read or written as JSON.
 */
package contributor.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.OFormat
import fr.aquasys.daeau.referentials.contributor.model.Contributor

case class ContributorGroup (
                              groupCode : Option[Int],
                              name : Option[String] = None,
                              siren : Option[String] = None,
                              count : Option[Int] = None,
                              contributors: Seq[Contributor]
                            ) {
  /**
   * Copies the four optional fields from the SQL row as they are, so a None there stays None.
   */
  def this(contributorGroupInfos: ContributorGroupSQL, contributors: Seq[Contributor]) =
    this(contributorGroupInfos.groupCode, contributorGroupInfos.name, contributorGroupInfos.siren,
      contributorGroupInfos.count, contributors)
}

object ContributorGroup {
  /**
   * Jsonx derives this from the constructor fields, so the nested Contributor sequence needs an
   * implicit Contributor format in scope.
   */
  implicit val format: OFormat[ContributorGroup] = Jsonx.formatCaseClass[ContributorGroup]
}
