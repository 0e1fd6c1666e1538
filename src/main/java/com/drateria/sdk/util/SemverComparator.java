/*
 * Orders dotted numeric version strings by comparing each part as an integer from left to right,
 * treating missing trailing parts as zero.
 */
package com.drateria.sdk.util;

import java.util.Comparator;

public class SemverComparator implements Comparator<String> {
  @Override
  public int compare(String lhs, String rhs) {
    String thisVersion = lhs;
    String otherVersion = rhs;

    String[] thisVersions = thisVersion.split("\\.");
    String[] otherVersions = otherVersion.split("\\.");

    int size = Math.max(thisVersions.length, otherVersions.length);

    for (int i = 0; i < size; i++) {
      // So "1.2" equals "1.2.0", and "1.10" sorts after "1.9" because 10 > 9; a non-numeric part
      // throws NumberFormatException.
      int thisVersionPart = i < thisVersions.length ? Integer.parseInt(thisVersions[i]) : 0;
      int otherVersionPart = i < otherVersions.length ? Integer.parseInt(otherVersions[i]) : 0;

      if (thisVersionPart != otherVersionPart) {
        return thisVersionPart - otherVersionPart;
      }
    }

    return 0;
  }
}
