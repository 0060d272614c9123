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
        // Only the first job of this type is checked. Running executions of any other job of the
        // same type are not seen.
        val jobId = jobs(0).id
        val runningExecutions = jobDao.getRunningExecutions(jobId, user)
        runningExecutions match {
          case Seq() =>
            false
          case runningExecutions =>
            true
        }
    }
  }

}
