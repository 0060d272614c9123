package city.dao

import city.model.{CityCedex, SandreCity}
import com.google.inject.ImplementedBy
import city.dao.itf.AnormCityCedexDao

@ImplementedBy(classOf[AnormCityCedexDao])
trait CityCedexDao {
  /**
    * Gets all cities cedex
    * @return Seq of CityCedex
    */
  def getAll() : Seq[CityCedex]

  /**
   * Returns (updated, inserted) counts; with insertandupdate false, unknown cities are skipped.
   */
  def synchro(listParam : Seq[SandreCity], insertandupdate: Boolean) : (Int, Int)

}
