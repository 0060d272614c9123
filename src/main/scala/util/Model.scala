/*
 * Runs a topic message handler: each message is read for its job execution id, passed to execute,
 * and then a completion event is published. initTopic pairs the routing key with executeWrapper,
 * and subclasses supply getRoutingKey and execute.
 */
package util

import play.api.libs.json.{JsError, JsSuccess, JsValue, Json}
import fr.aquasys.rabbitmq.api.constant.JobRouting.JOB_EXECUTION_COMPLETE
import domain.ModelInput._
import fr.aquasys.rabbitmq.api.{LogUtil, Producer, Topic}

trait Model extends Producer with Topic {

  def getRoutingKey(): String
  def executeWrapper(routingKey: String, message: JsValue): Unit = {

    message.validate(defaultRead) match {
      case success: JsSuccess[Long] => {
        try {
          execute(routingKey, message)
        } catch {
          case e: Exception => {
            logUtil.error("Execution n°" + success.get +
              " threw an exception :\n" + e.getMessage + " \n" + e.getStackTrace.map(_.toString).mkString("\n"))
          }
        }

        // Runs whether or not execute threw, so a failed job is still reported complete.
        sendTopic(JOB_EXECUTION_COMPLETE,Json.obj("jobExecutionId" -> success.get ).toString())

      }
      // Without a readable id, execute is skipped and no completion event is sent.
      case e: JsError => {
        LogUtil.error("Error validate Json to get jobExecutionId :\n" + JsError.toJson(e).toString())
      }
    }
  }

  override def initTopic(): (String, (String, play.api.libs.json.JsValue) => Unit) = {
    (getRoutingKey(), executeWrapper)
  }

  def execute(routingKey: String, message: JsValue)
}
