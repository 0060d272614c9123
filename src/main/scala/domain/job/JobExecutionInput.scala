/*
 * Decodes JSON into a job execution record that ties an execution id and date to a job id.
 */
package domain.job

import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Json, Reads}

case class JobExecutionInput(id: Long, date: DateTime, jobId : Long)

object JobExecutionInput {
  /**
   * The macro reader expects JSON keys named exactly id, date and jobId.
   */
  implicit val readJobExecutionInput: Reads[JobExecutionInput] = Json.reads[JobExecutionInput]
}
