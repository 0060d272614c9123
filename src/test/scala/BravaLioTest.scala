/*
 * JUnit tests that drive the bravaLio routes through Fixture's call, which takes a route key and a
 * JSON body and returns the parsed answer. Before each test, @Before resets the tables to unit 1,
 * named Amont, with watershed B1 and a restriction at level 2. The tests cover creating, reading,
 * updating and listing units, replacing restrictions, and the 404 and 400 answers.
 */
import Fixture._
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.Json

class BravaLioTest {
  /**
   * The deletes run first so each test starts from the same rows. The positional inserts depend on
   * each table's column order.
   */
  @Before def fill(): Unit = sql("delete from unites_gestion", "delete from unites_gestion_bassins", "delete from unites_gestion_restrictions",
    "insert into unites_gestion values (1, 'Amont', null, 'c')", "insert into unites_gestion_bassins values (1, 'B1')",
    "insert into unites_gestion_restrictions values (1, 2, null)")

  @Test def createGetAndUpdate(): Unit = {
    // With unit 1 already present, the new unit gets id 2 and the answer counts one insert.
    assertEquals(Json.obj("update" -> 0, "insert" -> 1, "delete" -> 0, "id" -> 2),
      call("bravaLio.createManagementUnit", """{"name":"Aval","parent":1,"watersheds":["B2","B3"]}"""))
    assertEquals(Json.obj("id" -> 2, "name" -> "Aval", "parent" -> 1, "watersheds" -> Seq("B2", "B3")),
      call("bravaLio.getManagementUnit", """{"id":2}"""))
    // The watershed list is replaced rather than merged, as the later read of unit 1 returning
    // only B4 shows.
    assertEquals(Json.obj("update" -> 1, "insert" -> 0, "delete" -> 0),
      call("bravaLio.updateManagementUnit", """{"id":1,"name":"Haut","watersheds":["B4"]}"""))
    // Unit 1 has no parent, so that key is left out rather than sent as null.
    assertEquals(Json.arr(Json.obj("id" -> 1, "name" -> "Haut"), Json.obj("id" -> 2, "name" -> "Aval", "parent" -> 1)),
      call("bravaLio.getAllBravaLio", "{}"))
    assertEquals(Seq("B4"), (call("bravaLio.getManagementUnit", """{"id":1}""") \ "watersheds").as[Seq[String]])
  }

  @Test def restrictions(): Unit = {
    assertEquals(Json.arr(Json.obj("managementUnitId" -> 1, "level" -> 2)), call("bravaLio.getAllBravaLioRestrictions", "{}"))
    // Unit 2 had no restriction row, yet both items count as updates.
    assertEquals(Json.obj("update" -> 2, "insert" -> 0, "delete" -> 0), call("bravaLio.updateManagementsUnitsRestrictions",
      """[{"managementUnitId":1,"level":3},{"managementUnitId":2,"level":1,"comment":"x"}]"""))
    assertEquals(Json.arr(Json.obj("managementUnitId" -> 1, "level" -> 3), Json.obj("managementUnitId" -> 2, "level" -> 1, "comment" -> "x")),
      call("bravaLio.getAllBravaLioRestrictions", "{}"))
  }

  @Test def badOrUnknownUnits(): Unit = {
    assertEquals(Json.obj("error" -> 404), call("bravaLio.getManagementUnit", """{"id":9}"""))
    // Non-numeric id or parent values answer 400 on every route, instead of 404 or 500.
    Seq("getManagementUnit", "updateManagementUnit", "createManagementUnit", "updateManagementsUnitsRestrictions")
      .foreach(m => assertEquals(m, Json.obj("error" -> 400), call(s"bravaLio.$m", """{"id":"x","parent":"y"}""")))
  }
}
