/*
 * Reads all rows of communes_cedex and synchronises the communes table with a list of Sandre
 * cities inside one database transaction. Each incoming city is looked up by commune code through
 * cityDao: a known city is updated, and a missing one is inserted only when insertandupdate is
 * true. Department, country and watershed id come from optional nested fields and are stored as
 * NULL when absent.
 */
package city.dao.itf

import java.sql.Connection

import javax.inject.{Inject}

import anorm._
import city.dao.CityCedexDao
import city.model.{SandreCity, CityCedex}
import fr.aquasys.daeau.referentials.city.itf.CityDao
import fr.aquasys.daeau.referentials.watershed.itf.WatershedDao
import play.api.db.Database

class AnormCityCedexDao @Inject() (implicit database : Database,
                                   cityDao : CityDao,
                                   watershedDao : WatershedDao)
  extends CityCedexDao {

  override def getAll() : Seq[CityCedex] =
    database.withConnection { implicit c =>
      SQL"SELECT * FROM communes_cedex".as(CityCedex.parser.*)
    }

  /**
   * Returns (updates, inserts). For example, 3 cities with 2 already stored and insertandupdate
   * false gives (2, 0). The counters count calls made, not rows affected.
   */
  override def synchro(listCities : Seq[SandreCity], insertandupdate : Boolean) : (Int, Int) = {
    database.withTransaction { implicit c =>
      listCities.foldLeft((0, 0))((result, city) =>
        cityDao.get(city.CdCommune.toString) match {
              case Some(cityDB) =>
                updateWithConnection(city)
                (result._1 + 1, result._2)
              case None => {
                if (insertandupdate) {
                  insertWithConnection(city)
                  (result._1, result._2 + 1)
              }
              else (result._1, result._2)
              }
          }
        )
    }

  }
  /**
   * Yields the stored watershed's id, not its basin code. It gives None when the city has no
   * BassinDCE or watershedDao finds no watershed for that code.
   */
  def getWatershedCodeOfCity(city : SandreCity) : Option[Long] = {
    city.BassinDCE match {
      case Some(watershedDCE) => watershedDao.getbyCode(watershedDCE.CdBassinDCE) match {
        case Some(watershedDB) => Some(watershedDB.id)
        case _ => None
      }
      case _ => None
    }
  }

  def updateWithConnection(city : SandreCity) (implicit c : Connection) : Int = {
    // Anorm binds a None here, or for countryCode and watershed, as SQL NULL.
    val departmentCode = city.Departement.map(_.CdDepartement.toString)
    val countryCode = city.Pays.map(_.CdPays)
    val watershed = getWatershedCodeOfCity(city)
    SQL"""update communes set
             nom = ${city.LbCommune},
             numdept = ${departmentCode},
             codepays = ${countryCode},
             agencebassin = ${watershed}
             where codecommune = ${city.CdCommune.toString}""".executeUpdate()
  }

  /**
   * Returns (1, rows affected). synchro discards this pair and adds one insert per call.
   */
  def insertWithConnection(city : SandreCity) (implicit c : Connection) : (Int, Int) = {
    val departmentCode = city.Departement.map(_.CdDepartement.toString)
    val countryCode = city.Pays.map(_.CdPays)
    val watershed = getWatershedCodeOfCity(city)
    (1,
    SQL"""INSERT INTO communes(codecommune, nom, numdept, codepays, agencebassin)
                VALUES (
                ${city.CdCommune},
                ${city.LbCommune},
                ${departmentCode},
                ${countryCode},
                ${watershed}
                )""".executeUpdate())
  }
}
