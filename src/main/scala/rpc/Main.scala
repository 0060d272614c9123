/*
 * Runs the service as a RabbitMQ RPC server. A Guice injector supplies the database and the HTTP
 * client and builds each listed controller. Every public method of a controller that has the
 * handler signature becomes a route keyed "<controller>.<method>". serve binds those keys to a
 * durable queue on a topic exchange. For each delivery, answer looks up the routing key, parses
 * the body as JSON and runs the handler, and the reply goes to the message's replyTo queue. main
 * must build the injector before the routes and the routes before serve, because the consumer only
 * ever uses the table it is given.
 */
package rpc

import akka.actor.ActorSystem
import akka.stream.ActorMaterializer
import com.google.inject.{AbstractModule, Guice, Injector}
import com.rabbitmq.client._
import com.typesafe.config.{Config, ConfigFactory}
import play.api.db.{Database, Databases}
import play.api.libs.json.{JsValue, Json}
import play.api.libs.ws.WSClient
import play.api.libs.ws.ahc.AhcWSClient

import scala.collection.JavaConverters._

/**
 * Starts the service: the Guice injector, the route table of every controller's handlers, and the RabbitMQ RPC.
 */
object Main {
  /**
   * The arguments are the parsed body, every header, the module header and the user header. The
   * returned String is the JSON text of the reply.
   */
  type Handler = (JsValue, Map[String, Any], String, String) => String

  /**
   * Lazy, so the configuration is loaded on first use. The db and rabbitmq keys must be present,
   * or getString throws.
   */
  lazy val config: Config = ConfigFactory.load()

  /**
   * Only the classes in this list get routes. A controller left out is unreachable, even if Guice
   * could build it.
   */
  val controllers: Seq[Class[_]] = Seq(
    classOf[bravaLio.BravaLioController],
    classOf[city.controller.CityController],
    classOf[contributor.controller.ContributorGroupController],
    classOf[cultures.CulturesController],
    classOf[cultures.CulturesFamilyController],
    classOf[cultures.CulturesRPGController],
    classOf[cultures.CulturesVentilationsController],
    classOf[cultures.MatriceRefController],
    classOf[cultures.RPGController],
    classOf[departments.controller.DepartmentController],
    classOf[fieldMode.FieldModeController],
    classOf[fraction.FractionController],
    classOf[galmeFen.GalmeFenController],
    classOf[her.controller.HERController],
    classOf[landmark.LandmarkController],
    classOf[location.controller.LocationController],
    classOf[method.MethodController],
    classOf[network.NetworkController],
    classOf[parameter.ParameterGroupController],
    classOf[parameter.SelectionController],
    classOf[qualification.QualificationController],
    classOf[quality.state.QualitometerQualityController],
    classOf[remark.RemarkController],
    classOf[sector.SectorController],
    classOf[state.StateController],
    classOf[stationType.StationTypeController],
    classOf[status.StatusController],
    classOf[support.SupportController],
    classOf[torteRo.controller.TorteRoController],
    classOf[typeStation.TypeStationController],
    classOf[unit.UnitController],
    classOf[watershed.controller.WatershedController]
  )

  /**
   * Each call builds a new injector, and with it a new Database and new ActorSystem instances, so
   * main calls it once.
   */
  def injector(): Injector = Guice.createInjector(new AbstractModule {
    override def configure(): Unit = {
      // The Database is bound as a single instance, so every DAO that injects it shares it.
      bind(classOf[Database]).toInstance(Databases("org.postgresql.Driver", config.getString("db.url"),
        config = Map("username" -> config.getString("db.user"), "password" -> config.getString("db.password"))))
      // The WS client gets its own ActorSystem, named ws, to back the materializer it runs on.
      bind(classOf[WSClient]).toInstance(AhcWSClient()(ActorMaterializer()(ActorSystem("ws"))))
    }
  })

  /** "HERController" gives "her", "CulturesRPGController" gives "culturesRPG". */
  def routeName(controller: Class[_]): String = {
    // Example: TorteRoController gives TorteRo, which is not all capitals, so only its first
    // letter is lowered, giving torteRo.
    val name = controller.getSimpleName.stripSuffix("Controller")
    if (name == name.toUpperCase) name.toLowerCase else name.head.toLower + name.tail
  }

