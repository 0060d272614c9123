import play.api.db.Database
import play.api.libs.json.{JsValue, Json}
import rpc.Main

/** The route table of the start, its database, and one call helper. */
object Fixture {
  lazy val injector = Main.injector()
  lazy val routes = Main.routes(injector)
  lazy val database = injector.getInstance(classOf[Database])
  /** The remote-APIs stand-in, started once for every test class that needs it, unless one already serves its port. */
  lazy val remoteApis = scala.util.control.Exception.catching(classOf[java.net.BindException]).opt(standin.RemoteApis.start())

  /** Calls a route as the RPC does and parses its reply. */
  def call(key: String, message: String, user: String = "admin"): JsValue =
    Json.parse(Main.answer(routes, key, message, Map("module" -> "REFERENTIAL", "user" -> user)))

  def sql(statements: String*): Unit = database.withConnection { c => statements.foreach(c.createStatement().execute(_)) }
}
