/*
 * Holds a File array in a Serializable wrapper, storing the array as given.
 */
package com.torvonix.mediacast.dlna.media;

import java.io.File;
import java.io.Serializable;

public final class FileListHolder implements Serializable
{
  public File[] files;

  public FileListHolder(File[] files)
  {
    this.files = files;
  }
}
