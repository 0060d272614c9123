/*
 * Decodes JSON into a job record; a missing or null jobType or login becomes None.
 */
package domain.job

import play.api.libs.json.{Json, Reads}

case class JobInput (id:Long, jobType : Option[String], login : Option[String])

object JobInput {
  implicit val readJobInput: Reads[JobInput] = Json.reads[JobInput]
}
