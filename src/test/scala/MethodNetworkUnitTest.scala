import Fixture._
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.{JsValue, Json}

object Referentials {
  /** Clears the stamp of the referential, synchronises it, and answers the reply with the stamp's (version, user). */
  def synchronise(route: String, field: String): (JsValue, (String, String)) = {
    remoteApis
    // Recreates the stamp row with only its code, so version and loginmaj start as null and any
    // values read back must have been written by the sync call.
    sql(s"delete from referentiels_sandre where code='$field'", s"insert into referentiels_sandre (code) values ('$field')")
    // Setting insertandupdate to true lets the sync both insert new codes and update existing
    // ones.
    val reply = call(route, s"""{"field":"$field","user":"sync","insertandupdate":true}""")
    (reply, database.withConnection { c =>
      val r = c.createStatement().executeQuery(s"select version, loginmaj from referentiels_sandre where code='$field'")
      // The row recreated above guarantees that the single next() lands on a row.
      r.next(); (r.getString(1), r.getString(2))
    })
  }

  /**
   * Uses each code's JSON text, so numeric codes come out as 1 and string codes keep their quotes,
   * e.g. "\"133\"".
   */
  def codes(json: JsValue): Seq[String] = (json \\ "code").map(_.toString)
}

import Referentials._

class MethodTest {
  /**
   * Method 1 is referenced by analyses 10 and 11, and method 2 by analysis 12.
   */
  @Before def fill(): Unit = sql("delete from methodes", "delete from analyses_methodes",
    "insert into methodes (code, nom) values (1, 'Directe'), (2, 'Titrage')", "insert into analyses_methodes values (10, 1), (11, 1), (12, 2)")

  def m(route: String, json: String = "{}") = call(s"method.$route", json)

  @Test def getMethods(): Unit = assertEquals(Seq("1", "2"), codes(m("getMethods")))
  @Test def getMethod(): Unit = assertEquals(Json.obj("code" -> 2, "name" -> "Titrage"), m("getMethod", """{"code":2}"""))
  @Test def getCount(): Unit = assertEquals(Json.toJson(2), m("getCount"))
  @Test def create(): Unit = {
    assertEquals(Json.obj("update" -> 0, "insert" -> 1, "delete" -> 0), m("create", """{"code":3,"name":"Neuve","status":"Validé"}"""))
    // The status passed to create is stored and returned by getMethod.
    assertEquals(Json.obj("code" -> 3, "name" -> "Neuve", "status" -> "Validé"), m("getMethod", """{"code":3}"""))
  }
  @Test def update(): Unit = {
    assertEquals(Json.obj("update" -> 1, "insert" -> 0), m("update", """{"code":1,"method":{"code":1,"name":"Autre"}}"""))
    assertEquals(Json.obj("code" -> 1, "name" -> "Autre"), m("getMethod", """{"code":1}"""))
  }
  @Test def delete(): Unit = {
    assertEquals(Json.obj("update" -> 0, "insert" -> 0, "delete" -> 1), m("delete", """{"code":2}"""))
    assertEquals(Seq("1"), codes(m("getMethods")))
  }
  /**
   * Method 1 has two referencing analyses.
   */
  @Test def getCountDelete(): Unit = assertEquals(Json.obj("value" -> 2), m("getCountDelete", """{"code":1}"""))
  @Test def replace(): Unit = {
    // Replacing method 1 by 2 moves its two references, so method 2 then counts 2 + 1 = 3.
    assertEquals(Json.obj("update" -> 2, "insert" -> 0, "delete" -> 0), m("replace", """{"code":1,"replaceCode":2}"""))
    assertEquals(Json.obj("value" -> 3), m("getCountDelete", """{"code":2}"""))
  }
  /**
   * Tuple elements are evaluated left to right, so purge runs before the count; purge removes both
   * methods even though they are referenced.
   */
  @Test def purge(): Unit = assertEquals((Json.obj("purge" -> 2), Json.toJson(0)), (m("purge"), m("getCount")))
  @Test def synchronise(): Unit = {
    // The sync answers 2 updates and 1 insert, and stamps version "2" with the caller "sync".
    assertEquals((Json.obj("update" -> 2, "insert" -> 1), ("2", "sync")), Referentials.synchronise("method.synchronise", "METHODES"))
    assertEquals(Some("Spectrométrie"), (m("getMethod", """{"code":2}""") \ "name").asOpt[String])
  }
  /**
   * getMethod answers 204 for an unknown code and 404 with no code; create answers 409 for an
   * existing code and 404 with none; update answers 404 for an unknown code and 400 with no method
   * body.
   */
  @Test def errors(): Unit = Seq("getMethod" -> """{"code":9}""" -> 204, "getMethod" -> "{}" -> 404, "create" -> """{"code":1}""" -> 409,
    "create" -> "{}" -> 404, "update" -> """{"code":9,"method":{"code":9}}""" -> 404, "update" -> """{"code":1}""" -> 400)
    .foreach { case ((route, json), error) => assertEquals(route + json, Json.obj("error" -> error), m(route, json)) }
}

