/*
 * Tests the referential RPC routes for cultures, culture families, RPG cultures, monthly
 * ventilations, the reference matrix and RPG parcels. Each test sends JSON text through
 * Fixture.call, compares the parsed reply and seeds or inspects rows with Fixture.sql. Writes
 * answer count objects such as {"update":1,"insert":0}, and failures answer {"error":code}. The
 * tests expect each new id to follow the highest stored id, so the table wipe before every test is
 * what makes the asserted ids hold.
 */
import Fixture._
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.{JsValue, Json}

class CulturesTest {
  /**
   * Empties every table these routes read, so each test starts with no rows and its expected ids
   * begin at 1.
   */
  @Before def clear(): Unit = sql("truncate cultures, cultures_familles", "delete from cultures_rpg", "delete from cultures_ventilations",
    "delete from utilisateurs_cultures", "delete from territoires", "delete from territoires_utilisateurs", "delete from territoires_cultures",
    "delete from matrices_ref", "delete from rpg")

  /**
   * Uses \\, so it gathers every "id" at any depth of the reply in document order, and it throws
   * if any of them is not a number.
   */
  def ids(json: JsValue): Seq[Int] = (json \\ "id").map(_.as[Int])

  @Test def cultures(): Unit = {
    assertEquals(Json.obj("id" -> 1), call("cultures.create", """{"user":"u1","culture":{"name":"Blé","referential":true}}"""))
    // The family id 3 is stored as given even though no family 3 exists, and a culture created
    // without "referential" reads back as false.
    assertEquals(Json.obj("id" -> 2), call("cultures.create", """{"user":"u1","culture":{"name":"Maïs","familyId":3}}"""))
    assertEquals(Json.obj("id" -> 2, "name" -> "Maïs", "familyId" -> 3, "referential" -> false, "updateLogin" -> "u1"), call("cultures.get", """{"id":2}"""))
    // Only getAll adds "accessibilites", which holds the creating user u1, and the "ids" filter
    // keeps culture 2 alone.
    assertEquals(Json.arr(Json.obj("id" -> 2, "name" -> "Maïs", "familyId" -> 3, "referential" -> false, "updateLogin" -> "u1", "accessibilites" -> Seq("u1"))),
      call("cultures.getAll", """{"ids":[2]}"""))
    assertEquals(Seq(1, 2), ids(call("cultures.getAll", "{}")))
    assertEquals(Json.toJson(2), call("cultures.getCount", "{}"))
    // The update body sends no familyId, and the next get omits it, so an update replaces the
    // whole row rather than merging fields; updateLogin becomes the caller u2.
    assertEquals(Json.obj("update" -> 1, "insert" -> 0), call("cultures.update", """{"id":2,"user":"u2","culture":{"name":"Orge"}}"""))
    assertEquals(Json.obj("id" -> 2, "name" -> "Orge", "referential" -> false, "updateLogin" -> "u2"), call("cultures.get", """{"id":2}"""))
    // Unknown id 9 is ignored rather than failing, so only culture 2 is counted.
    assertEquals(Json.obj("delete" -> 1), call("cultures.deleteMultiple", "[2, 9]"))
    // Purge removes culture 1, the only row left, and the following getAll is empty.
    assertEquals(Json.obj("delete" -> 1), call("cultures.purge", "{}"))
    assertEquals(Json.arr(), call("cultures.getAll", "{}"))
    // A row inserted by hand with id 3 makes the next create answer 4.
    sql("insert into cultures values (3, 'Stored', null, false)")
    assertEquals(Json.obj("id" -> 4), call("cultures.create", """{"user":"u1","culture":{"name":"Colza"}}"""))
  }

