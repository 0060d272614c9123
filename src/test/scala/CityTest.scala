/*
 * JUnit tests for the city routes and the department routes against seeded tables. They cover
 * reads, create, update, replace, delete and purge, CSV and XML uploads sent as base64 data URLs,
 * and synchronisation from the remote referential. Two of the tests also check the user written to
 * the COMMUNES stamp row.
 */
import Fixture._
import org.apache.commons.codec.binary.Base64
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.{JsValue, Json}

class CityTest {
  /**
   * Empties every table the city routes touch and recreates the COMMUNES stamp row. It then seeds
   * Paris, Lyon with no country and Rome with no department, one cedex, one history row, two
   * departments, the basin with codebv 4 and code H, and stations in Paris and Lyon.
   */
  @Before def fill(): Unit = sql(Seq("communes", "communes_cedex", "communes_historique", "depart_region", "bassins_versants", "qualitometres",
    "piezometres", "pluviometres", "stations_hydro").map("delete from " + _) ++ Seq("delete from referentiels_sandre where code = 'COMMUNES'",
    "insert into referentiels_sandre (code) values ('COMMUNES')",
    "insert into communes (codecommune, nom, numdept, codepays) values ('75056', 'Paris', '75', 'FR'), ('69123', 'Lyon', '69', null), ('99999', 'Rome', null, 'IT')",
    "insert into communes_cedex values (1, '75056', 'Paris Cedex 01')",
    "insert into communes_historique values ('75001', 'Old', '75056', '2019-01-01')",
    "insert into depart_region values ('75', 'Paris'), ('69', 'Rhone')", "insert into bassins_versants (codebv, nom, code) values (4, 'Seine', 'H')",
    "insert into qualitometres (id, codecommune) values (1, '75056')", "insert into piezometres (id, codecommune) values (2, '75056')",
    "insert into pluviometres (identifiant, codecommune) values ('P1', '69123')"): _*)

  def city(code: String, name: String) = Json.obj("id" -> code, "name" -> name)
  /**
   * Encodes the text as a base64 CSV data URL, the form the upload routes decode. The user is
   * always admin.
   */
  def file(text: String, insert: Boolean = true) = Json.obj("fileContent" -> ("data:text/csv;base64," + Base64.encodeBase64String(text.getBytes("UTF-8"))),
    "insertOrUpdate" -> insert, "user" -> "admin").toString

  @Test def reads(): Unit = {
    // Null columns are left out of the answer rather than sent as null.
    assertEquals(Json.obj("id" -> "75056", "name" -> "Paris", "departmentNumber" -> "75", "countryCode" -> "FR"), call("city.get", """{"code":"75056"}"""))
    // An unknown code answers 204, while a body without a code answers 404.
    assertEquals(Json.obj("error" -> 204), call("city.get", """{"code":"1"}"""))
    assertEquals(Json.obj("error" -> 404), call("city.get", "{}"))
    // lightMode gives [code, name] pairs ordered by code.
    assertEquals(Json.parse("""[["69123","Lyon"],["75056","Paris"],["99999","Rome"]]"""), call("city.getAll", """{"lightMode":true}"""))
    assertEquals(Seq("69123", "75056", "99999"), call("city.getAll", "{}") \\ "id" map (_.as[String]))
    assertEquals(Json.toJson(3), call("city.getCount", "{}"))
    assertEquals(Json.arr(Json.obj("cedexCode" -> 1.0, "cityCode" -> "75056", "cedex" -> "Paris Cedex 01")), call("city.getCedex", "{}"))
    assertEquals(Seq("75001", "Old", "75056"), Seq("code", "name", "newCode").map(k => (call("city.getCitiesHisto", "{}")(0) \ k).as[String]))
  }

  @Test def writes(): Unit = {
    // create answers the counts plus the new id.
    assertEquals(Json.obj("update" -> 0, "insert" -> 1, "delete" -> 0, "id" -> "44109"), call("city.create", city("44109", "Nantes").toString))
    // Creating the same code again answers 409.
    assertEquals(Json.obj("error" -> 409), call("city.create", city("44109", "Nantes").toString))
    assertEquals(Json.obj("error" -> 404), call("city.create", "{}"))
    // The update answer carries no delete count, unlike create.
    assertEquals(Json.obj("update" -> 1, "insert" -> 0), call("city.update", Json.obj("code" -> "44109", "city" -> city("44109", "Nantes 2")).toString))
    assertEquals(Json.obj("id" -> "44109", "name" -> "Nantes 2"), call("city.get", """{"code":"44109"}"""))
    assertEquals(Json.obj("error" -> 404), call("city.update", Json.obj("code" -> "1", "city" -> city("1", "X")).toString))
    assertEquals(Json.obj("error" -> 400), call("city.update", "{}"))
    // Paris has a qualitometer and a piezometer, hence 2.
    assertEquals(Json.obj("value" -> 2), call("city.getCountDelete", """{"code":"75056"}"""))
    // Both Paris stations move to 44109, so 2 updates, after which 44109 reports 2.
    assertEquals(Json.obj("update" -> 2, "insert" -> 0, "delete" -> 0), call("city.replace", """{"code":"75056","newCode":"44109"}"""))
    assertEquals(Json.obj("value" -> 2), call("city.getCountDelete", """{"code":"44109"}"""))
    assertEquals(Json.obj("update" -> 0, "insert" -> 0, "delete" -> 1), call("city.delete", """{"code":"44109"}"""))
    assertEquals(Json.obj("purge" -> 3), call("city.purge", "{}"))
  }

