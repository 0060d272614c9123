import Fixture._
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.{JsValue, Json}

class SupportFractionTest {
  /** (route prefix, name in routes, table and remote name, stamped version) */
  val areas = Seq(("support", "Support", "supports", "2"), ("fraction", "Fraction", "fractions", "3.1"))

  /**
   * Parameters 1340 and 1301 use support 3 and fraction 23, while 1302 uses support 6 and fraction
   * 3.
   */
  @Before def fill(): Unit = sql("delete from supports", "delete from fractions", "delete from analyses_parametres",
    "delete from referentiels_sandre where code in ('SUPPORTS', 'FRACTIONS')",
    "insert into referentiels_sandre (code) values ('SUPPORTS'), ('FRACTIONS')",
    "insert into analyses_parametres (code, codesupportdefault, codefraction) values ('1340', '3', '23'), ('1301', '3', '23'), ('1302', '6', '3')")

  @Test def createGetUpdateDelete(): Unit = areas.foreach { case (r, n, _, _) =>
    assertEquals(Json.obj("update" -> 0, "insert" -> 1, "delete" -> 0), call(s"$r.create", """{"code":"3","name":"Eau","creationDate":"2001-02-03"}"""))
    // The date string comes back as epoch milliseconds, computed here with Joda at midnight in the
    // JVM's default time zone.
    assertEquals(Json.obj("code" -> "3", "name" -> "Eau", "creationDate" -> new org.joda.time.DateTime("2001-02-03").getMillis), call(s"$r.get$n", """{"code":"3"}"""))
    assertEquals(Json.obj("update" -> 1, "insert" -> 0), call(s"$r.update", s"""{"code":"3","${r}":{"code":"3","name":"Water"}}"""))
    // The creation date is gone after the update, so an update replaces the row.
    assertEquals(Seq(Json.obj("code" -> "3", "name" -> "Water")), call(s"$r.get${n}s", "{}").as[Seq[JsValue]])
    assertEquals(Json.toJson(1), call(s"$r.getCount", "{}"))
    assertEquals(Json.obj("update" -> 0, "insert" -> 0, "delete" -> 1), call(s"$r.delete", """{"code":"3"}"""))
    assertEquals(Json.toJson(0), call(s"$r.getCount", "{}"))
  }

  @Test def referencesAreCountedReplacedAndPurged(): Unit = areas.foreach { case (r, _, t, _) =>
    // Picks a code used by two parameters and one used by one, so after the replace the second
    // code counts 2 + 1 = 3.
    val (code, other) = if (r == "support") ("3", "6") else ("23", "3")
    assertEquals(Json.obj("value" -> 2), call(s"$r.getCountDelete", s"""{"code":"$code"}"""))
    assertEquals(Json.obj("update" -> 2, "insert" -> 0, "delete" -> 0), call(s"$r.replace", s"""{"code":"$code","replaceCode":"$other"}"""))
    assertEquals(Json.obj("value" -> 3), call(s"$r.getCountDelete", s"""{"code":"$other"}"""))
    // These codes have no references, and purge removes exactly these 2.
    sql(s"insert into $t (code) values ('a'), ('b')")
    assertEquals(Json.obj("purge" -> 2), call(s"$r.purge", "{}"))
  }

  @Test def synchroniseFromTheRemoteReferential(): Unit = {
    remoteApis
    areas.foreach { case (r, n, remote, version) =>
      val message = s"""{"field":"${remote.toUpperCase}","user":"sync","insertandupdate":true}"""
      assertEquals(Json.obj("update" -> 0, "insert" -> 2), call(s"$r.synchronise", message))
      // A second sync of the same data with insertandupdate false updates the 2 rows it inserted
      // first.
      assertEquals(Json.obj("update" -> 2, "insert" -> 0), call(s"$r.synchronise", message.replace("true", "false")))
      assertEquals(2, call(s"$r.get${n}s", "{}").as[Seq[JsValue]].size)
      assertEquals(version, database.withConnection { c =>
        val rs = c.createStatement().executeQuery(s"select version, loginmaj from referentiels_sandre where code='${remote.toUpperCase}'")
        rs.next(); assertEquals("sync", rs.getString(2)); rs.getString(1)
      })
      // An unknown field name or an empty message answers 400.
      assertEquals(Json.obj("error" -> 400), call(s"$r.synchronise", message.replace(remote.toUpperCase, "NONE")))
      assertEquals(Json.obj("error" -> 400), call(s"$r.synchronise", "{}"))
    }
  }

  @Test def unreadableRemoteFractions(): Unit = {
    remoteApis
    val file = java.nio.file.Paths.get("stubs/referential/fractions.json")
    val fractions = java.nio.file.Files.readAllBytes(file)
    // Replaces the stub with text the sync cannot read; finally restores the original bytes even
    // when the assert fails.
    java.nio.file.Files.write(file, """{"code":"23"}""".getBytes)
    try assertEquals(Json.obj("error" -> 500), call("fraction.synchronise", """{"field":"FRACTIONS","user":"sync","insertandupdate":true}"""))
    finally java.nio.file.Files.write(file, fractions)
    database.withConnection { c =>
      val rs = c.createStatement().executeQuery("select version from referentiels_sandre where code='FRACTIONS'")
      // The failed sync leaves the version null, so nothing is stamped on error.
      rs.next(); assertNull(rs.getString(1))
    }
  }

  @Test def badOrUnknownCodes(): Unit = {
    // support answers 204 as a string and 400 with no code, while fraction answers 204 as a number
    // and 404.
    assertEquals(Json.obj("error" -> "204"), call("support.getSupport", """{"code":"9"}"""))
    assertEquals(Json.obj("error" -> 400), call("support.getSupport", "{}"))
    assertEquals(Json.obj("error" -> 204), call("fraction.getFraction", """{"code":"9"}"""))
    assertEquals(Json.obj("error" -> 404), call("fraction.getFraction", "{}"))
    areas.foreach { case (r, _, t, _) =>
      // Seeds code 1 so that create 1 hits an existing row and answers 409.
      sql(s"insert into $t (code) values ('1')")
      assertEquals(Json.obj("error" -> 409), call(s"$r.create", """{"code":"1"}"""))
      assertEquals(Json.obj("error" -> 404), call(s"$r.create", "{}"))
      assertEquals(Json.obj("error" -> 404), call(s"$r.update", s"""{"code":"9","$r":{"code":"9"}}"""))
      Seq("update", "delete", "getCountDelete", "replace").foreach(m => assertEquals(m, Json.obj("error" -> 400), call(s"$r.$m", "{}")))
    }
  }
}
