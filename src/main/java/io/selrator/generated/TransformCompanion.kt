/*
 * Declares an empty singleton object with no members or state.
 */
package io.selrator.generated

object TransformCompanion {

}
