/*
 * Models a device record, keyed by a required code with every other attribute optional, and
 * converts it to and from JSON and from database rows. The JSON format and the row parser are
 * implicit, so Play JSON and Anorm calls that need a Device pick them up without naming them. A
 * separate reader pulls just a "code" string out of a JSON payload.
 */
package device.model

import ai.x.play.json.Jsonx
import anorm.{RowParser, SqlParser, ~}
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json._
import ai.x.play.json.Encoders._

/**
 * Only deviceCode has no default, so Device("X") builds a record with all other fields None.
 */
case class Device (deviceCode: String,
                   name: Option[String] = None,
                   mnemonic: Option[String] = None,
                   creationDate: Option[DateTime] = None,
                   contact: Option[String] = None,
                   updateDate: Option[DateTime] = None,
                   state: Option[String] = None,
                   metaDevice: Option[String] = None,
                   typeNetwork: Option[String] = None,
                   finalities: Option[String] = None,
                   nbstations: Option[Int] = None,
                   nbIdStations: Option[Int] = None,
                   spatialHold: Option[String] = None,
                   spatialHoldMiddle: Option[String] = None,
                   protocolName: Option[String] = None,
                   internetLocation: Option[String] = None,
                   publicationDate: Option[String] = None,
                   broadcatingConditions: Option[String] = None,
                   comments: Option[String] = None,
                   downloadingData: Option[String] = None,
                   endExploitationDate: Option[DateTime] = None,
                   descriptiveComment: Option[String] = None)

object Device {
  /**
   * Despite its name, this OFormat both reads and writes, mapping each JSON key to the case class
   * field of the same name.
   */
  implicit val writes : OFormat[Device] = Jsonx.formatCaseClass[Device]
  /**
   * The chain must list columns in the constructor's field order, because the pattern below binds
   * values by position and not by name.
   */
  implicit val parser: RowParser[Device] = {
    // This column is read as a plain String, so a row where it is null or absent makes the whole
    // parse fail instead of giving None.
    SqlParser.get[String]("codedispositif") ~
      SqlParser.get[Option[String]]("nom") ~
      SqlParser.get[Option[String]]("mnemonique") ~
      SqlParser.get[Option[DateTime]]("datecreation")~
      // publicationDate is read as Option[String], not as a DateTime like the other date columns.
      SqlParser.get[Option[String]]("contact") ~
      SqlParser.get[Option[DateTime]]("datemiseajour") ~
      SqlParser.get[Option[String]]("etat") ~
      SqlParser.get[Option[String]]("metadispositif") ~
      SqlParser.get[Option[String]]("typereseau") ~
      SqlParser.get[Option[String]]("finalites") ~
      SqlParser.get[Option[Int]]("nbstations") ~
      SqlParser.get[Option[Int]]("nbindiciatifstations") ~
      SqlParser.get[Option[String]]("emprisespatial") ~
      SqlParser.get[Option[String]]("emprisespatialmilieu") ~
      SqlParser.get[Option[String]]("nomprotocole") ~
      SqlParser.get[Option[String]]("localisationinternet") ~
      SqlParser.get[Option[String]]("datepublication") ~
      SqlParser.get[Option[String]]("conditionsdiffusion") ~
      SqlParser.get[Option[String]]("commentaires") ~
      SqlParser.get[Option[String]]("donneestelechargeables") ~
      SqlParser.get[Option[DateTime]]("datefinexploitation") ~
      SqlParser.get[Option[String]]("commentairesdescriptif")
  } map {
    // The column nbindiciatifstations is bound here to nbIdStations.
    case deviceCode ~ name ~ mnemonic ~ creationDate ~ contact ~ updateDate ~ state ~ metaDevice ~ typeNetwork ~ finalities ~ nbstations ~
    nbIdStations ~ spatialHold ~ spatialHoldMiddle ~ protocolName ~ internetLocation ~ publicationDate ~
    broadcatingConditions ~ comments ~ downloadingData ~ endExploitationDate ~ descriptiveComment =>
      Device(
        deviceCode, name, mnemonic, creationDate, contact, updateDate, state, metaDevice, typeNetwork, finalities,
        nbstations, nbIdStations, spatialHold, spatialHoldMiddle, protocolName, internetLocation, publicationDate,
        broadcatingConditions, comments, downloadingData, endExploitationDate, descriptiveComment
      )
  }
  /**
   * Reads the "code" key of a JSON object, so {"code":"D1"} yields JsSuccess("D1"), and a missing
   * or non-string value yields a JsError.
   */
  val codeRead : Reads[String] = (JsPath \ "code").read[String]
}
