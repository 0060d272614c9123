/*
 * Declares lookups, single inserts and updates, and bulk synchronisation for parameters and
 * parameter groups; Guice binds it to AnormParamDao unless another binding is given.
 */
package parameter.itf

import java.sql.Connection

import fr.aquasys.daeau.referentials.parameter.domain.ParameterWithGroup
import fr.aquasys.daeau.referentials.parameter.model.ParameterGroup
import com.google.inject.ImplementedBy
import parameter.anorm.AnormParamDao
import parameter.model.{GrpParamSandre, SandreParametre}

@ImplementedBy(classOf[AnormParamDao])
trait ParamDao {

  def getWithGroup(code: String) : Option[ParameterWithGroup]

  /**
   * Does the same lookup as getWithGroup, but on the caller's implicit Connection, so several
   * calls can share one connection.
   */
  def getWithGroupWC(code: String)(implicit c: Connection): Option[ParameterWithGroup]

  def getAllWithGroup() : Seq [ParameterWithGroup]

  def synchro(listParam: Seq[SandreParametre], insertandupdate: Boolean) : (Int, Int)

  /**
   * These variants mirror update and insert, but they run on a Connection that the caller
   * supplies.
   */
  def updateWithConnection(param: SandreParametre)(implicit c:Connection) : Int

  def insertWithConnection(param: SandreParametre)(implicit c:Connection) : (Int, Int)

  def update(param: SandreParametre) : Int

  def insert(param: SandreParametre) : (Int, Int)

  /**
   * The usage flag given here is also passed to insertParameterGroup and updateParameterGroup.
   */
  def synchroGrp(listGroupParam: Seq[GrpParamSandre], insertandupdate: Boolean, usage: Boolean) : (Int, Int)

  def insertParameterGroup(group: GrpParamSandre, usage: Boolean)(implicit c: Connection) : Int

  def updateParameterGroup(group: GrpParamSandre, usage: Boolean)(implicit c: Connection): Int

  def getParameterGroup(code: Int)(implicit c: Connection) : Option[ParameterGroup]

}
