// Replaces the maker's daeau department referential (fr.aquasys.daeau.referentials.department): the DAO over depart_region; called members only.
package fr.aquasys.daeau.referentials.department.itf

import anorm._
import com.google.inject.ImplementedBy
import departments.model.Department
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormDepartmentDao])
trait DepartmentDao {
  def getAll: Seq[Department]
}

class AnormDepartmentDao @Inject()(implicit database: Database) extends DepartmentDao {
  override def getAll: Seq[Department] = database.withConnection { implicit c =>
    SQL"select code_depart from depart_region order by code_depart".as(SqlParser.str("code_depart").map(Department(_)).*)
  }
}
