package com.velmevik.ui.activities.main.library;

import java.util.List;

/**
 * Formats the footer value of Library sections: the non-blank parts followed by the count,
 * separated by a middle dot.
 */
public final class LibrarySectionFooter {
  public static final String SEPARATOR = " \u00b7 ";

  private LibrarySectionFooter() {
  }

  /**
   * A null list, null parts and blank parts are skipped, and the remaining parts are trimmed.
   * ["A", " ", " B"] with 3 gives "A · B · 3"; no usable parts gives just "3".
   */
  public static String openValue(List<String> parts, int count) {
    final StringBuilder value=new StringBuilder();
    if(parts!=null) {
      for(String part: parts) {
        if(part==null) continue;
        String clean=part.trim();
        if(clean.isEmpty()) continue;
        if(value.length()>0) value.append(SEPARATOR);
        value.append(clean);
      }
    }
    if(value.length()>0) value.append(SEPARATOR);
    return value.append(count).toString();
  }
}
