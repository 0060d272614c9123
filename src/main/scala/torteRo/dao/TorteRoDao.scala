/*
 * Lookup contract for hydrographic codes. Guice injects AnormTorteRoDao unless it is bound
 * otherwise.
 */
package torteRo.dao

import com.google.inject.ImplementedBy
import torteRo.model.TorteRo

@ImplementedBy(classOf[AnormTorteRoDao])
trait TorteRoDao {

  def get(id: String): Option[TorteRo]

  def getAll(): Seq[TorteRo]

}
