package domain

import play.api.libs.json.{Reads, __}

object ModelInput {
  /**
   * The job execution id of a job message.
   */
  implicit val defaultRead: Reads[Long] = (__ \ "jobExecutionId").read[Long]
}
