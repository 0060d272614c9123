/*
 * Synchronises watershed records into the bassins_versants table and answers free-text searches
 * over several reference tables. synchro opens one transaction and asks the injected WatershedDao
 * whether each code already exists. It then calls updateWithConnection or insertWithConnection on
 * that same implicit connection. The multi-flag getAllPublic runs one query per enabled category
 * on a single connection and appends a labelled result list for each. Text comparisons upper-case
 * both sides and treat '-' as a space.
 */
package watershed.anorm

import java.sql.Connection

import anorm.SqlParser._
import anorm._
import fr.aquasys.daeau.referentials.watershed.itf.WatershedDao
import javax.inject.Inject
import play.api.db.Database
import watershed.itf.RefWatershedDao
import watershed.model.{SandreWatershed, WatershedAquaDb, geolocalisation}

class AnormRefWatershedDao @Inject()(implicit database: Database,
																		watershedDao: WatershedDao) extends RefWatershedDao {

	override def synchro(listWatersheds : Seq[SandreWatershed], insertandupdate : Boolean) : (Int, Int) = {
		database.withTransaction { implicit c =>
			listWatersheds.foldLeft[(Int, Int)]((0, 0)) { (result, watershed) =>
				watershedDao.get(watershed.CdElement.toDouble) match {
					case Some(e) => updateWithConnection(watershed); (result._1 + 1, result._2)
					case None =>
						if(insertandupdate){
							insertWithConnection(watershed); (result._1, result._2 + 1)
						}else (result._1, result._2)
				}
			}
		}
	}

	/**
	 * Renames the row matching the integer code and returns the affected row count, which is 0
	 * when no row has that code.
	 */
	def updateWithConnection(sandreWatershed:SandreWatershed)(implicit c: Connection): Int = {
		SQL"""update bassins_versants set
             nom = ${sandreWatershed.LbElement}
             where codebv = ${sandreWatershed.CdElement.toInt}""".executeUpdate()

	}

	/**
	 * Returns (1, rows inserted); the first element is the constant 1 whatever the insert did.
	 */
	def insertWithConnection(sandreWatershed:SandreWatershed)(implicit c: Connection) : (Int, Int) = {
		val result: Int =
			SQL"""INSERT INTO bassins_versants(codebv, nom)
                VALUES (
                ${sandreWatershed.CdElement.toInt},
                ${sandreWatershed.LbElement}
                )""".executeUpdate()
		(1, result)
	}

	/**
	 * Reads every code and name from sieau_watershed on a pooled connection, parsing each row with
	 * WatershedAquaDb.parser.
	 */
	override def getAllPublic() : Seq[WatershedAquaDb] = database.withConnection { implicit c =>

		SQL"select code,name from sieau_watershed".as(WatershedAquaDb.parser.*)

	}

	/**
	 * Returns (category, list of (code, optional label)) pairs. A category appears only when its
	 * flag is set, in the order department, city, watershed, station, epci.
	 */
	override def getAllPublic(code : String, citySearch : Boolean, stationSearch : Boolean, watershedSearch : Boolean,
														departmentSearch : Boolean, epciSearch : Boolean, geolocation: Option[geolocalisation]) : Seq[(String, Seq[(String, Option[String])])] = {

		database.withConnection { implicit c =>
			var response = Seq[(String, Seq[(String, Option[String])])]()
			// search patterns, bound as parameters and normalised in SQL (upper case, '-' as ' ')
			val containsPattern = "%" + code + "%"
			val prefixPattern = code + "%"
			// Reads column 1 as a String and column 2 as an optional String; flatten turns each
			// parsed pair into a plain tuple.
			val codeName = get[String](1) ~ get[Option[String]](2)

			// Matches the department name or code as a substring, returning at most 20 rows.
			if (departmentSearch) {
				val dept = SQL" SELECT code_depart, nomdepartement FROM depart_region where replace(upper(nomdepartement), '-', ' ') like replace(upper($containsPattern), '-', ' ')  or code_depart like replace(upper($containsPattern), '-', ' ')  limit 20 "
					.as(codeName.*).map(flatten)
				response ++= Seq(("department", dept))
			}
			// For example, a commune whose name equals the search term also passes the prefix and
			// substring tests. min(index) is 1 for it, so it sorts ahead of partial matches.
			if (citySearch) {
				// The index tiers exact, prefix and substring matches. The outer group by
				// collapses a commune that matches in several tiers and keeps its best tier first.
				val city = SQL""" SELECT codecommune, nom FROM  (
                                                           SELECT codecommune, nom ,1 as index FROM communes where  upper(nom) = replace(upper($code), '-', ' ')  or codecommune =  replace(upper($code), '-', ' ')
                                                           union
                                                           SELECT codecommune, nom,2  as index  FROM communes where  replace(upper(nom), '-', ' ') like replace(upper($prefixPattern), '-', ' ')  or codecommune like  replace(upper($prefixPattern), '-', ' ')
                                                           union
                                                           SELECT codecommune, nom,3  as index  FROM communes where  replace(upper(nom), '-', ' ') like replace(upper($containsPattern), '-', ' ')  or codecommune like  replace(upper($containsPattern), '-', ' ')
                                                           ) gro
                                                           group by codecommune, nom order by min(index) limit 20  """
					.as(codeName.*).map(flatten)
				response ++= Seq(("city", city))
			}
			if (watershedSearch) {
				val ws = SQL"select code,nom from bassins_versants where replace(upper(nom), '-', ' ') like replace(upper($containsPattern), '-', ' ')  or code  like replace(upper($containsPattern), '-', ' ')  limit 20 "
					.as(codeName.*).map(flatten)
				response ++= Seq(("watershed", ws))
			}
			// The four station tables are aliased to the same two columns so they can be combined
			// with union, which also drops duplicate rows. The combined rows are ordered by code,
			// then label, and capped at 20.
			if (stationSearch) {
				val station = SQL""" select  *  from (
                   select  codebss , nom as label from  qualitometres  where replace(upper(nom), '-', ' ') like replace(upper($containsPattern), '-', ' ')  or codebss like replace(upper($containsPattern), '-', ' ')
                  union
                  select  codebss , nom  as label  from piezometres  where replace(upper(nom), '-', ' ') like replace(upper($containsPattern), '-', ' ')  or codebss like replace(upper($containsPattern), '-', ' ')
                  union
                  select  identifiant as codebss , nom  as label  from pluviometres  where replace(upper(nom), '-', ' ') like replace(upper($containsPattern), '-', ' ')  or identifiant like replace(upper($containsPattern), '-', ' ')
                  union
                  select codehydro  as codebss , nom as label   from stations_hydro where replace(upper(nom), '-', ' ') like replace(upper($containsPattern), '-', ' ')  or codehydro like replace(upper($containsPattern), '-', ' ')
                  ) stat
                  order by 1,2 limit 20"""
					.as(codeName.*).map(flatten)
				response ++= Seq(("station", station))
			}
			// Matches on the EPCI name, a member commune's name or its code, and returns numdept
			// as the code. DISTINCT collapses the repeat rows the commune join yields for one
			// EPCI. No row limit is applied.
			if (epciSearch) {
				val epci = SQL"""SELECT DISTINCT e.numdept as codebss, e.nom as label FROM communes c
            INNER JOIN epci_communes ec ON ec.code_commune = c.codecommune
            INNER JOIN epci e ON e.epci = ec.epci
            WHERE replace(upper(e.nom), '-', ' ') LIKE replace(upper($containsPattern), '-', ' ') OR replace(upper(c.nom), '-', ' ') LIKE replace(upper($containsPattern), '-', ' ') OR c.codecommune LIKE replace(upper($containsPattern), '-', ' ')"""
					.as(codeName.*).map(flatten)
				response ++= Seq(("epci", epci))
			}
			response
		}
	}

}
