/*
 * Declares how jobs of one type, and the running executions of a job, are read for a given user.
 */
package rpc.dao

import domain.job.{JobExecutionInput, JobInput}

trait JobDao {
  def getAllByType(jobType: String, user: String): Seq[JobInput]

  def getRunningExecutions(jobId: Long, user: String): Seq[JobExecutionInput]
}
