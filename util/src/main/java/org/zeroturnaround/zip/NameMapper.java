package org.zeroturnaround.zip;

/**
 * Maps the name of an entry to the path it is unpacked to.
 */
public interface NameMapper {

  /**
   * @return the new name, or null to skip the entry.
   */
  String map(String name);
}
