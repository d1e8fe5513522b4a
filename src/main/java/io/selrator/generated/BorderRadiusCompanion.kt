/*
 * Declares a singleton object that has no state and no members.
 */
package io.selrator.generated

public object BorderRadiusCompanion