  @Test def uploads(): Unit = {
    // A semicolon-separated file with a header row, where 105,4 reads as 105.4. Paris exists and
    // Nantes does not, and Marseille's situation "bad" keeps its row out, giving one insert and
    // one update.
    val csv = "code;name;country;situation;email;phone;area;population;x;y;projection\n75056;Paris;FR;1;;;105,4;2100000;2.5;48.5;4326\n" +
      "44109;Nantes;FR;;;;;;;;\n13055;Marseille;FR;bad;;;;;;;\n"
    assertEquals(Json.obj("insertCities" -> 1, "updateCities" -> 1), call("city.uploadCSV", file(csv)))
    // Empty email and phone come back as empty strings, while other empty columns are left out.
    assertEquals(Json.obj("id" -> "75056", "name" -> "Paris", "situation" -> 1, "area" -> 105.4, "countryCode" -> "FR", "x" -> 2.5, "y" -> 48.5,
      "projection" -> 4326.0, "email" -> "", "phone" -> "", "population" -> 2100000), call("city.get", """{"code":"75056"}"""))
    assertEquals(Json.obj("error" -> 204), call("city.get", """{"code":"13055"}"""))
    // In the XML, Marseille is new and Paris already exists. Marseille's BassinDCE code H matches
    // the basin row whose codebv is 4, which becomes its agency.
    val xml = """<REFERENTIELS><Referentiel><Commune><CdCommune schemeAgencyID="SANDRE">13055</CdCommune><LbCommune>Marseille</LbCommune>
      <Departement><CdDepartement>13</CdDepartement></Departement><BassinDCE><CdBassinDCE>H</CdBassinDCE></BassinDCE></Commune>
      <Commune><CdCommune>75056</CdCommune><LbCommune>Paris</LbCommune></Commune></Referentiel></REFERENTIELS>"""
    assertEquals(Json.obj("insertCities" -> 1, "updateCities" -> 1), call("city.uploadXML", file(xml)))
    assertEquals(Json.obj("id" -> "13055", "name" -> "Marseille", "departmentNumber" -> "13", "agency" -> 4), call("city.get", """{"code":"13055"}"""))
    // The upload stamps the referential with the request's user.
    assertEquals("admin", stamp())
    // Unbalanced XML answers 500.
    assertEquals(Json.obj("error" -> 500), call("city.uploadXML", file("<REFERENTIELS><Commune></REFERENTIELS>")))
  }

  def stamp(): String = database.withConnection { c =>
    val r = c.createStatement().executeQuery("select loginmaj from referentiels_sandre where code = 'COMMUNES'"); r.next(); r.getString(1)
  }

  @Test def synchronise(): Unit = {
    // Evaluated only for its side effect, before the synchronise call.
    remoteApis
    // With insertandupdate true, the result counts 2 updates and 1 insert, and afterwards 44109
    // exists with department 44.
    assertEquals(Json.obj("update" -> 2, "insert" -> 1), call("city.synchronise", """{"field":"COMMUNES","user":"bob","insertandupdate":true}"""))
    assertEquals(Json.obj("id" -> "44109", "name" -> "Nantes", "departmentNumber" -> "44", "countryCode" -> "FR"), call("city.get", """{"code":"44109"}"""))
    assertEquals("bob", stamp())
    // An unknown field, or a body missing field and user, answers 400.
    assertEquals(Json.obj("error" -> 400), call("city.synchronise", """{"field":"NONE","user":"bob"}"""))
    assertEquals(Json.obj("error" -> 400), call("city.synchronise", "{}"))
  }

  @Test def departments(): Unit = {
    // Both routes list 69 and 75, because the seeded cities use exactly those two departments.
    assertEquals(Json.parse("""[{"code":"69"},{"code":"75"}]"""), call("department.getAll", "{}"))
    assertEquals(Json.parse("""[{"code":"69"},{"code":"75"}]"""), call("department.getAllUsedDepartment", "{}"))
  }
}
