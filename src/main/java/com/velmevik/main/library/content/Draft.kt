package com.velmevik.main.library.content

/** Mutable state for the channel currently being parsed. */
internal class Draft {
  /**
   * These counts let the handler reject channels with repeated URL fields.
   */
  var folderCount = 0
  var streamCount = 0
  var title = ""
  var description = ""
  var logo = ""
  var folder = ""
  var stream = ""
  var adult = ""
  var search = ""
}
