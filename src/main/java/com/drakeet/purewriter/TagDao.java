/*
 * Stores a License as one row of the License table.
 */
package com.drakeet.purewriter;

import com.drakeet.purewriter.data.License;

public interface TagDao {
  void saveLicense(License license);
}
