package io.selrator.core.models

/**
 * Optional schema position of a component; no field of it is read yet.
 */
class Position
