/*
 * Tests sector create, read, update, delete and count, starting from one seeded sector. Bad ids
 * answer 400 and unknown ids 404.
 */
import Fixture._
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.Json

class SectorTest {
  @Before def fill(): Unit = sql("delete from secteurs", "insert into secteurs values (1, 'Nord', null)")

  @Test def createGetUpdateDeleteAndCount(): Unit = {
    // Create returns the count triple plus the new id, 2, which follows seeded sector 1.
    assertEquals(Json.obj("update" -> 0, "insert" -> 1, "delete" -> 0, "id" -> 2), call("sector.create", """{"name":"Sud","comment":"c"}"""))
    assertEquals(Json.obj("id" -> 2, "name" -> "Sud", "comment" -> "c"), call("sector.getSector", """{"id":2}"""))
    assertEquals(Json.obj("update" -> 1, "insert" -> 0), call("sector.update", """{"id":1,"sector":{"name":"Est"}}"""))
    // Sector 1's null comment is omitted from the reply rather than sent as null.
    assertEquals(Json.arr(Json.obj("id" -> 1, "name" -> "Est"), Json.obj("id" -> 2, "name" -> "Sud", "comment" -> "c")), call("sector.getAll", "{}"))
    assertEquals(Json.toJson(2), call("sector.getCount", "{}"))
    assertEquals(Json.obj("update" -> 0, "insert" -> 0, "delete" -> 1), call("sector.delete", """{"id":1}"""))
    assertEquals(Json.toJson(1), call("sector.getCount", "{}"))
  }

  @Test def badOrUnknownSectors(): Unit = {
    assertEquals(Json.obj("error" -> 404), call("sector.getSector", """{"id":9}"""))
    // A string id answers 400 on all four routes.
    Seq("getSector", "update", "create", "delete").foreach(m => assertEquals(m, Json.obj("error" -> 400), call(s"sector.$m", """{"id":"x"}""")))
  }
}
