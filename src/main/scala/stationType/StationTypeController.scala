/*
 * Builds a fixed list of eight station types and returns it as a JSON array string, whatever the
 * request arguments are.
 */
package stationType

import javax.inject._
import play.api.libs.json._
import stationType.model.StationType

@Singleton
class StationTypeController @Inject() () {

  def getStationTypes(message:JsValue, headers:Map[String, Any], module:String, user:String):String = {
    val piezometer = StationType(1, StationType.PIEZOMETER, "piezometer")
    val pluviometer = StationType(2, StationType.PLUVIOMETER, "pluviometer")
    val qualitometer = StationType(3, StationType.QUALITOMETER, "qualitometer")
    val hydro = StationType(4, StationType.HYDRO, "hydroStation")
    val productionUnit = StationType(5, StationType.PRODUCTION_UNIT, "productionUnit")
    val distributionUnit = StationType(6, StationType.DISTRIBUTION_UNIT, "distributionUnit")
    val installation = StationType(7, StationType.INSTALLATION, "installation")
    // Code 8 is not used here, so resource takes 9 and the codes are not contiguous.
    val resource = StationType(9, StationType.RESOURCE, "resource")

    // Through StationType.writes each entry becomes an object like
    // {"code":1,"name":"PIEZOMETER","i18n":"piezometer"}, kept in the order listed.
    Json.toJson(Seq(piezometer, pluviometer, qualitometer, hydro, productionUnit, distributionUnit, installation, resource)).toString
  }
}
