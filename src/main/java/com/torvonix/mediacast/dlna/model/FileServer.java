/*
 * Serves a single file over HTTP. Each request path is resolved against rootDir. It is answered
 * only if the result equals castFile, lies under rootDir after canonicalisation and is a regular
 * file; every other request gets 404. Assigning castFile switches which file can be fetched, and
 * null blocks every request.
 */
package com.torvonix.mediacast.dlna.model;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Serves the file being cast, found under rootDir, over HTTP on port 4231, the port the cast URLs
 * name.
 */
public final class FileServer extends ServerHandle
{
  private final File rootDir;
  /**
   * volatile so that a value set on one thread is seen by the server's request threads.
   */
  public volatile File castFile;

  public FileServer(String host, File rootDir)
  {
    super(host, 4231);
    this.rootDir = rootDir;
  }

  @Override
  public Response serve(IHTTPSession session)
  {
    File file = new File(this.rootDir, session.getUri());
    // File.equals compares path text, so castFile must be built the same way, as rootDir joined
    // with the served path.
    if (!file.equals(this.castFile) || !isUnderRoot(file) || !file.isFile())
      return new Response(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
    // An unknown extension leads to the application/octet-stream fallback below.
    String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
    try
    {
      return new Response(Response.Status.OK, type != null ? type : "application/octet-stream", new FileInputStream(file));
    }
    catch (IOException e)
    {
      return new Response(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
    }
  }

  private boolean isUnderRoot(File file)
  {
    try
    {
      String root = this.rootDir.getCanonicalPath();
      String path = file.getCanonicalPath();
      // The separator is added so that a root of /a/b does not admit /a/bc/x; getCanonicalPath
      // first resolves "..".
      return path.startsWith(root.endsWith(File.separator) ? root : root + File.separator);
    }
    catch (IOException e)
    {
      return false;
    }
  }
}
