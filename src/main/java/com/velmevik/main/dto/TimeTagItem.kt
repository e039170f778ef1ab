/*
 * Declares an empty class with no fields or members.
 */
package com.velmevik.main.dto

class TimeTagItem
