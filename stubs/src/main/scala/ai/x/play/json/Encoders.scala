// Replaces Encoders of play-json-extensions' later versions, absent from 0.10.0 (whose Jsonx takes no name encoder): the name the files import.
package ai.x.play.json

object Encoders {
  implicit object encoder
}