  @Test def culturesByTerritory(): Unit = {
    // Culture 1 is referential, 2 belongs to 'me', 3 to 'col', 5 to 'x' and 4 is linked to
    // territory 10; territory 11 has the flag set and territory 10 has 'col' as its user.
    sql("insert into cultures values (1, 'Ref', null, true), (2, 'Mine', null, false), (3, 'Colleague', null, false), (4, 'Used', null, false), (5, 'Other', null, false)",
      "insert into utilisateurs_cultures values ('me', 2), ('col', 3), ('x', 5)", "insert into territoires values (10, 'T', false), (11, 'R', true)",
      "insert into territoires_utilisateurs values (10, 'col')", "insert into territoires_cultures values (10, 4)")
    // Sorts the ids because the route's order is not part of what is checked.
    def byTerritory(id: Int) = ids(call("cultures.getByTerritory", s"""{"id":$id,"user":"me"}""")).sorted
    // With territory -1, 'me' sees the referential culture plus its own culture 2.
    assertEquals(Seq(1, 2), byTerritory(-1))
    // Territory 11 has its flag set, and every culture comes back, including those of other users.
    assertEquals(Seq(1, 2, 3, 4, 5), byTerritory(11))
    // Territory 10 yields the referential culture, culture 3 of its user 'col' and culture 4
    // linked to it; 'me's own culture 2 is left out.
    assertEquals(Seq(1, 3, 4), byTerritory(10))
  }

  @Test def culturesErrors(): Unit = {
    // A string id and a numeric "ids" make each of the five routes answer 400; the route name is
    // the assert message, so a failure shows which route broke.
    Seq("get", "create", "update", "getByTerritory", "getAll").foreach(m => assertEquals(m, Json.obj("error" -> 400), call(s"cultures.$m", """{"id":"x","ids":1}""")))
    assertEquals(Json.obj("error" -> 404), call("cultures.get", """{"id":7}"""))
    assertEquals(Json.obj("error" -> 404), call("cultures.update", """{"id":7,"user":"u","culture":{"name":"A"}}"""))
  }

  @Test def families(): Unit = {
    assertEquals(Json.obj("id" -> 1), call("culturesFamily.create", """{"user":"u1","cultureFamily":{"name":"Céréales"}}"""))
    assertEquals(Json.obj("update" -> 1, "insert" -> 0), call("culturesFamily.update", """{"id":1,"user":"u2","cultureFamily":{"name":"Grains"}}"""))
    assertEquals(Json.obj("id" -> 1, "name" -> "Grains", "updateLogin" -> "u2"), call("culturesFamily.get", """{"id":1}"""))
    assertEquals(Seq(1), ids(call("culturesFamily.getAll", "{}")))
    assertEquals(Json.toJson(1), call("culturesFamily.getCount", "{}"))
    sql("insert into cultures values (1, 'A', 1, false), (2, 'B', null, false), (3, 'C', null, false)")
    // Assigning cultures 2 and 3 to family 1 counts two updates.
    assertEquals(Json.obj("update" -> 2), call("culturesFamily.updateFamilyCultures", """{"id":1,"culturesIds":[2,3],"user":"u"}"""))
    // Only cultures 2 and 3 keep family 1 afterwards, so culture 1, which had it before, is
    // detached by the same call.
    assertEquals(Seq(2, 3), call("cultures.getAll", "{}").as[Seq[JsValue]].filter(c => (c \ "familyId").asOpt[Int].contains(1)).flatMap(ids))
    assertEquals(Json.obj("delete" -> 1), call("culturesFamily.deleteMultiple", "[1]"))
    assertEquals(Json.obj("error" -> 404), call("culturesFamily.get", """{"id":1}"""))
    // A message without culturesIds answers 400.
    assertEquals(Json.obj("error" -> 400), call("culturesFamily.updateFamilyCultures", """{"id":1}"""))
    sql("insert into cultures_familles values (2, 'Stored')")
    // After family 1 is deleted and family 2 is inserted by hand, the next create answers 3.
    assertEquals(Json.obj("id" -> 3), call("culturesFamily.create", """{"user":"u1","cultureFamily":{"name":"Oléagineux"}}"""))
  }

