/*
 * JUnit tests for the single-table code lists. Each codes_sandre route must return only the rows
 * of its own champ. The station types come back as a fixed list, and the hydrographic entities are
 * read from codes_hydro.
 */
import Fixture._
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.Json

class CodeListsTest {
  @Test def everyCodeListAnswersItsRows(): Unit = {
    val lists = Seq("galmeFen.getAll" -> "GALMEFEN", "remark.getRemarks" -> "ANALYSES.REMARQUE",
      "qualification.getQualifications" -> "ANALYSES.QUALIFICATION", "typeStation.getQualitometerType" -> "QUALITOMETRES.TYPE",
      "typeStation.getPiezometerType" -> "PIEZOMETRES.TYPE", "her.getAll" -> "HER", "fieldMode.getAll" -> "MESURES.MODE",
      "state.getAll" -> "ANALYSES.ETAT", "status.getStatus" -> "ANALYSES.STATUT", "landmark.getAll" -> "REPERES",
      "qualitometerQuality.getAll" -> "QUALITOMETRES.QUALITE")
    sql("delete from codes_sandre")
    // Row i gets code i and label "label i" under each list's champ, so a route that filters on
    // the wrong champ returns another list's row and fails.
    sql(lists.zipWithIndex.map { case ((_, champ), i) => s"insert into codes_sandre values ('$champ', $i, 'label $i')" }: _*)
    lists.zipWithIndex.foreach { case ((route, _), i) =>
      // The route key is the assertion message, so a failure names the list.
      assertEquals(route, Json.arr(Json.obj("code" -> i, "name" -> s"label $i")), call(route, "{}"))
    }
  }

  @Test def stationTypesAreTheFixedList(): Unit = {
    val types = call("stationType.getStationTypes", "{}").as[Seq[play.api.libs.json.JsObject]]
    // The codes skip 8.
    assertEquals(Seq(1, 2, 3, 4, 5, 6, 7, 9), types.map(t => (t \ "code").as[Int]))
    assertEquals(Json.obj("code" -> 3, "name" -> "QUALITOMETER", "i18n" -> "qualitometer"), types(2))
  }

  @Test def hydrographicEntities(): Unit = {
    sql("delete from codes_hydro", "insert into codes_hydro values ('E1', 2, 'Seine', 'river'), ('E2', null, null, null)")
    // typeCode comes back as 2.0.
    assertEquals(Json.obj("code" -> "E1", "typeCode" -> 2.0, "name" -> "Seine", "description" -> "river"), call("torteRo.get", """{"code":"E1"}"""))
    // An unknown code answers 204, while a body without a code answers 404.
    assertEquals(Json.obj("error" -> 204), call("torteRo.get", """{"code":"E9"}"""))
    assertEquals(Json.obj("error" -> 404), call("torteRo.get", "{}"))
    assertEquals(Seq("E1", "E2"), (call("torteRo.getAll", "{}") \\ "code").map(_.as[String]).sorted)
  }
}
