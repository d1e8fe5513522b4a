/*
 * Empty singleton returned by the private companion accessor on FillValue.
 */
package io.selrator.generated

object FillValueCompanion
