/*
 * Handles watershed requests: each public method takes a JSON message plus header, module and user
 * arguments, validates the message with a Play JSON reader, calls the injected DAOs and returns
 * its answer as a JSON string. Reads, counts, creation, update, deletion, replacement and purge go
 * straight to the watershed DAO, while getStations gathers quality, piezometric and hydrometric
 * stations of one watershed. synchronise pulls two referential lists over HTTP, and uploadCSV and
 * uploadXML decode a base64 file taken from the message. After writing, these imports stamp the
 * matching Sandre referential record. Unreadable messages are answered with an object holding an
 * error code, and the handlers share no mutable state.
 */
package watershed.controller

import com.google.inject.Inject
import fr.aquasys.daeau.hydrometry.itf.HydrologicalStationDao

import scala.concurrent.duration._
import fr.aquasys.daeau.hydrometry.model.HydroStation
import fr.aquasys.daeau.piezometry.itf.PiezometerDaeau
import fr.aquasys.daeau.piezometry.model.Piezometer
import domain.output.StationOutput
import fr.aquasys.daeau.quality.itf.QualitometerDao
import fr.aquasys.daeau.quality.model.Qualitometer
import fr.aquasys.daeau.referentials.watershed.itf.WatershedDao
import fr.aquasys.daeau.referentials.watershed.model._
import fr.aquasys.rabbitmq.util.LogUtil
import org.apache.commons.codec.binary.Base64
import org.joda.time.DateTime
import org.json.XML
import referencial.ReferencialUtil
import play.api.libs.json._
import play.api.libs.ws.WSClient
import sandre.dao.ReferentialSandreCodeDao
import sandre.model.ReferentialSandreCode
import _root_.util.ErrorUtil
import watershed.itf.RefWatershedDao
import watershed.model._

import scala.concurrent.Await
import scala.io.{BufferedSource, Source}

/**
 * Dependencies arrive as implicit constructor parameters, so the reads and writes used by the
 * handlers can draw on them.
 */
