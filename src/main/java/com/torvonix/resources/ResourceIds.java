/*
 * Holds the integer resource id of the files_arr array.
 */
package com.torvonix.resources;

public final class ResourceIds
{
  public static final class ArrayIds
  {
    public static final int files_arr = 2130903040;
  }
}
