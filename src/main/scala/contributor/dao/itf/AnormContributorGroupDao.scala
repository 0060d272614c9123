/*
 * Reads and writes contributor groups, keeping each group's row in intervenants_groupes and its
 * member links in intervenants_groupes_liens, through Anorm SQL. Each public method opens a
 * transaction, or a plain connection for getTable, and hands it to a WC variant that takes an
 * implicit Connection. Callers already inside a transaction can chain the WC variants directly.
 * Reads combine a group row with the contributors joined through the link table. Writes touch both
 * tables.
 */
package contributor.dao.itf

import java.sql.Connection
import javax.inject.Inject

import anorm.SqlParser._
import anorm._
import contributor.dao.ContributorGroupDao
import contributor.model.{ContributorGroupSQL, ContributorGroup}
import fr.aquasys.daeau.referentials.contributor.model.Contributor
import org.joda.time.DateTime
import play.api.db.Database

class AnormContributorGroupDao @Inject()(implicit database: Database) extends ContributorGroupDao {
  override def get(code: Int): Option[ContributorGroup] = {
    database.withTransaction{ implicit c => getWC(code)}
  }

  override def getWC(code: Int)(implicit c: Connection): Option[ContributorGroup] = {
    // The subquery counts the link rows for this code. singleOpt gives None when no group row
    // matches, so a missing group returns None.
    val contributorGroupInfos = SQL"""SELECT codegroupe,
                         nomgroupe,
                         sirengroupe,
                         (select count(codeintervenant) FROM intervenants_groupes_liens WHERE intervenants_groupes_liens.codegroupe = $code)
                         FROM intervenants_groupes where codegroupe = $code""".as(ContributorGroupSQL.parser.singleOpt)

    if(contributorGroupInfos.isDefined)
    {
      // Contributors are fetched only once the group row exists. A group with no link rows gets an
      // empty list.
      val contributorList = SQL"""select intervenants.* FROM intervenants_groupes_liens,intervenants WHERE codegroupe = $code AND intervenants_groupes_liens.codeintervenant = intervenants.codeintervenant""".as( Contributor.parser.*)
      val completeContributorGroup = new ContributorGroup(contributorGroupInfos.get, contributorList)
      Some(completeContributorGroup)
    }
    else {
      None
    }
  }

  override def getTable(): Seq[ContributorGroup] = {
    database.withConnection { implicit c =>
      // The LEFT JOIN with coalesce keeps groups that have no links and gives them a count of 0
      // instead of dropping them.
      val contributorsGroups = SQL"""  SELECT intervenants_groupes.codegroupe,
                        nomgroupe,
                        sirengroupe,
                        coalesce(lien.count,0) as count
                        FROM intervenants_groupes
                        LEFT JOIN (select codegroupe, count(*) from intervenants_groupes_liens group by codegroupe) lien
                        ON lien.codegroupe = intervenants_groupes.codegroupe""".as(ContributorGroupSQL.parser.*)

      // Runs one more query per group to attach its contributors.
      contributorsGroups.map { cg =>
        val contributorList = SQL"""select intervenants.* FROM intervenants_groupes_liens,intervenants WHERE codegroupe = ${cg.groupCode} AND intervenants_groupes_liens.codeintervenant = intervenants.codeintervenant""".as(Contributor.parser.*)
        val completeContributorGroup = new ContributorGroup(cg, contributorList)
        completeContributorGroup
      }
    }
  }

  override def create(contributorGroup: ContributorGroup, user:String): (Int, Int) = {
    database.withTransaction{ implicit c => createWC(contributorGroup, user) }
  }

  override def createWC(contributorGroup: ContributorGroup, user:String)(implicit c: Connection): (Int, Int) = {
    // The new code is the highest existing code plus one. With codes 3 and 7 it is 8. On an empty
    // table max is null, so coalesce yields 1.
    val id = SQL"""SELECT coalesce(max(codegroupe)+1, 1) FROM intervenants_groupes""".as(scalar[Int].singleOpt).getOrElse(1)

    // Link rows are inserted before the group row, and their update counts are discarded. The
    // returned pair is the new code and the row count of the group insert.
    contributorGroup.contributors.map(
      contributor =>
        SQL"""INSERT INTO intervenants_groupes_liens (codegroupe, codeintervenant)
        VALUES (
           $id,
           ${contributor.id}
        )""".executeUpdate()
    )

    val date = new DateTime().toDate
    val result = SQL""" INSERT INTO intervenants_groupes(codegroupe, nomgroupe, sirengroupe, loginmaj, datemaj) VALUES ($id, ${contributorGroup.name}, ${contributorGroup.siren}, $user, $date)""".executeUpdate()
    (id, result)
  }

  def setContributorGroup(contributorGroup: ContributorGroup, user:String): Int = {
    database.withTransaction{ implicit c => setContributorGroupWC(contributorGroup, user) }
  }

  def setContributorGroupWC(contributorGroup: ContributorGroup, user:String)(implicit c: Connection): Int = {
    // Membership is replaced wholesale. Every link is deleted, then each listed contributor is
    // reinserted, so anyone left out loses their link. The summed insert count below is discarded.
    // The method returns the UPDATE's row count, which is 0 when no group has that code.
    SQL"""DELETE from intervenants_groupes_liens where codegroupe = ${contributorGroup.groupCode}""".executeUpdate()
    contributorGroup.contributors.map(
      contributor =>
        SQL"""INSERT INTO intervenants_groupes_liens (codegroupe, codeintervenant)
        VALUES (
           ${contributorGroup.groupCode},
           ${contributor.id}
        )""".executeUpdate()
    ).sum
    val date = new DateTime().toDate

    SQL"""UPDATE intervenants_groupes SET nomgroupe = ${contributorGroup.name}, sirengroupe =${contributorGroup.siren}, loginmaj = $user,datemaj = $date WHERE codegroupe = ${contributorGroup.groupCode}""".executeUpdate()
  }

  override def delete(code: Int): Int = {
    database.withTransaction{ implicit c => deleteWC(code)}
  }

  /**
   * Returns the rows removed from both tables combined. Deleting a group with 3 links gives 1 + 3
   * = 4.
   */
  override def deleteWC(code: Int)(implicit c: Connection): Int = {
    SQL"""DELETE from intervenants_groupes WHERE codegroupe = $code""".executeUpdate() +
      SQL"""DELETE from public.intervenants_groupes_liens WHERE codegroupe = $code""".executeUpdate()
  }
}
