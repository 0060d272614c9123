/*
 * Builds an Anorm INSERT statement from a table name and its field names.
 */
package util

import anorm.SQL

object AbstractDao {

  def insert(table: String, fields: Seq[String]) = {
    SQL(
      s"INSERT INTO $table(" +
        fields.mkString(",") +
        ") VALUES(" +fields.map{ field =>
        // For example, fields a and b give INSERT INTO t(a,b) VALUES({a},{b}).
        s"{$field}"
      }.mkString(",") +
        ")")
  }

}