class NetworkTest {
  /**
   * Network 1 is referenced by stations 10 and 11, and network 5 by station 12.
   */
  @Before def fill(): Unit = sql("delete from reseaux", "delete from stations_reseaux",
    "insert into reseaux (code, nom) values (1, 'RCS'), (5, 'RCO')", "insert into stations_reseaux values (10, 1), (11, 1), (12, 5)")

  def n(route: String, json: String = """{"code":1}""") = call(s"network.$route", json)

  @Test def getNetworks(): Unit = assertEquals(Seq("1", "5"), codes(n("getNetworks")))
  @Test def getNetwork(): Unit = assertEquals(Json.obj("code" -> 5, "name" -> "RCO"), n("getNetwork", """{"code":5}"""))
  @Test def getNetworkBySandreCode(): Unit = assertEquals(Json.obj("code" -> 1, "name" -> "RCS"), n("getNetworkBySandreCode"))
  /**
   * Answers the highest code, 5, not the count of 2.
   */
  @Test def getMaxCode(): Unit = assertEquals(Json.toJson(5), n("getMaxCode"))
  @Test def getCount(): Unit = assertEquals(Json.toJson(2), n("getCount"))
  @Test def create(): Unit = {
    assertEquals(Json.obj("update" -> 0, "insert" -> 1, "delete" -> 0), n("create", """{"code":6,"name":"RP"}"""))
    // No login is sent, so updateLogin comes from the caller, which Fixture.call sets to admin.
    assertEquals(Some("admin"), (n("getNetwork", """{"code":6}""") \ "updateLogin").asOpt[String])
  }
  @Test def update(): Unit = {
    assertEquals(Json.obj("update" -> 1, "insert" -> 0), n("update", """{"code":1,"network":{"code":1,"mnemonic":"M","loginmaj":"u"}}"""))
    // The body's loginmaj becomes updateLogin, and name is gone because the body did not send it.
    assertEquals(Seq(None, Some("M"), Some("u")), Seq("name", "mnemonic", "updateLogin").map(k => (n("getNetwork") \ k).asOpt[String]))
  }
  @Test def delete(): Unit = {
    assertEquals(Json.obj("update" -> 0, "insert" -> 0, "delete" -> 1), n("delete"))
    assertEquals(Json.toJson(1), n("getCount"))
  }
  @Test def getCountDelete(): Unit = assertEquals(Json.obj("value" -> 2), n("getCountDelete"))
  @Test def replace(): Unit = {
    assertEquals(Json.obj("update" -> 2, "insert" -> 0, "delete" -> 0), n("replace", """{"code":1,"replaceCode":5}"""))
    assertEquals(Json.obj("value" -> 3), n("getCountDelete", """{"code":5}"""))
  }
  @Test def purge(): Unit = assertEquals((Json.obj("purge" -> 2), Json.toJson(0)), (n("purge"), n("getCount")))
  @Test def synchronise(): Unit = {
    // The sync stamps version "3.1" and leaves codes 1, 2, 3 and 5.
    assertEquals((Json.obj("update" -> 1, "insert" -> 2), ("3.1", "sync")), Referentials.synchronise("network.synchronise", "RESEAUX"))
    assertEquals(Seq("1", "2", "3", "5"), codes(n("getNetworks")))
  }
  @Test def errors(): Unit = {
    // Creating an existing network answers 500, whereas methods and units answer 409.
    assertEquals(Json.obj("error" -> 500), n("create", """{"code":1}"""))
    assertEquals(Json.obj("error" -> 404), n("create", "{}"))
  }
}

