/*
 * Declares an empty class with no members in this package.
 */
package com.velmevik.main.player.timeshift

class TimeshiftControlsEndOfStreamPlanExternalSyntheticBackport0
