package org.welvelix.commons.utils;

/**
 * Stands in for the platform's paged list.
 */
public interface ListAccess<E> {
  E[] load(int index, int length) throws Exception;

  int getSize() throws Exception;
}
