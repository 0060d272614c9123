package referencial

import com.typesafe.config.ConfigFactory
import rpc.dao.JobDao

object ReferencialUtil {

  /** The base of the remote referential API. */
  lazy val url: String = ConfigFactory.load().getString("referential.url")

  def purgeIsRunning(jobType: String, user: String)(implicit jobDao: JobDao): Boolean = {
    val jobs = jobDao.getAllByType(jobType, user)
    jobs match {
      case Seq() =>
        false
      case job =>
        // Every job of this type is checked for running executions.
        val runningExecutions = jobs.flatMap(job => jobDao.getRunningExecutions(job.id, user))
        runningExecutions match {
          case Seq() =>
            false
          case runningExecutions =>
            true
        }
    }
  }

}
