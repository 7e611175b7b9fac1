package com.torvonix.appinfo;

import android.text.TextUtils;
import android.util.Log;

public final class AppInfo
{
  public String appName;
  public String iconUrl;
  public String message;
  public String packageName;
  protected int rank;
  protected int level;
  protected String title;
  protected int code = -11;

  // Reads a '|'-separated record; the fields are kept only when the low bit of the first value is set.
  public final void parse(String result, boolean reset)
  {
    try
    {
      new StringBuilder().append(result);
      // Reset keeps the raw string in message and restores the defaults: code -11, rank -1, level
      // 0, no title.
      if (reset){
        this.message = result;
        this.packageName = null;
        this.code = -11;
        this.level = 0;
        this.title = null;
        this.rank = -1;
      }else{
        if (!TextUtils.isEmpty(result)){
          String[] parts = result.split("\\|");
          int i = Integer.parseInt(parts[0]);
          StringBuilder builder = new StringBuilder();
          builder.append("ss : ");
          builder.append(i & 1);
          int j = i & 0x1;
          // Example: "5|2|Name|7" sets rank 5, level 2, title Name and code 7; "4|2|Name" is
          // ignored because 4 & 1 is 0.
          if (j == 1){
            int newLevel = Integer.parseInt(parts[1]);
            String newTitle = parts[2];
            int newCode = parts.length == 4 ? Integer.parseInt(parts[3]) : this.code;
            this.packageName = result;
            this.rank = Integer.parseInt(parts[0]);
            this.level = newLevel;
            this.title = newTitle;
            this.code = newCode;
          }
        }
      }
    } catch (Exception e)
    {
      // Input with too few parts or a non-numeric field ends here, before any field is set.
      Log.e("AppInforDetails", "", e);
    }
  }

  public final int getLevel()
  {
    return this.level;
  }

  public final String getTitle()
  {
    return this.title;
  }

  public final int getCode()
  {
    return this.code;
  }
}