  /** One entry per handler: key "<controller>.<method>". */
  def routes(injector: Injector): Map[String, Handler] = controllers.flatMap { controller =>
    // Guice builds one instance per controller, and all of that controller's routes share it.
    val instance = injector.getInstance(controller)
    // Methods are chosen by reflection on the return type and exactly four erased parameter types,
    // so the key and value types of the Map are not checked. toMap keeps the last entry when two
    // keys coincide.
    controller.getMethods.toSeq.filter(m => m.getReturnType == classOf[String] &&
      m.getParameterTypes.toSeq == Seq(classOf[JsValue], classOf[Map[_, _]], classOf[String], classOf[String]))
      .map(m => s"${routeName(controller)}.${m.getName}" -> ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        m.invoke(instance, message, headers, module, user).asInstanceOf[String]))
  }.toMap

  def connection(): Connection = {
    val factory = new ConnectionFactory()
    factory.setHost(config.getString("rabbitmq.host"))
    factory.setPort(config.getInt("rabbitmq.port"))
    factory.newConnection()
  }

  /** Answers a message: unknown key {"error":404}, a handler that throws {"error":500}. */
  def answer(routes: Map[String, Handler], key: String, body: String, headers: Map[String, Any]): String =
    // Example: the key city.foo arrives through the city.* binding, finds no entry and answers
    // {"error":404}.
    routes.get(key) match {
      case None => Json.obj("error" -> 404).toString
      case Some(handler) =>
        // The module and user arguments are null when their header is absent. Json.parse runs
        // inside the try, so a body that is not JSON also answers 500.
        try handler(Json.parse(body), headers, headers.get("module").map(_.toString).orNull, headers.get("user").map(_.toString).orNull)
        catch { case e: Throwable => e.printStackTrace(); Json.obj("error" -> 500).toString }
    }

  /**
   * Serves the routes on the queue of the settings, bound on the topic exchange with every route key, and with
   * "<controller>.*" so that an unknown method of a known controller gets its 404.
   */
  def serve(routes: Map[String, Handler]): Connection = {
    val conn = connection()
    val channel = conn.createChannel()
    val exchange = config.getString("rabbitmq.exchange")
    val queue = config.getString("rabbitmq.queue")
    // The exchange is declared durable, and declaring it again with the same arguments reuses the
    // existing one on restart.
    channel.exchangeDeclare(exchange, BuiltinExchangeType.TOPIC, true)
    // The queue is durable, not exclusive and not auto-deleted, so it outlives this connection.
    channel.queueDeclare(queue, true, false, false, null)
    // The keys city.get and city.getAll give the bindings city.get, city.getAll and city.* once. A
    // topic * matches exactly one word, so a key like city.a.b is never delivered here.
    routes.keys.flatMap(key => Seq(key, key.takeWhile(_ != '.') + ".*")).foreach(channel.queueBind(queue, exchange, _))
    // With autoAck true, a message is acknowledged on delivery, so one lost while being handled is
    // not redelivered.
    channel.basicConsume(queue, true, new DefaultConsumer(channel) {
      override def handleDelivery(tag: String, envelope: Envelope, properties: AMQP.BasicProperties, body: Array[Byte]): Unit = {
        // Each header value is turned into a String through toString. A message with no headers
        // gives an empty map.
        val headers = Option(properties.getHeaders).map(_.asScala.toMap.mapValues(v => v.toString: Any)).getOrElse(Map[String, Any]())
        // The routing key, not any body field, chooses the handler. The body is decoded as UTF-8.
        val reply = answer(routes, envelope.getRoutingKey, new String(body, "UTF-8"), headers)
        // A message without replyTo is still handled but gets no reply. The reply goes through the
        // default exchange and echoes correlationId, so the caller can match it to its request.
        if (properties.getReplyTo != null) channel.basicPublish("", properties.getReplyTo,
          new AMQP.BasicProperties.Builder().correlationId(properties.getCorrelationId).build(), reply.getBytes("UTF-8"))
      }
    })
    // The open connection is returned, so the caller can close it to stop consuming.
    conn
  }

  def main(args: Array[String]): Unit = {
    val table = routes(injector())
    serve(table)
    // table.size counts routes, not controllers.
    println(s"Serving ${table.size} routes on queue ${config.getString("rabbitmq.queue")}")
  }
}
