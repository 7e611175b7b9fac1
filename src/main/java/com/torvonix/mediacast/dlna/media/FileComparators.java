package com.torvonix.mediacast.dlna.media;

import java.io.File;
import java.util.Comparator;

import org.cybergarage.util.CommonLog;
import org.cybergarage.util.LogFactory;

public final class FileComparators
{
  private static final CommonLog log = LogFactory.createLog();

  /**
   * Orders files oldest-modified first.
   */
  public static final class FileModifiedComparator
    implements Comparator
  {
    @Override
    public final int compare(Object first, Object second)
    {
      File firstFile = (File)first;
      File secondFile = (File)second;
      // Explicit comparisons avoid casting a long difference to int, which could overflow and flip
      // the sign.
      if (firstFile.lastModified() < secondFile.lastModified())
        return -1;
      if (firstFile.lastModified() > secondFile.lastModified())
        return 1;
      return 0;
    }
  }

  /**
   * Same ordering for path strings; every element must be a String. A missing file reports
   * lastModified 0 and so sorts first.
   */
  public static final class PathModifiedComparator
    implements Comparator
  {
    @Override
    public final int compare(Object first, Object second)
    {
      File firstFile = new File((String)first);
      File secondFile = new File((String)second);
      if (firstFile.lastModified() < secondFile.lastModified())
        return -1;
      if (firstFile.lastModified() > secondFile.lastModified())
        return 1;
      return 0;
    }
  }
}
