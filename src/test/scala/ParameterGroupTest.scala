/*
 * Tests parameter groups and the class and usage links between groups and parameters, plus saved
 * parameter selections. Groups are created, updated and deleted together with their links, and the
 * test reads the links back grouped by group and by parameter. The @Before seeds two groups and
 * the link rows of two parameters so that the expected lists are known.
 */
import Fixture._
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.{JsValue, Json}

class ParameterGroupTest {
  /**
   * The second column of a link row holds the class group and the next columns hold usage groups:
   * 1340 is in class group 1 and usage group 2, and 1350 is in usage groups 1 and 2.
   */
  @Before def fill(): Unit = sql("delete from analyses_groupes", "delete from analyses_parametres_groupes",
    "delete from analyses_selections", "delete from analyses_selections_parametres",
    "insert into analyses_groupes(codegroupe, nomgroupe, statut, auteur) values (1, 'Metaux', '2', 'sandre'), (2, 'Eau potable', null, null)",
    "insert into analyses_parametres_groupes values ('1340', 1, 2, null, null, null, null), ('1350', null, 1, 2, null, null, null)")

  /**
   * Re-reads the links on every use, so each assert sees the state after the previous call.
   */
  def links = call("parameterGroup.getAllParameterGroupLink", "{}")
  def link(code: Int, classes: Seq[String], usages: Seq[String]) =
    Json.obj("groupCode" -> code, "classParameterIds" -> classes, "usageParameterIds" -> usages)

  @Test def listsGroupsLinksAndUsages(): Unit = {
    assertEquals(Json.obj("code" -> 1, "name" -> "Metaux", "status" -> "2", "author" -> "sandre"),
      call("parameterGroup.getAllParameterGroup", "{}")(0))
    assertEquals(Json.arr(link(1, Seq("1340"), Seq("1350")), link(2, Nil, Seq("1340", "1350"))), links)
    assertEquals(Json.arr(Json.obj("parameterCode" -> "1340", "classGroupCode" -> 1, "usageGroupCodes" -> Seq(2)),
      Json.obj("parameterCode" -> "1350", "usageGroupCodes" -> Seq(1, 2))), call("parameterGroup.getAllParameterGroupUsages", "{}"))
  }

  @Test def createUpdateAndDeleteWithLinks(): Unit = {
    assertEquals(Json.obj("insert" -> 1, "code" -> 3), call("parameterGroup.create",
      """{"user":"u1","parameterGroup":{"name":"Pesticides"},"classParameterIds":["1350","1400"],"usageParameterIds":["1340"]}"""))
    // The new group 3 comes third in the links list.
    assertEquals(link(3, Seq("1350", "1400"), Seq("1340")), links(2))
    // 1340's usage groups now list the new group 3 before 2.
    assertEquals(Seq(3, 2), (call("parameterGroup.getAllParameterGroupUsages", "{}")(0) \ "usageGroupCodes").as[Seq[Int]])
    assertEquals(Json.obj("update" -> 1, "code" -> 3), call("parameterGroup.update",
      """{"user":"u2","parameterGroup":{"code":3,"name":"Herbicides"},"classParameterIds":["1340"],"usageParameterIds":[]}"""))
    // The update replaces group 3's links, leaving class 1340 and no usages.
    assertEquals(link(3, Seq("1340"), Nil), links(2))
    assertEquals(Seq("Herbicides", "u2"), Seq("name", "author").map(f => (call("parameterGroup.getAllParameterGroup", "{}")(2) \ f).as[String]))
    assertEquals(Json.obj("delete" -> 3, "code" -> 2), call("parameterGroup.deleteWithLink", """{"id":2}"""))
    // Group 1 lost class 1340, which now belongs to group 3, and group 2 is gone along with its
    // links.
    assertEquals(Json.arr(link(1, Nil, Seq("1350")), link(3, Seq("1340"), Nil)), links)
  }

  @Test def selections(): Unit = {
    assertEquals(Json.obj("insert" -> 1), call("selection.create", """{"name":"Nitrates","parameters":["1340","1339"]}"""))
    // The parameters come back in the order they were sent.
    assertEquals(Json.arr(Json.obj("code" -> 1, "name" -> "Nitrates", "parameters" -> Seq("1340", "1339"))), call("selection.getAll", "{}"))
  }

  @Test def badInputsAnswer400(): Unit = {
    Seq("parameterGroup.create", "parameterGroup.update", "parameterGroup.deleteWithLink", "selection.create").foreach(route =>
      assertEquals(route, Json.obj("error" -> 400), call(route, """{"parameterGroup":{"code":"x"},"classParameterIds":[],"parameters":{}}""")))
    // A create without usageParameterIds answers 400, and the count below shows that no group was
    // stored.
    assertEquals(Json.obj("error" -> 400), call("parameterGroup.create", """{"user":"u","parameterGroup":{"name":"G"},"classParameterIds":[]}"""))
    assertEquals(2, call("parameterGroup.getAllParameterGroup", "{}").as[Seq[JsValue]].size)
  }
}
