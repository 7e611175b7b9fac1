/*
 * Builds scaled thumbnail bitmaps for image, audio and video files, and resolves MediaStore paths
 * and album-art URIs. Each loader computes a target that keeps the aspect ratio, and scaleBitmap
 * then resizes the bitmap so it covers the requested width and height. Images are decoded twice: a
 * bounds-only pass, then a subsampled decode. Audio uses the file's embedded picture, and video
 * uses the platform mini thumbnail. type selects which file-type regex resource getFileTypeRegex
 * returns.
 */
package com.torvonix.mediacast.dlna.media;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.util.LruCache;

import com.torvonix.common.AppResources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public final class ThumbnailLoader
{
  /**
   * Budget is a quarter of the maximum heap, measured in bitmap bytes; a 256 MB heap gives a 64 MB
   * cache.
   */
  public LruCache<String, Bitmap> bitmapCache;
  private Context context;
  private ArrayList<Object> items = new ArrayList<Object>();
  private boolean isBusy = false;
  public String type;

  public ThumbnailLoader(Context context, String type)
  {
    this.context = context;
    this.type = type;
    this.bitmapCache = new LruCache<String, Bitmap>((int)Runtime.getRuntime().maxMemory() / 4)
    {
      @Override
      protected final int sizeOf(String key, Bitmap bitmap)
      {
        return bitmap.getByteCount();
      }
    };
  }

  /**
   * Doubles the sample size while both halved dimensions stay above the request, so the decoded
   * image is never smaller than asked. For 4000x3000 with 1000x750 requested, halves are
   * 2000x1500; size 1 passes, and at 2, 1000 is not above 1000, so the result is 2.
   */
  private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
  {
    int height = options.outHeight;
    int width = options.outWidth;
    int sampleSize = 1;
    if ((height > reqHeight) || (width > reqWidth))
    {
      int halfHeight = height / 2;
      int halfWidth = width / 2;
      while ((halfHeight / sampleSize > reqHeight) && (halfWidth / sampleSize > reqWidth))
        sampleSize *= 2;
    }
    Log.e("ImageUtils", "sample size: " + sampleSize);
    return sampleSize;
  }

  /**
   * For a 400x300 bitmap in a 100x100 box, the ratio is 1.33; 1 is not greater than that, so width
   * becomes 133 and the result is 133x100. Returns the input unchanged if it already has that
   * size, and null on null input or any exception.
   */
  private static Bitmap scaleBitmap(Bitmap bitmap, int width, int height)
  {
    if(bitmap==null)
      return null;
    try
    {
      // keep the aspect ratio, stretching one side so the result covers the requested box
      float ratio = (float) bitmap.getWidth() / bitmap.getHeight();
      float targetWidth = width;
      float targetHeight = height;
      if (targetWidth / targetHeight > ratio)
        height = (int)(targetWidth / ratio);
      else
        width = (int)(targetHeight * ratio);
      if ((bitmap.getWidth() == width) && (bitmap.getHeight() == height))
        return bitmap;
      return Bitmap.createScaledBitmap(bitmap, width, height, false);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Finds the audio row whose _data equals path and builds an album-art content URI from its
   * album_id. Returns null when the cursor is null or empty, or on any exception, and the cursor
   * is closed even on the early return.
   */
  public static Uri getAlbumArtUri(Context context, String path)
  {
    try
    {
      Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
      String[] projection = new String[2];
      projection[0] = "_id";
      projection[1] = "album_id";
      Cursor cursor = context.getContentResolver().query(audioUri, projection, "_data=? ", new String[] { path }, null);
      if (cursor == null)
        return null;
      try
      {
        if (!cursor.moveToFirst())
          return null;
        long albumId = cursor.getLong(cursor.getColumnIndex("album_id"));
        return ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
      }
      finally
      {
        cursor.close();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Reads _data from the first row of the URI's query. A null cursor falls back to uri.getPath().
   * An empty result makes getString throw, which is caught, leaving null.
   */
  public static String getPathFromUri(Context context, Uri uri)
  {
    String path = null;
    try
    {
      Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
      if (cursor == null)
      {
        path = uri.getPath();
      }
      else
      {
        try
        {
          cursor.moveToFirst();
          int columnIndex = cursor.getColumnIndex("_data");
          path = cursor.getString(columnIndex);
        }
        finally
        {
          cursor.close();
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return path;
  }

  /**
   * The stream is closed even when decoding throws.
   */
  private static Bitmap decodeFile(File file, BitmapFactory.Options options) throws IOException
  {
    FileInputStream stream = new FileInputStream(file);
    try
    {
      return BitmapFactory.decodeStream(stream, null, options);
    }
    finally
    {
      stream.close();
    }
  }

  public static Bitmap loadImageThumbnail(String path, int width, int height)
  {
    try
    {
      File file = new File(path);
      BitmapFactory.Options options = new BitmapFactory.Options();
      // This pass only fills outWidth and outHeight; no pixels are allocated.
      options.inJustDecodeBounds = true;
      decodeFile(file, options);
      new StringBuilder()
        .append("1. ImageUtils ImageThub. :: W : ")
        .append(options.outWidth)
        .append(" H :: ")
        .append(options.outHeight);
      int targetWidth;
      int targetHeight;
      // The shorter side is pinned to the request and the longer one scaled up. For 3000x4000 with
      // 200x200 requested, the target is 200x266, the sample size works out to 8, the decode is
      // 375x500, and scaleBitmap yields 200x266.
      if (options.outWidth < options.outHeight)
      {
        targetHeight = options.outHeight * height / options.outWidth;
        targetWidth = width;
      }
      else
      {
        targetWidth = options.outWidth * width / options.outHeight;
        targetHeight = height;
      }
      new StringBuilder()
        .append("2. ImageUtils ImageThub. :: W : ")
        .append(targetWidth)
        .append(" H :: ")
        .append(targetHeight);
      options.inSampleSize = calculateInSampleSize(options, targetWidth, targetHeight);
      options.inJustDecodeBounds = false;
      return scaleBitmap(decodeFile(file, options), width, height);
    }
    catch (FileNotFoundException e)
    {
      e.printStackTrace();
      Log.e("IDA", "file not found***");
    }
    catch (OutOfMemoryError e)
    {
      e.printStackTrace();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }

  public final Bitmap loadAudioThumbnail(String path, int width, int height)
  {
    MediaMetadataRetriever retriever = null;
    try
    {
      retriever = new MediaMetadataRetriever();
      BitmapFactory.Options options = new BitmapFactory.Options();
      retriever.setDataSource(this.context, Uri.fromFile(new File(path)));
      byte[] picture = retriever.getEmbeddedPicture();
      if (picture != null)
      {
        // An undecodable picture gives null here, and the next getWidth call throws into the
        // catch, so the method returns null.
        Bitmap bitmap = BitmapFactory.decodeByteArray(picture, 0, picture.length, options);
        if ((bitmap.getWidth() != 0) && (bitmap.getHeight() != 0))
        {
          int targetWidth;
          int targetHeight;
          if (bitmap.getWidth() < bitmap.getHeight())
          {
            targetHeight = bitmap.getHeight() * height / bitmap.getWidth();
            targetWidth = width;
          }
          else
          {
            targetWidth = bitmap.getWidth() * width / bitmap.getHeight();
            targetHeight = height;
          }
          new StringBuilder().append("Audio w :: ").append(bitmap.getWidth()).append(" H :: ").append(bitmap.getHeight()).append(" Required W:").append(width).append(" H:").append(height);
          // Already at target size, so no copy is made; otherwise scaleBitmap recomputes the same
          // covering size from the requested box.
          if ((bitmap.getWidth() == targetWidth) && (bitmap.getHeight() == targetHeight))
            return bitmap;
          bitmap = scaleBitmap(bitmap, width, height);
        }
        // A bitmap with a zero dimension is returned unscaled.
        return bitmap;
      }
    }
    catch (Exception e)
    {
      // any failure leaves the file without a thumbnail
    }
    finally
    {
      try
      {
        // The retriever is released on every path, including successful returns.
        if (retriever != null)
          retriever.release();
      }
      catch (IOException e)
      {
        // nothing is left to release
      }
    }
    return null;
  }

  /**
   * type must be non-null. Any value other than "image" or "video" gets the audio regex.
   */
  public final String getFileTypeRegex()
  {
    if (this.type.equals("image"))
      return this.context.getResources().getString(AppResources.string.RegexFileTypeImages);
    if (this.type.equals("video"))
      return this.context.getResources().getString(AppResources.string.RegexFileTypeVideos);
    return this.context.getResources().getString(AppResources.string.RegexFileTypeAudios);
  }

  /**
   * Synchronized on the loader, so video thumbnails are built one at a time per instance.
   */
  public final synchronized Bitmap loadVideoThumbnail(String path, int width, int height)
  {
    String message;
    try
    {
      Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
      // A null or zero-sized thumbnail is passed back as is.
      if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
          return bitmap;
      }
      // Same covering target as the image path: a 512x384 frame with 100x100 requested gives
      // 133x100.
      int w = bitmap.getWidth() < bitmap.getHeight() ? width : bitmap.getWidth() * width / bitmap.getHeight();
      int h = bitmap.getWidth() < bitmap.getHeight() ? bitmap.getHeight() * height / bitmap.getWidth() : height;
      new StringBuilder().append("Video w :: ").append(bitmap.getWidth()).append(" H :: ").append(bitmap.getHeight()).append(" Required W:").append(width).append(" H:").append(height);
      if (bitmap.getWidth() == w && bitmap.getHeight() == h) {
          return bitmap;
      }
      return scaleBitmap(bitmap, width, height);
    }
    catch (OutOfMemoryError e)
    {
      message = "Exception : " + e.getMessage();
    }
    catch (Exception e)
    {
      message = "Exception : " + e.getMessage();
    }
    // Reached only after an exception or error was caught above.
    Log.e("ImageUtils", message);
    return null;
  }
}