class WatershedController @Inject()(implicit watershedDao: WatershedDao,
                                    logUtil: LogUtil, referentialSandreCodeDao: ReferentialSandreCodeDao,
                                    piezometerDaeau: PiezometerDaeau, qualitometerDao : QualitometerDao,
                                    hydrologicalStationDao: HydrologicalStationDao, refWatershedDao: RefWatershedDao,
                                    ws: WSClient) {

	/**
	 * The id is read as a Double through Watershed.idRead. A known id returns the watershed as
	 * JSON, an unknown one returns {"error":204}, and an unreadable message returns {"error":404}.
	 */
	def get(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
		message.validate(Watershed.idRead) match {
			case s: JsSuccess[Double] =>
				val watershedId = s.get
				watershedDao.get(watershedId) match {
					case Some(watershed) =>
						logUtil.info("Return watershed " + watershed.id)
						Json.toJson(watershed).toString()
					case None =>
						logUtil.info("Watershed not found " + watershedId)
						Json.obj("error" -> 204).toString()
				}
			case e: JsError =>
				logUtil.info("Bad request : " + JsError.toJson(e).toString())
				Json.obj("error" -> 404).toString()
		}
	}

	def getAllPublic(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

		// Writes pairs as two-element JSON arrays
		implicit def tuple2Writes[A, B](implicit a: Writes[A], b: Writes[B]): Writes[(A, B)] =
			// Being local and implicit, this is in scope only inside getAllPublic; for example the
			// pair (1, "a") is written as [1,"a"].
			new Writes[(A, B)] {
				def writes(tuple: (A, B)) = JsArray(Seq(a.writes(tuple._1), b.writes(tuple._2)))
			}

		// Input that does not match SearchCriterias is answered with error 400.
		val result = message.validate(SearchCriterias.reads)
			.getOrElse(return ErrorUtil.getJsonError(logUtil, "Can't read search criterias", 400))

		// Each flag is true when its keyword appears in criterias. For ["city","epci"], only
		// citySearch and epciSearch are set, and the DAO gets all five flags together with the
		// free-text input and the geolocation.
		val citySearch = result.criterias.exists(_ == "city")
		val stationSearch = result.criterias.exists(_ == "station")
		val watershedSearch = result.criterias.exists(_ == "watershed")
		val departmentSearch = result.criterias.exists(_ == "department")
		val epciSearch = result.criterias.exists(_ == "epci")

		Json.toJson(refWatershedDao.getAllPublic(result.input, citySearch, stationSearch,
																						 watershedSearch, departmentSearch, epciSearch,
																						 result.geolocation)).toString()
	}

	def getAll(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
		Json.toJson(watershedDao.getAll).toString()
	}

	def getCount(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
		Json.toJson(watershedDao.getCount).toString()
	}

	def getStations(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
		message.validate(Watershed.idRead) match {
			case s: JsSuccess[Double] =>
				val watershedId = s.get

				val qualitometers: Seq[Qualitometer] = qualitometerDao.getByWaterShed(watershedId)
				val qualitometerList = qualitometers.map(q => StationOutput.toStationOutput(q))

				val piezometers: Seq[Piezometer] = piezometerDaeau.getByWaterShed(watershedId)
				val piezometerList = piezometers.map(p => StationOutput.toStationOutput(p))

				val hydrometers: Seq[HydroStation] = hydrologicalStationDao.getByWaterShed(watershedId)
				val hydroList = hydrometers.map(h => StationOutput.toStationOutput(h))

				// Stations come out in a fixed order: qualitometers, then piezometers, then
				// hydrometric stations, all in the common StationOutput form.
				val result = qualitometerList ++ piezometerList ++ hydroList

				Json.toJson(result).toString()
			case e: JsError =>
				logUtil.info("Bad request : " + JsError.toJson(e).toString())
				Json.obj("error" -> 404).toString()
		}
	}

	def create(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
		message.validate[WatershedInput] match {
			case s: JsSuccess[WatershedInput] =>
				val watershedInput = s.get
				// The watershed is built with id 0, and the answer copies in the id the DAO
				// returns, so a returned 12 gives a watershed with id 12. If the DAO returns None,
				// the answer is error 500.
				val watershed = WatershedInput.toWatershedInput(0, watershedInput)

				watershedDao.create(watershed) match {
					case Some(id) =>
						logUtil.info("Create watershed " + id)
						Json.toJson(watershed.copy(id = id.toInt)).toString()
					case None =>
						logUtil.error("Error to insert watershed ")
						Json.obj("error" -> 500).toString()
				}
			case e: JsError =>
				logUtil.info("Bad request : " + JsError.toJson(e).toString())
				Json.obj("error" -> 404).toString()
		}
	}

	def update(message : JsValue, headers: Map[String, Any], module: String, user: String) : String = {
		message.validate(WatershedInput.readUpdateWatershed).fold(
			error => {
				logUtil.error(s"Can't get watershed :\n${JsError.toJson(error).toString()}")
				Json.obj("error" -> 400).toString()
			},
			watershedToUpdate => {
				// readUpdateWatershed yields a pair of id and input. The id must already exist;
				// otherwise nothing is written and error 404 is returned.
				val watershedIdUpdate = watershedToUpdate._1

				watershedDao.get(watershedIdUpdate) match {
					case Some(_) =>
						val update = watershedDao.update(WatershedInput.toWatershedInput(watershedIdUpdate, watershedToUpdate._2))
						// Insert is fixed at 0 because this path only updates.
						Json.obj("update" -> update, "insert" -> 0).toString()
					case None =>
						Json.obj("error" -> 404).toString()
				}
			})
	}

	def delete(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
		message.validate(Watershed.idRead).fold(
			error => {
				logUtil.error(s"Error validate Json to get watershed : \n${JsError.toJson(error).toString()}")
				Json.obj("error" -> 400).toString()
			},
			validate => {
				val result = watershedDao.delete(validate)
				// The DAO's delete result is reported under "delete", with update and insert fixed
				// at 0.
				Json.obj("update" -> 0, "insert" -> 0, "delete" -> result).toString()
			}
		)
	}
	def getCountDelete(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
		message.validate(Watershed.idRead).fold(
			error => {
				logUtil.error(s"Error validate Json to get watershed : \n${JsError.toJson(error).toString()}")
				Json.obj("error" -> 400).toString()
			},
			validate => {
				val result = watershedDao.getCountDelete(validate)
				Json.obj("value" -> result).toString()
			}
		)
	}
	def purge(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
		Json.obj("purge" -> watershedDao.purge).toString()
	}

	def replace(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
		message.validate(Watershed.replaceIdsRead).fold(
			error => {
				logUtil.error(s"Error validate Json to replace watershed : \n${JsError.toJson(error).toString()}")
				Json.obj("error" -> 400).toString()
			},
			codeReplace => {
				// replaceIdsRead yields a pair that is passed in the same order to the DAO's
				// replace, and its result is reported as the update count.
				val result = watershedDao.replace(codeReplace._1, codeReplace._2)
				Json.obj("update" -> result, "insert" -> 0, "delete" -> 0).toString()
			}
		)
	}

	/**
	 * fieldUser is a triple: the first element names the referential record to stamp, the second
	 * is the updating user, and the third is an optional flag, taken as false when absent, that is
	 * handed to synchro.
	 */
	def synchronise(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
		message.validate(ReferentialSandreCode.fieldUserReads).fold(

			error => ErrorUtil.getJsonError(logUtil, "Can't get user for update WaterShed referential", 400) ,
			fieldUser => {

				val url :String = s"${ReferencialUtil.url}/data/referential/allwatershed"
				val ssWatershedUrl :String = s"${ReferencialUtil.url}/data/referential/allsswatershed"
				try{
					// Each request has a five-minute request timeout and a five-minute Await
					// limit, and the two lists are fetched one after the other. A timeout throws
					// into the catch below, which gives error 500.
					var res = Await.result(ws.url(url)
						.withHeaders("Authorization" -> "AUTHORIZATION_TOKEN").withRequestTimeout(5 minutes).get(), 5 minutes)
					var samples = res.json
					// A payload that fails validation is logged and thrown, so the catch below
					// answers error 500 before synchro runs.
					val tabWaterShed = samples.validate(WaterShedSandre.reads).fold(
						error => {
							logUtil.error("Errors: " + JsError.toJson(error).toString())
							throw JsResultException(error)
						},
						watersheds => watersheds
					)

					res = Await.result(ws.url(ssWatershedUrl)
						.withHeaders("Authorization" -> "AUTHORIZATION_TOKEN").withRequestTimeout(5 minutes).get(), 5 minutes)
					samples = res.json
					val tabSsWaterShed = samples.validate(SsWaterShedSandre.read).fold(
						error => {
							logUtil.error("Errors: " + JsError.toJson(error).toString())
							throw JsResultException(error)
						},
						watersheds => watersheds
					)
					// synchro runs before the referential lookup, so its changes stand even when
					// the record is missing and the answer is error 400. On success, the record is
					// stamped with version 3.1, the current time and the user, and the answer
					// gives the two counts synchro returns.
					val result = watershedDao.synchro(tabWaterShed,tabSsWaterShed, fieldUser._3.getOrElse(false))
					referentialSandreCodeDao.get(fieldUser._1) match {
						case Some(ref) =>
							val copyRef: ReferentialSandreCode = ref.copy(version = Some("3.1"), updateDate = Some(new DateTime()), updateUser = Some(fieldUser._2))
							referentialSandreCodeDao.update(copyRef)
							Json.obj("update"-> result._1, "insert" -> result._2).toString()
						case None =>
							Json.obj("error" -> 400).toString()
					}

				} catch {
					// Any exception, including the JsResultException thrown for a rejected
					// payload, is printed, logged with its stack trace and answered with error
					// 500.
					case e : java.lang.Exception =>
						println(e)
						logUtil.error(e.getMessage + ":\n" + e.getStackTrace.mkString("\n"))
						Json.obj("error" -> 500).toString()
				}
			}
		)

	/**
		* Upload a CSV file of watersheds and create or update them
		*
		* @param message Message from rabbitmq
		* @param headers Headers from rabbitmq
		* @param module Module return from rabbitmq
		* @param user User return from rabbitmq
		* @return A result for user
		*/
	def uploadCSV(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
		message.validate[WatershedFile].fold(
			error => {
				fr.aquasys.rabbitmq.util.ErrorUtil.jsonError("Can't validate import watershed csv object", 400,
					logUtil=logUtil)
			},
			watershedFile => {

				// The content is a data URL, so everything up to and including "base64," is
				// dropped. For "data:text/csv;base64,QUJD", indexOf gives 14 and index is 21,
				// which leaves "QUJD". Without the marker, indexOf gives -1 and only the first six
				// characters are dropped.
				val index: Int = watershedFile.fileContent.indexOf("base64,") + 7
				val bufferedSource: Source = Source.fromBytes(Base64.decodeBase64(watershedFile.fileContent.drop(index)),"UTF-8")

				var nbWatershedsInsert: Int = 0
				var nbWatershedsUpdate: Int = 0
				// drop(1) skips the header row, and the decoded bytes are read as UTF-8 lines.
				for (line <- bufferedSource.getLines.drop(1)) {
					// The positive limit keeps trailing empty fields: "a;;" splits into three
					// fields instead of one, so column indexes stay stable.
					val csvLine: Array[String] = line.split(";", 10000)

					// Quotes are stripped before parsing, so "\"12\"" gives 12.0. Any non-numeric
					// text becomes -1.
					val id = try{csvLine(4).replaceAll("\"", "").toDouble} catch {case _: Exception => -1}
					// Rows whose id column cannot be parsed are skipped without being counted or
					// logged.
					if(id != -1){
						try {
							// Only the id and the text of the seventh column are taken; the
							// remaining six fields stay None.
							val watershed = WatershedFileInput(id, csvLine(6).replaceAll("\"", ""),
								None, None, None, None, None, None
							)
							// A found record is updated and counted. A missing one is created only
							// when insertOrUpdate is set, so when it is false such rows are
							// dropped without a count.
							watershedDao.get(csvLine(0).toInt) match {
								case Some(_) =>
									watershedDao.update(WatershedFileInput.toWatershed(watershed))
									nbWatershedsUpdate += 1
								case None =>
									if (watershedFile.insertOrUpdate) {
										watershedDao.create(WatershedFileInput.toWatershed(watershed))
										nbWatershedsInsert += 1
									}
							}
						} catch {
							// A failure in one row, such as one with fewer than seven columns, is
							// logged and the loop moves on to the next row.
							case ex: Exception =>
								logUtil.error(ex.getMessage + ":\n" + ex.getStackTrace.mkString("\n"))
						}
					}
				}
				bufferedSource.close
				Json.obj("insertWatersheds" -> nbWatershedsInsert, "updateWatersheds" -> nbWatershedsUpdate).toString()
			}
		)
	}

	/**
		* Upload an XML file of watersheds and synchronise them
		*
		* @param message Message from rabbitmq
		* @param headers Headers from rabbitmq
		* @param module Module return from rabbitmq
		* @param user User return from rabbitmq
		* @return A result for user
		*/
	def uploadXML(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
		message.validate[WatershedFile].fold(
			error => {
				fr.aquasys.rabbitmq.util.ErrorUtil.jsonError("Can't validate import watershed xml object", 400,
					logUtil=logUtil)
			},
			watershedFile => {

				val index: Int = watershedFile.fileContent.indexOf("base64,") + 7
				val bufferedSource: Source = Source.fromBytes(Base64.decodeBase64(watershedFile.fileContent.drop(index)),"UTF-8")
				try {
					var textXml: String = ""
					bufferedSource.getLines.foreach((line) => {
						textXml = textXml + line
					})
					// Lines are joined without separators. The schemeAgencyID attribute is removed
					// so that org.json turns each element into a plain value rather than an object
					// holding the attribute and a content key.
					val jsObject = XML.toJSONObject(textXml.replace(" schemeAgencyID=\"SANDRE\">", ">")).toString

					val samples = Json.parse(jsObject)

					val RESULT_REFERENCIAL_UPPERCASE: String = "REFERENTIELS"
					val RESULT_REFERENCIAL: String = "Referentiel"
					val RESULT_WATERSHED: String = "Element"

					// A missing REFERENTIELS/Referentiel/Element path gives an empty list. A
					// present one that fails SandreWatershed.read throws from get and ends in
					// error 500 through the catch.
					val tabWatersheds: Seq[SandreWatershed] =
						(samples \ RESULT_REFERENCIAL_UPPERCASE \ RESULT_REFERENCIAL \ RESULT_WATERSHED).toOption match {
							case Some(call) =>
								val result = call.validate(SandreWatershed.read)
								if (result != null ) result.get else List()
							case _ =>
								List()
						}
					// synchro returns a pair whose first element is the update count and whose
					// second is the insert count, as mapped into the answer below.
					val nbWatersheds: (Int, Int) = refWatershedDao.synchro(tabWatersheds, watershedFile.insertOrUpdate)
					// The BASSINS_VERSANTS record, if present, is stamped with version 2, the
					// current time and the file's user. If it is absent, the import still answers
					// with its counts.
					referentialSandreCodeDao.get("BASSINS_VERSANTS") match {
						case Some(ref) =>
							val copyRef: ReferentialSandreCode = ref.copy(version = Some("2"), updateDate = Some(new DateTime()), updateUser = watershedFile.user)
							referentialSandreCodeDao.update(copyRef)
						case _ =>
					}

					bufferedSource.close
					Json.obj("insertWatersheds" -> nbWatersheds._2, "updateWatersheds" -> nbWatersheds._1).toString()
				} catch {
					case ex: Exception =>
						// Any exception from decoding, parsing or the DAOs becomes error 500,
						// carrying the message and stack trace.
						fr.aquasys.rabbitmq.util.ErrorUtil.jsonError(ex.getMessage + ":\n" + ex.getStackTrace.mkString("\n"), 500,
							logUtil=logUtil)
				}
			}
		)
	}
}
