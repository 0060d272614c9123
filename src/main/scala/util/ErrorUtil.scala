package util

import fr.aquasys.rabbitmq.util.LogUtil

object ErrorUtil {
  /**
   * Logs the message and answers {"error": code}.
   */
  def getJsonError(logUtil: LogUtil, message: String, code: Int): String =
    fr.aquasys.rabbitmq.util.ErrorUtil.jsonError(message, code, logUtil)
}