  @Test def culturesRPG(): Unit = {
    assertEquals(Json.obj("code" -> "BTH"), call("culturesRPG.create", """{"code":"BTH","name":"Blé tendre"}"""))
    // A culture without a name answers 500, not 400.
    assertEquals(Json.obj("error" -> 500), call("culturesRPG.create", """{"code":"BTH"}"""))
    assertEquals(Json.obj("update" -> 1, "insert" -> 0), call("culturesRPG.update", """{"code":"BTH","user":"u","cultureRPG":{"code":"BTH","name":"Blé"}}"""))
    assertEquals(Json.obj("code" -> "BTH", "name" -> "Blé"), call("culturesRPG.get", """{"code":"BTH"}"""))
    assertEquals(Json.arr(Json.obj("code" -> "BTH", "name" -> "Blé")), call("culturesRPG.getAll", "{}"))
    assertEquals(Json.obj("delete" -> 1), call("culturesRPG.delete", """{"code":"BTH"}"""))
    assertEquals(Json.obj("error" -> 404), call("culturesRPG.get", """{"code":"BTH"}"""))
    // Updating an unknown code answers 404 rather than inserting it.
    assertEquals(Json.obj("error" -> 404), call("culturesRPG.update", """{"code":"X","user":"u","cultureRPG":{"code":"X"}}"""))
  }

  @Test def ventilations(): Unit = {
    // Builds one ventilation of culture 1; the update and delete below match a row by culture and
    // month.
    def v(m: Int, r: Double) = Json.obj("cultureId" -> 1, "month" -> m, "ratio" -> r)
    def body(vs: JsValue*) = Json.obj("ventilations" -> vs).toString
    assertEquals(Json.obj("insert" -> 2), call("culturesVentilations.createMultiple", body(v(1, 0.4), v(2, 0.6))))
    assertEquals(Json.obj("update" -> 1), call("culturesVentilations.updateMultiple", body(v(2, 0.5))))
    // The ratio 0 in the delete body does not matter: the month 1 row is removed anyway, and only
    // month 2 with ratio 0.5 is left.
    assertEquals(Json.obj("delete" -> 1), call("culturesVentilations.deleteMultiple", body(v(1, 0))))
    assertEquals(Json.arr(v(2, 0.5)), call("culturesVentilations.getAll", "{}"))
    // A ventilation without cultureId or ratio answers 400.
    assertEquals(Json.obj("error" -> 400), call("culturesVentilations.createMultiple", """{"ventilations":[{"month":1}]}"""))
  }

  @Test def referenceMatrix(): Unit = {
    val m = Json.obj("cultureId" -> 1, "zoneId" -> 2, "soilId" -> 3)
    assertEquals(Json.obj("insert" -> 1), call("matriceRef.insertOrUpdate", Json.obj("matriceRef" -> (m + ("need" -> Json.toJson(10)))).toString))
    // The second call on the same culture, zone and soil key also answers insert 1, but getAll
    // then holds a single row with need 20, so the stored row is replaced.
    assertEquals(Json.obj("insert" -> 1), call("matriceRef.insertOrUpdate", Json.obj("matriceRef" -> (m + ("need" -> Json.toJson(20)))).toString))
    assertEquals(Json.arr(m + ("need" -> Json.toJson(20.0))), call("matriceRef.getAll", "{}"))
    assertEquals(Json.toJson(1), call("matriceRef.getCount", "{}"))
    // Delete takes an array of keys without the need value.
    assertEquals(Json.obj("delete" -> 1), call("matriceRef.deleteMultiple", Json.arr(m).toString))
    assertEquals(Json.toJson(0), call("matriceRef.getCount", "{}"))
    // The matrix object without its "matriceRef" wrapper answers 400, and so does a delete body
    // that is an object rather than an array.
    assertEquals(Json.obj("error" -> 400), call("matriceRef.insertOrUpdate", m.toString))
    assertEquals(Json.obj("error" -> 400), call("matriceRef.deleteMultiple", "{}"))
  }

  @Test def rpg(): Unit = {
    // Parcel P2 has null culture, area and geometry, and the count still includes it.
    sql("insert into rpg values (2020, 'P1', 'BTH', 1.5, 'POLYGON'), (2021, 'P2', null, null, null)")
    assertEquals(Json.toJson(2), call("rpg.getCount", "{}"))
    // The year filter keeps only the 2020 parcel, and the reply has no geometry field.
    assertEquals(Json.arr(Json.obj("year" -> 2020, "parcelId" -> "P1", "cultureCode" -> "BTH", "area" -> 1.5)), call("rpg.getAll", """{"year":2020}"""))
    assertEquals(Json.obj("error" -> 400), call("rpg.getAll", """{"year":"x"}"""))
  }
}