class UnitTest {
  /**
   * P1 uses unit 133 in both reference columns, P2 uses 27, and P3 uses 133 in the fourth column
   * only.
   */
  @Before def fill(): Unit = sql("delete from unites", "delete from analyses_parametres",
    "insert into unites (code, nom, actif) values ('133', 'mg/L', '1'), ('27', 'degré', '1')",
    "insert into analyses_parametres (code, unitereference1, unitereference4) values ('P1', '133', '133'), ('P2', '27', null), ('P3', null, '133')")

  def u(route: String, json: String = """{"code":"133"}""") = call(s"unit.$route", json)

  /**
   * The "units" filter keeps only known codes, so 9 is dropped, and an empty message returns every
   * unit.
   */
  @Test def getUnits(): Unit = assertEquals((Seq("\"133\""), Seq("\"133\"", "\"27\"")),
    (codes(u("getUnits", """{"units":["133","9"]}""")), codes(u("getUnits", "{}"))))
  @Test def getUnit(): Unit = assertEquals(Json.obj("code" -> "27", "name" -> "degré", "active" -> "1"), u("getUnit", """{"code":"27"}"""))
  @Test def getCount(): Unit = assertEquals(Json.toJson(2), u("getCount"))
  @Test def create(): Unit = {
    assertEquals(Json.obj("update" -> 0, "insert" -> 1, "delete" -> 0), u("create", """{"code":"9","symbol":"%"}"""))
    assertEquals(Json.obj("code" -> "9", "symbol" -> "%"), u("getUnit", """{"code":"9"}"""))
  }
  @Test def update(): Unit = {
    assertEquals(Json.obj("update" -> 1, "insert" -> 0), u("update", """{"code":"27","unit":{"code":"27","symbol":"°C"}}"""))
    assertEquals(Json.obj("code" -> "27", "symbol" -> "°C"), u("getUnit", """{"code":"27"}"""))
  }
  @Test def delete(): Unit = {
    assertEquals(Json.obj("update" -> 0, "insert" -> 0, "delete" -> 1), u("delete"))
    assertEquals(Json.toJson(1), u("getCount"))
  }
  /**
   * Unit 133 counts 2, for P1 and P3, so P1's two columns count once.
   */
  @Test def getCountDelete(): Unit = assertEquals(Json.obj("value" -> 2), u("getCountDelete"))
  @Test def replace(): Unit = {
    // The replace counts 3 because P1's two columns and P3's one each change; unit 27 then has P1,
    // P2 and P3, and 133 has none.
    assertEquals(Json.obj("update" -> 3, "insert" -> 0, "delete" -> 0), u("replace", """{"code":"133","replaceCode":"27"}"""))
    assertEquals((Json.obj("value" -> 3), Json.obj("value" -> 0)), (u("getCountDelete", """{"code":"27"}"""), u("getCountDelete")))
  }
  @Test def purge(): Unit = assertEquals((Json.obj("purge" -> 2), Json.toJson(0)), (u("purge"), u("getCount")))
  @Test def synchronise(): Unit = {
    assertEquals((Json.obj("update" -> 2, "insert" -> 1), ("3.1", "sync")), Referentials.synchronise("unit.synchronise", "UNITES"))
    // The sync sets unit 27's symbol to °C and active to "1".
    assertEquals(Seq(Some("°C"), Some("1")), Seq("symbol", "active").map(k => (u("getUnit", """{"code":"27"}""") \ k).asOpt[String]))
  }
  /**
   * getUnit with no code answers 400 here, where getMethod answers 404.
   */
  @Test def errors(): Unit = Seq("getUnit" -> """{"code":"9"}""" -> 204, "getUnit" -> "{}" -> 400, "create" -> """{"code":"27"}""" -> 409)
    .foreach { case ((route, json), error) => assertEquals(route + json, Json.obj("error" -> error), u(route, json)) }
}
