/*
 * JUnit tests for the contributorGroup routes over three seeded contributors. They follow one
 * group through create, get, set, listing and delete, then check the 400 and 404 answers and the
 * empty table.
 */
import Fixture._
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.{JsValue, Json}

class ContributorGroupTest {
  @Before def fill(): Unit = sql("delete from intervenants", "delete from intervenants_groupes", "delete from intervenants_groupes_liens",
    "insert into intervenants values (1, 'Agence'), (2, 'Mairie'), (3, 'Syndicat')")

  /**
   * Sorting the contributor ids makes the comparison ignore member order.
   */
  def group(json: JsValue) = ((json \ "groupCode").as[Int], (json \ "name").as[String], (json \ "contributors" \\ "id").map(_.as[Int]).sorted)

  @Test def createGetSetAndDelete(): Unit = {
    val created = call("contributorGroup.create", """{"user":"admin","contributorGroup":{"name":"G1","contributors":[{"id":1},{"id":2}]}}""")
    // The group tables start empty, so the first group gets code 1.
    assertEquals(Json.obj("insert" -> 1, "code" -> 1), created)
    assertEquals((1, "G1", Seq(1, 2)), group(call("contributorGroup.get", """{"code":1}""")))
    // count equals the number of linked contributors, here 2.
    assertEquals(2, (call("contributorGroup.get", """{"code":1}""") \ "count").as[Int])

    val set = call("contributorGroup.set", """{"user":"admin","contributorGroup":{"groupCode":1,"name":"G2","contributors":[{"id":3}]}}""")
    // set replaces the membership, so only contributor 3 remains, as the table listing shows.
    assertEquals(Json.obj("update" -> 1, "insert" -> 0), set)
    assertEquals(Seq((1, "G2", Seq(3))), call("contributorGroup.getTable", "{}").as[Seq[JsValue]].map(group))

    // delete reports 2 deleted rows here.
    assertEquals(Json.obj("update" -> 0, "insert" -> 0, "delete" -> 2), call("contributorGroup.delete", """{"code":1}"""))
    assertEquals(Json.obj("error" -> 404), call("contributorGroup.get", """{"code":1}"""))
  }

  @Test def badOrUnknownGroups(): Unit = {
    // A non-numeric code answers 400 on every route.
    Seq("get", "delete", "create", "set").foreach(m => assertEquals(m, Json.obj("error" -> 400), call(s"contributorGroup.$m", """{"code":"x"}""")))
    // An unknown group code answers 404 instead of creating the group.
    assertEquals(Json.obj("error" -> 404),
      call("contributorGroup.set", """{"user":"admin","contributorGroup":{"groupCode":7,"contributors":[]}}"""))
    assertEquals(Json.arr(), call("contributorGroup.getTable", "{}"))
  }
}
