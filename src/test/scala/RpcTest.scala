import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.Json
import rpc.Main

class RpcTest {
  @Test def callsThroughRabbitMq(): Unit = {
    val connection = Main.serve(Fixture.routes)
    try {
      assertEquals(8, Json.parse(standin.Call.call("stationType.getStationTypes", "{}", "admin")).as[Seq[play.api.libs.json.JsValue]].size)
      // An unknown route answers 404 over the wire.
      assertEquals("""{"error":404}""", standin.Call.call("stationType.unknown", "{}", "admin"))
      // a body that is not JSON makes the call throw
      assertEquals("""{"error":500}""", standin.Call.call("stationType.getStationTypes", "{", "admin"))
    } finally connection.close()
  }
}
