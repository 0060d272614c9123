/*
 * Turns cities into department codes and serializes them as JSON.
 */
package departments.model

import ai.x.play.json.Jsonx
import play.api.libs.json._

case class Department (
  code : String
)

object Department {
  implicit val writes: Writes[Department] = Jsonx.formatCaseClass[Department]

  def toDepartments(cities: Seq[fr.aquasys.daeau.referentials.city.model.City]) : Seq[Department] = {
    // Keeps cities whose country is "FR" or absent and that have a department number, so the match
    // below only meets Some.
    cities.filter(city => (city.countryCode.isEmpty || city.countryCode.get == "FR") && city.departmentNumber.isDefined)
      .map(city => city.departmentNumber match {
        case Some(deptNum: String) => Department(deptNum)
      })
  }

}
