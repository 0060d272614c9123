/*
 * Tests watersheds: reads, writes, reference counting, public search across several place types,
 * remote sync, and CSV or XML uploads. The @Before wipes and reseeds watersheds, cities,
 * departments, stations and EPCIs, so that search results and reference counts are known. Uploads
 * are sent as base64 data URLs, and the referentiels_sandre stamp rows show who last synchronised
 * or uploaded.
 */
import Fixture._
import org.apache.commons.codec.binary.Base64
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.{JsValue, Json}

class WatershedTest {
  /**
   * Watershed 1 (Seine) holds Paris and the qualitometer 3, piezometer 5 and hydro station 7;
   * watershed 2 holds Nantes and its pluviometer PL1.
   */
  @Before def fill(): Unit = sql(Seq("bassins_versants", "communes", "depart_region", "qualitometres", "piezometres", "pluviometres", "stations_hydro",
    "epci", "epci_communes").map("delete from " + _) ++ Seq("delete from referentiels_sandre where code in ('BASSINS_VERSANTS', 'BV')",
    "insert into referentiels_sandre (code) values ('BASSINS_VERSANTS'), ('BV')",
    "insert into bassins_versants (codebv, nom, code, niveau) values (1, 'Seine', 'H', 1), (2, 'Loire-Bretagne', 'G', 1)",
    "insert into communes (codecommune, nom, agencebassin) values ('75056', 'Paris', 1), ('44109', 'Nantes', 2)",
    "insert into depart_region values ('75', 'Paris'), ('44', 'Loire-Atlantique')",
    "insert into qualitometres values (3, 'Q3', 'Seine a Paris', '75056', 1)", "insert into piezometres values (5, 'P5', 'Puits', '75056', 1)",
    "insert into pluviometres values ('PL1', 'Pluvio Nantes', '44109')", "insert into stations_hydro values (7, 'H7', 'Seine hydro', '75056', 1)",
    "insert into epci values ('200054781', 'Metropole du Grand Paris', '75')", "insert into epci_communes values ('200054781', '75056')"): _*)

  def ws(id: Int, name: String, code: String) = Json.obj("id" -> id, "name" -> name, "code" -> code)
  /**
   * Wraps the text as a base64 data URL of its UTF-8 bytes, in the form uploadCSV and uploadXML
   * read.
   */
  def file(text: String, insert: Boolean = true) = Json.obj("fileContent" -> ("data:text/csv;base64," + Base64.encodeBase64String(text.getBytes("UTF-8"))),
    "insertOrUpdate" -> insert, "user" -> "admin").toString
  def stamp(code: String): String = database.withConnection { c =>
    val r = c.createStatement().executeQuery(s"select loginmaj from referentiels_sandre where code = '$code'"); r.next(); r.getString(1)
  }

  @Test def reads(): Unit = {
    assertEquals(ws(1, "Seine", "H") + ("level" -> Json.toJson(1)), call("watershed.get", """{"id":1}"""))
    assertEquals(Json.obj("error" -> 204), call("watershed.get", """{"id":9}"""))
    assertEquals(Json.obj("error" -> 404), call("watershed.get", "{}"))
    assertEquals(Seq(1, 2), call("watershed.getAll", "{}") \\ "id" map (_.as[Int]))
    assertEquals(Json.toJson(2), call("watershed.getCount", "{}"))
    // Each station of watershed 1 comes with a type number that depends on its table.
    assertEquals(Json.parse("""[{"code":3,"typeStation":3},{"code":5,"typeStation":1},{"code":7,"typeStation":4}]"""),
      call("watershed.getStations", """{"id":1}"""))
    assertEquals(Json.obj("error" -> 404), call("watershed.getStations", "{}"))
  }

  @Test def writes(): Unit = {
    assertEquals(ws(3, "Rhin", "C"), call("watershed.create", """{"name":"Rhin","code":"C"}"""))
    // A name that is not a string answers 404.
    assertEquals(Json.obj("error" -> 404), call("watershed.create", """{"name":1}"""))
    assertEquals(Json.obj("update" -> 1, "insert" -> 0), call("watershed.update", """{"id":3,"watershed":{"name":"Rhin-Meuse","code":"C"}}"""))
    assertEquals(ws(3, "Rhin-Meuse", "C"), call("watershed.get", """{"id":3}"""))
    assertEquals(Json.obj("error" -> 404), call("watershed.update", """{"id":9,"watershed":{}}"""))
    assertEquals(Json.obj("error" -> 400), call("watershed.update", "{}"))
    // Watershed 1 has four references, Paris and its three stations; replace moves all four to
    // watershed 3.
    assertEquals(Json.obj("value" -> 4), call("watershed.getCountDelete", """{"id":1}"""))
    assertEquals(Json.obj("update" -> 4, "insert" -> 0, "delete" -> 0), call("watershed.replace", """{"id":1,"newId":3}"""))
    assertEquals(Json.obj("value" -> 4), call("watershed.getCountDelete", """{"id":3}"""))
    assertEquals(Json.obj("update" -> 0, "insert" -> 0, "delete" -> 1), call("watershed.delete", """{"id":3}"""))
    Seq("delete", "getCountDelete", "replace").foreach(m => assertEquals(m, Json.obj("error" -> 400), call(s"watershed.$m", "{}")))
    // Watershed 3 was deleted, so purge removes the seeded 1 and 2.
    assertEquals(Json.obj("purge" -> 2), call("watershed.purge", "{}"))
  }

