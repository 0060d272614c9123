// Replaces the maker's RabbitMQ helpers library (fr.aquasys.rabbitmq): logging, JSON errors, topics; called members only.
package fr.aquasys.rabbitmq {

  package util {

    import javax.inject.Singleton
    import play.api.libs.json.Json

    @Singleton
    class LogUtil {
      def info(message: String): Unit = api.LogUtil.info(message)
      def error(message: String): Unit = api.LogUtil.error(message)
      def debug(message: String): Unit = api.LogUtil.log("DEBUG", message)
      def printError(throwable: Throwable): Unit = throwable.printStackTrace()
    }

    object ErrorUtil {
      def jsonError(message: String, code: Int, logUtil: LogUtil = new LogUtil): String = {
        logUtil.error(message)
        Json.obj("error" -> code).toString
      }
    }

    @Singleton
    class SSEUtil
  }

  package api {

    import com.rabbitmq.client.{Channel, ConnectionFactory}
    import com.typesafe.config.ConfigFactory

    object LogUtil {
      def log(level: String, message: String): Unit = System.err.println(s"[$level] $message")
      def info(message: String): Unit = log("INFO", message)
      def error(message: String): Unit = log("ERROR", message)
    }

    trait Producer {
      lazy val producerChannel: Channel = {
        val config = ConfigFactory.load()
        val factory = new ConnectionFactory()
        factory.setHost(config.getString("rabbitmq.host"))
        factory.setPort(config.getInt("rabbitmq.port"))
        factory.newConnection().createChannel()
      }

      def sendTopic(routingKey: String, message: String): Unit =
        producerChannel.basicPublish(ConfigFactory.load().getString("rabbitmq.exchange"), routingKey, null, message.getBytes("UTF-8"))
    }

    trait Topic {
      val logUtil: util.LogUtil = new util.LogUtil

      def initTopic(): (String, (String, play.api.libs.json.JsValue) => Unit)
    }

    package constant {
      object JobRouting {
        val JOB_EXECUTION_COMPLETE = "job.execution.complete"
      }
    }
  }
}
