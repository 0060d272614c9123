/*
 * Defines the watershed data-access contract: syncing SandreWatershed batches and listing public
 * watersheds, either unfiltered or searched by code.
 */
package watershed.itf

import com.google.inject.ImplementedBy
import watershed.model.{SandreWatershed, WatershedAquaDb, geolocalisation}
import watershed.anorm.AnormRefWatershedDao

/**
 * Guice injects AnormRefWatershedDao wherever this trait is requested without an explicit binding.
 */
@ImplementedBy(classOf[AnormRefWatershedDao])
trait RefWatershedDao {
  def synchro(listParam: Seq[SandreWatershed], insertandupdate: Boolean): (Int, Int)

  def getAllPublic(): Seq[WatershedAquaDb]
  def getAllPublic(code: String, citySearch: Boolean, stationSearch: Boolean, watershedSearch: Boolean, departmentSearch: Boolean, epciSearch: Boolean, geolocation: Option[geolocalisation]): (Seq[(String, Seq[(String, Option[String])])])
}