  @Test def search(): Unit = {
    def find(input: String, criteria: String*) = call("watershed.getAllPublic", Json.obj("input" -> input, "criterias" -> criteria).toString)
    // Search is case-insensitive and answers [criterion, [[code, name]…]] pairs.
    assertEquals(Json.parse("""[["department",[["75","Paris"]]]]"""), find("par", "department"))
    assertEquals(Json.parse("""[["city",[["75056","Paris"]]]]"""), find("paris", "city"))
    sql("insert into communes (codecommune, nom) select 'C' || i, 'Paris ' || i from generate_series(10, 30) i", "insert into communes (codecommune, nom) values ('ZZ', 'Par')")
    val cities = (find("par", "city") \ 0 \ 1).as[Seq[JsValue]]
    // The 23 city matches for "par" are cut to 20, and the exact name 'Par' comes first.
    assertEquals((20, Json.arr("ZZ", "Par")), (cities.size, cities.head))
    // A space in the input matches the hyphen in the name.
    assertEquals(Json.parse("""[["watershed",[["G","Loire-Bretagne"]]]]"""), find("loire bretagne", "watershed"))
    // Station search covers both hydro and quality stations.
    assertEquals(Json.parse("""[["station",[["H7","Seine hydro"],["Q3","Seine a Paris"]]]]"""), find("seine", "station"))
    assertEquals(Json.parse("""[["station",[["PL1","Pluvio Nantes"]]]]"""), find("nantes", "station"))
    assertEquals(Json.parse("""[["epci",[["75","Metropole du Grand Paris"]]]]"""), find("grand", "epci"))
    // The unknown criterion is dropped, and departments come before cities whatever order the
    // request used.
    assertEquals(Json.parse("""[["department",[]],["city",[]]]"""), find("zzz", "city", "department", "other"))
  }

  @Test def synchroniseAndUploads(): Unit = {
    remoteApis
    // Sync from the BV source updates 1 watershed, inserts 3 and stamps bob as the login.
    assertEquals(Json.obj("update" -> 1, "insert" -> 3), call("watershed.synchronise", """{"field":"BV","user":"bob","insertandupdate":true}"""))
    assertEquals(ws(3, "Rhone-Mediterranee", "D") ++ Json.obj("level" -> 1, "euCode" -> "FRD"), call("watershed.get", """{"id":3}"""))
    assertEquals(ws(5, "Rhone moyen", "DRH") ++ Json.obj("parentCode" -> "D", "level" -> 2), call("watershed.get", """{"id":5}"""))
    assertEquals("bob", stamp("BV"))
    assertEquals(Json.obj("error" -> 400), call("watershed.synchronise", """{"field":"NONE","user":"bob"}"""))
    assertEquals(Json.obj("error" -> 400), call("watershed.synchronise", "{}"))

    // Only codebv and nom are read: 1 updates an existing row, 10 is inserted, and the row with a
    // non-numeric code is skipped.
    val csv = "id;a;b;c;codebv;d;nom\n1;;;;1;;Seine amont\n10;;;;10;;Somme\nx;;;;bad;;Skipped\n"
    assertEquals(Json.obj("insertWatersheds" -> 1, "updateWatersheds" -> 1), call("watershed.uploadCSV", file(csv)))
    assertEquals(Seq("Seine amont", "Somme"), Seq(1, 10).map(id => (call("watershed.get", s"""{"id":$id}""") \ "name").as[String]))
    assertEquals(Json.obj("error" -> 400), call("watershed.uploadCSV", "{}"))

    // CdElement 02 becomes id 2 and updates Loire-Bretagne, while 020 becomes id 20 and is
    // inserted.
    val xml = """<REFERENTIELS><Referentiel><Element><CdElement schemeAgencyID="SANDRE">02</CdElement><LbElement>Loire</LbElement></Element>
      <Element><CdElement>020</CdElement><LbElement>Adour</LbElement></Element></Referentiel></REFERENTIELS>"""
    assertEquals(Json.obj("insertWatersheds" -> 1, "updateWatersheds" -> 1), call("watershed.uploadXML", file(xml)))
    assertEquals(Seq("Loire", "Adour"), Seq(2, 20).map(id => (call("watershed.get", s"""{"id":$id}""") \ "name").as[String]))
    // The XML upload stamps BASSINS_VERSANTS with the uploading user.
    assertEquals("admin", stamp("BASSINS_VERSANTS"))
    // Malformed XML answers 500, not 400.
    assertEquals(Json.obj("error" -> 500), call("watershed.uploadXML", file("<REFERENTIELS><Element></REFERENTIELS>")))
  }
}
