/*
 * Answers two requests with JSON text: all departments from the department DAO, or the distinct
 * departments of the cities the city DAO returns as station cities. Neither method reads its
 * message, headers, module or user arguments.
 */
package departments.controller

import javax.inject.Inject

import fr.aquasys.daeau.referentials.city.itf.CityDao
import fr.aquasys.daeau.referentials.department.itf.DepartmentDao
import departments.model.Department
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.json.{JsValue, Json}

class DepartmentController @Inject()(implicit cityDao: CityDao,
                                departmentDao: DepartmentDao, logUtil: LogUtil) {

  // Departments of the cities that have stations
  def getAllUsedDepartment(message: JsValue, headers: scala.collection.immutable.Map[String, Any], module: String, user: String): String = {
    val stationCities = cityDao.getStationCities
    if(!stationCities.isEmpty) {
      val departments = Department.toDepartments(stationCities)
      // Case-class equality makes distinct drop repeats, so two station cities in department "33"
      // give one entry.
      Json.toJson(departments.distinct).toString
    } else {
      Json.toJson(List[Department]()).toString
    }
  }

  def getAll(message: JsValue, headers: scala.collection.immutable.Map[String, Any], module: String, user: String): String =
    Json.toJson(departmentDao.getAll).toString

}
