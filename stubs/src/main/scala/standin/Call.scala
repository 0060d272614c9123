// Stand-in for the gateway that calls this service over RabbitMQ: sends one message and prints the reply.
package standin

import java.util.UUID
import java.util.concurrent.{ArrayBlockingQueue, TimeUnit, TimeoutException}

import com.rabbitmq.client.{AMQP, CancelCallback, DeliverCallback}
import rpc.Main

import scala.collection.JavaConverters._

object Call {
  /** Publishes the message under the route key, with the headers module and user, and waits for the reply. */
  def call(routeKey: String, message: String, user: String, module: String = "REFERENTIAL"): String = {
    val connection = Main.connection()
    try {
      val channel = connection.createChannel()
      val replyQueue = channel.queueDeclare().getQueue
      val correlationId = UUID.randomUUID().toString
      val replies = new ArrayBlockingQueue[String](1)
      val deliver: DeliverCallback = (_, delivery) =>
        if (delivery.getProperties.getCorrelationId == correlationId) replies.offer(new String(delivery.getBody, "UTF-8"))
      channel.basicConsume(replyQueue, true, deliver, (_ => ()): CancelCallback)
      val properties = new AMQP.BasicProperties.Builder().correlationId(correlationId).replyTo(replyQueue)
        .headers(Map[String, AnyRef]("module" -> module, "user" -> user).asJava).build()
      channel.basicPublish(Main.config.getString("rabbitmq.exchange"), routeKey, properties, message.getBytes("UTF-8"))
      Option(replies.poll(60, TimeUnit.SECONDS)).getOrElse(throw new TimeoutException(s"No reply to $routeKey"))
    } finally connection.close()
  }

  /** Arguments: route key, JSON message, user. */
  def main(args: Array[String]): Unit = println(call(args(0), args.lift(1).getOrElse("{}"), args.lift(2).getOrElse("admin")))
}
