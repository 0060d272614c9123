/*
 * Sends location.getLocationWithAdress messages through the fixture's route table and checks the
 * replies: coordinates for a known address, an empty object for unmatched or incomplete addresses,
 * and error 400 when the address is missing.
 */
import Fixture._
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.Json

class LocationTest {
  // Evaluating the lazy value starts the remote APIs server before any test of this class runs.
  remoteApis

  @Test def locatesAnAddress(): Unit = {
    assertEquals(Json.obj("x" -> -1.556, "y" -> 47.2135),
      call("location.getLocationWithAdress", """{"address":{"address":"rue de la paix","city":"Nantes"},"cityCode":"44109"}"""))
  }

  @Test def unmatchedOrBadAddresses(): Unit = {
    assertEquals(Json.obj(), call("location.getLocationWithAdress", """{"address":{"address":"rue de la paix"},"cityCode":"69382"}"""))
    assertEquals(Json.obj(), call("location.getLocationWithAdress", """{"address":{}}"""))
    assertEquals(Json.obj("error" -> 400), call("location.getLocationWithAdress", """{"cityCode":"44109"}"""))
  }
}
