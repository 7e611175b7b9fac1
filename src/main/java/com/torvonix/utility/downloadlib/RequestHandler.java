/*
 * Sends HTTPS requests through a TLS context that trusts only certificates bundled as raw
 * resources, and reports every outcome in a ResponseWrapper status code instead of throwing.
 * getRequest reads a text reply, uploadMultipart posts a file and text fields as
 * multipart/form-data, and postJson posts a JSON string. downloadFile posts a JSON description of
 * an asset and returns the text reply or saves a binary body, checks its size and SHA-1-derived
 * value against a header, and extracts it. Each method builds its own context with
 * createSslContext, opens its own connection and disconnects it in finally. The only state kept
 * between calls is the mismatch counter used by downloadFile's retries.
 */
package com.torvonix.utility.downloadlib;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.torvonix.resources.ResourceIds;
import com.torvonix.softcontroller.lib.core.DynamicAssetManager;
import com.torvonix.softcontroller.lib.core.TarBzipExtractor;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

/**
 * Holds no connection between calls; the one field only counts checksum retries inside a single
 * downloadFile call and its recursive retries, and it is shared by every call made on the same
 * instance.
 */
public final class RequestHandler {
    /**
     * Downloads of the current file whose checksum did not match. downloadFile fetches the file
     * again until there are DynamicAssetManager.maxAttempts of them, and resets the count when it
     * returns.
     */
    private int checksumMismatches = 0;

    /**
     * Performs a plain GET, the default method of HttpURLConnection. On 200 the body comes back as
     * text with its line breaks removed by readStream, and success is set. Any other status is
     * copied into the response. Timeouts and other I/O errors become 408, and every other
     * exception becomes 400. A context that could not be built also gives 400, and no connection
     * is opened.
     */
    public final ResponseWrapper getRequest(Context context, final RequestWrapper request)
    {
        final ResponseWrapper response = new ResponseWrapper();
        final StringBuilder stringBuilder = new StringBuilder();
        HttpsURLConnection conn = null;
        try {

            // The context is built before the connection exists, so a failure to load the bundled
            // certificates returns early with nothing to disconnect.
            SSLContext sslContext = createSslContext(context);
            if (sslContext == null) {
                Log.e("RequestHandler", "Not able find required resources");
                response.setCode(400);
                response.setUrl(request.getRequestUrl());
                return response;
            }

            final URL url = new URL(request.getRequestUrl());
            request.getRequestUrl();

            // The cast needs an https URL; an http URL yields a plain HttpURLConnection, and the
            // ClassCastException lands in the generic catch as code 400.
            conn = (HttpsURLConnection) url.openConnection();
            conn.setSSLSocketFactory(sslContext.getSocketFactory());
            // The verifier hands every check to the platform default verifier, so host names are
            // checked as usual while the socket factory supplies the bundled trust anchors.
            conn.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String s, SSLSession sslSession) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
                }
            });
            // Reading the status code is what connects and sends the request.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                InputStream in = new BufferedInputStream(conn.getInputStream());
                stringBuilder.append(readStream(in));
                response.setResponse(stringBuilder.toString());
                response.setCode(HttpURLConnection.HTTP_OK);
                response.setUrl(request.getRequestUrl());
                response.setSuccess(true);
            }
            else
            {
                response.setCode(conn.getResponseCode());
                response.setUrl(request.getRequestUrl());
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            response.setCode(408);
            response.setUrl(request.getRequestUrl());
        }
        catch (IOException e)
        {
            e.printStackTrace();
            response.setCode(408);
            response.setUrl(request.getRequestUrl());
        }
        catch (Exception e) {
            response.setCode(400);
            response.setUrl(request.getRequestUrl());
            e.printStackTrace();
        }
        finally {
            if (conn != null)
            {
                conn.disconnect();
            }
        }
        return response;
    }

    /**
     * Writes an optional file part followed by one text part per map entry, then the closing
     * boundary, and returns the server's status and text reply. On success and on failure alike, a
     * type of 1003 or 1004 is copied into the response's API type. On an exception only the URL
     * and that type are set, so code and success keep whatever a fresh ResponseWrapper holds.
     */
    public final ResponseWrapper uploadMultipart(Context context, final RequestWrapper requestWrapper, int type) {
        final ResponseWrapper response = new ResponseWrapper();
        final String Url = requestWrapper.getRequestUrl();
        final Map<String, String> paramMap = requestWrapper.getParmas();
        final String filePath = requestWrapper.getFilepath();
        final String fieldName = requestWrapper.getFilefield();
        final String lineEnd = "\r\n";
        final String twoHyphens = "--";
        // The boundary wraps the current time in asterisks, for example "*****123*****". Each part
        // starts with "--" plus this string, and the body ends with "--" plus this string plus
        // "--".
        final String boundary = "*****" + Long.toString(System.currentTimeMillis()) + "*****";
        int bytesRead, bufferSize;
        byte[] buffer;
        // Caps each read of the upload file at 1 MiB.
        int maxBufferSize = 1024 * 1024;
        StringBuilder stringBuilder = new StringBuilder();
        HttpsURLConnection conn = null;
        try {
            final URL url = new URL(Url);
            // The connection is opened before the context check, so when the context is null
            // nothing is sent, the response gets 400 and finally still disconnects.
            conn = (HttpsURLConnection) url.openConnection();
            SSLContext sslContext = createSslContext(context);

            if (sslContext == null)
            {
                Log.e("RequestHandler", "Not able find required resources");
                response.setCode(400);
                response.setUrl(requestWrapper.getRequestUrl());
            }
            else
            {
                conn.setSSLSocketFactory(sslContext.getSocketFactory());
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Cache-Control", "no-cache");
                conn.setRequestProperty(
                        "Content-Type", "multipart/form-data; boundary=" + boundary);
                conn.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String s, SSLSession sslSession) {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
                    }
                });

                // Opening the output stream connects and fixes the headers set above, so every
                // header must be set before this line.
                DataOutputStream request = new DataOutputStream(
                        conn.getOutputStream());

                // The file part is written only for a non-empty path. Its name is the text after
                // the last '/', so "/sdcard/pics/a.jpg" gives "a.jpg". The part is always labelled
                // image/jpeg.
                if (!TextUtils.isEmpty(filePath))
                {
                    String separator = "/";
                    String[] segments = filePath.split(separator);
                    int length = segments.length;
                    String filename = segments[length -1];
                    File sourceFile = new File(filePath);
                    FileInputStream fileInputStream = new FileInputStream(sourceFile);
                    try {
                    request.writeBytes("--" + boundary + "\r\n");
                    request.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + filename + "\"" + "\r\n");
                    request.writeBytes("Content-Type: " + "image/jpeg" + lineEnd);
                    request.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);
                    request.writeBytes(lineEnd);
                    // Each read asks for what available() reports, at most 1 MiB. The loop stops
                    // as soon as a read returns 0 or -1.
                    bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
                    buffer = new byte[bufferSize];
                    // read file and write it into form...
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                    while (bytesRead > 0)
                    {
                        request.write(buffer, 0, bytesRead);
                        bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
                        bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                    }
                    request.writeBytes(lineEnd);
                    } finally {
                        fileInputStream.close();
                    }
                }
                // Each field is its own part with UTF-8 text. A null map or null value throws a
                // NullPointerException, which the catch below absorbs.
                for (String key : paramMap.keySet())
                {
                    String param = paramMap.get(key);
                    request.writeBytes(twoHyphens + boundary + lineEnd);
                    request.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + lineEnd);
                    request.writeBytes("Content-Type: text/plain; charset=UTF-8" + lineEnd);
                    request.writeBytes(lineEnd);
                    request.write(param.getBytes("UTF-8"));
                    request.writeBytes(lineEnd);
                }
                request.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
                request.flush();
                request.close();

                // getInputStream throws for error statuses of 400 and above, so success is set
                // only after a reply body has been read.
                InputStream responseStream = conn.getInputStream();
                stringBuilder.append(readStream(responseStream));
                response.setResponse(stringBuilder.toString());
                response.setUrl(requestWrapper.getRequestUrl());
                response.setCode(conn.getResponseCode());
                response.setSuccess(true);

                responseStream.close();
                request.flush();
                request.close();
                if(type == 1003)
                {
                    response.setApiType(1003);
                }
                else if(type == 1004)
                {
                    response.setApiType(1004);
                }
            }
        }
        catch (Exception e)
        {
            response.setUrl(requestWrapper.getRequestUrl());
            e.printStackTrace();
            if(type == 1003)
            {
                response.setApiType(1003);
            }
            else if(type == 1004)
            {
                response.setApiType(1004);
            }
        }
        finally {
            if (conn != null)
            {
                conn.disconnect();
            }
        }
        return response;
    }

    /**
     * Posts requestData as a UTF-8 JSON body and returns the joined reply lines with the server's
     * status. Content-Length counts bytes, not characters, so a body of "é" is sent with length 2.
     * Failures leave the code unset and only record the URL.
     */
    public final ResponseWrapper postJson(Context context, String Url, String requestData, int type) {
        final ResponseWrapper response = new ResponseWrapper();
        HttpsURLConnection conn = null;
        try {
            final URL url = new URL(Url);
            conn = (HttpsURLConnection) url.openConnection();

            // When the context is null the method returns here, before the API type step at the
            // end, so that response never carries a type.
            SSLContext sslContext = createSslContext(context);
            if (sslContext == null) {
                Log.e("RequestHandler", "Not able find required resources");
                response.setCode(400);
                response.setUrl(Url);
                return response;
            } else {
                conn.setSSLSocketFactory(sslContext.getSocketFactory());
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Length", "" + Integer.toString(requestData.getBytes("UTF-8").length));
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("Content-Language", "en-US");
                conn.setUseCaches(false);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String s, SSLSession sslSession) {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
                    }
                });

                //Send request
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.write(requestData.getBytes("UTF-8"));
                wr.flush();
                wr.close();

                // Lines are read with the platform default charset and joined without separators,
                // as readStream does.
                InputStream is = conn.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                String line;
                StringBuffer stringBuffer = new StringBuffer();
                while ((line = rd.readLine()) != null) {
                    stringBuffer.append(line);
                }
                rd.close();
                is.close();
                String result = stringBuffer.toString();
                response.setResponse(result);
                response.setUrl(Url);
                response.setCode(conn.getResponseCode());
                response.setSuccess(true);
            }
        } catch (Exception e) {
            response.setUrl(Url);
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Only the known API types are reported back
        if (type == 1005 || type == 1002 || type == 1006 || type == 1001 || type == 1007 || type == 1008) {
            response.setApiType(type);
        }
        return response;
    }

    /**
     * Posts a JSON description of the wanted asset. A GET_REQUEST-type request returns the reply
     * as text. Any other type expects a binary body, checks it and extracts it. A size mismatch
     * gives 500 and is not retried. A checksum mismatch downloads again by calling this method
     * recursively until the counter reaches DynamicAssetManager.maxAttempts; the last attempt then
     * throws and ends as 101. Timeouts give 408, no route to host gives 500, and other exceptions
     * give 101. When fileType is numeric, most outcomes also copy it into the request type.
     */
    public final ResponseWrapper downloadFile(Context context, final RequestWrapper request)
    {
        final ResponseWrapper response = new ResponseWrapper();
        HttpsURLConnection conn = null;
        try {
            final URL url = new URL(request.getRequestUrl());

            SSLContext sslContext = createSslContext(context);
            if (sslContext == null) {
                Log.e("RequestHandler", "Not able find required resources");
                response.setCode(400);
                response.setUrl(request.getRequestUrl());
                return response;
            }

            // The body fields depend on the request type. GET_REQUEST sends package and phone
            // details, while other types describe the file and always ask for hashing with
            // isHashEnabled "1". Both send cid and theme.
            final JSONObject jsonObject = new JSONObject();



            if (request.getUserRequestType().getType() == RequestType.GET_REQUEST.getType())
            {
                jsonObject.put("pkg", request.getPackageName());
                jsonObject.put("phone_brand", request.getPhoneBrand());
                jsonObject.put("phone_model", request.getPhoneModel());

            }
            else
            {
                jsonObject.put("file_type", request.getFileType());
                jsonObject.put("version_no", request.getVersionNo());
                jsonObject.put("isHashEnabled", "1");
                jsonObject.put("revision_no", request.getRevisionNo());
                jsonObject.put("device_resolution", request.getScreenResolution());

            }
            jsonObject.put("cid", request.getVendorId());
            jsonObject.put("theme", request.getTheme());
            conn = (HttpsURLConnection) url.openConnection();
            conn.setSSLSocketFactory(sslContext.getSocketFactory());
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // Both timeouts come from the request; an expiry lands in the SocketTimeoutException
            // catch as 408.
            conn.setConnectTimeout(request.getConnetionTimeOut());
            conn.setReadTimeout(request.getReadTimeOut());
            conn.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String s, SSLSession sslSession) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
                }
            });
            // The JSON is written as UTF-8 text and the stream is closed before the status is
            // read.
            OutputStream writer = conn.getOutputStream();
            OutputStreamWriter outputStream = new OutputStreamWriter(writer, "UTF-8");
            outputStream.write(jsonObject.toString());
            outputStream.flush();
            outputStream.close();

            response.setUrl(request.getRequestUrl());
            if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
                new StringBuilder().append("Request Type :").append(request.getRequestType());
                if (request.getUserRequestType().getType() == RequestType.GET_REQUEST.getType())
                {
                    final StringBuilder stringBuilder = new StringBuilder();
                    InputStream in = new BufferedInputStream(conn.getInputStream());
                    stringBuilder.append(readStream(in));
                    response.setResponse(stringBuilder.toString());
                    response.setCode(HttpURLConnection.HTTP_OK);
                    response.setUrl(request.getRequestUrl());
                    response.setSuccess(true);
                }
                else
                {
                    // For a header such as attachment; filename="res.tar.bz2", the name starts one
                    // character after "filename=" to skip the opening quote and stops before the
                    // last character, giving res.tar.bz2. If "filename=" is missing or at index 0,
                    // the name stays empty. Without the header, the fixed name updated_resources
                    // is used.
                    String fileName = "";
                    String disposition = conn.getHeaderField("Content-Disposition");
                     if (disposition != null) {
                    final String filePrefix = "filename=";
                    int index = disposition.indexOf(filePrefix);
                    if (index > 0) {
                        // skip the prefix and the opening quote
                        fileName = disposition.substring(index + filePrefix.length() + 1,
                                disposition.length() - 1);
                    }
                    } else {
                        fileName = ("updated_resources");
                    }
                    InputStream inputStream = conn.getInputStream();
                    // File types "3" and "4" save into a RemoteTemp subfolder and "6" into
                    // FavTemp. mkdir creates only that last folder, so the destination itself must
                    // already exist.
                    String destinationPath = request.getDestinationPathToExtract();

                    if(!TextUtils.isEmpty(request.getFileType()))
                    {
                        if(request.getFileType().equals("3") || request.getFileType().equals("4")) {
                            new StringBuilder().append("File Type : ").append(request.getFileType());
                            destinationPath += File.separator + "RemoteTemp";
                            File remoteFolder = new File(destinationPath);
                            if(!remoteFolder.exists()){
                                remoteFolder.mkdir();
                            }
                        } else if(request.getFileType().equals("6")) {
                            destinationPath += File.separator + "FavTemp";
                            File favFolder = new File(destinationPath);
                            if(!favFolder.exists()){
                                favFolder.mkdir();
                            }
                        }
                    }

                    String saveFilePath = destinationPath + File.separator + fileName;
                    int bytesRead;

                    byte[] buffer = new byte[10000];

                    // The body starts with a checksum header of getHeaderChecksumByte bytes and a
                    // size header of getHeaderFileSize bytes, followed by the file. readFully
                    // blocks until each header is complete or throws EOFException. DataInputStream
                    // keeps no buffer of its own, so the second wrapper continues exactly where
                    // the first stopped.
                    byte[] checkSumBuffer = new byte[request.getHeaderChecksumByte()];
                    new DataInputStream(inputStream).readFully(checkSumBuffer, 0, request.getHeaderChecksumByte());
                    byte[] filesizeBuffer = new byte[request.getHeaderFileSize()];
                    new DataInputStream(inputStream).readFully(filesizeBuffer, 0, request.getHeaderFileSize());

                    // getDouble reads the first 8 bytes of each header as a little-endian double,
                    // so each header must be at least 8 bytes long. A shorter header throws
                    // BufferUnderflowException, which ends as 101.
                    double fileSize = (ByteBuffer.wrap(filesizeBuffer).order(ByteOrder.LITTLE_ENDIAN)).getDouble();
                    double checksum = (ByteBuffer.wrap(checkSumBuffer).order(ByteOrder.LITTLE_ENDIAN)).getDouble();
                    new StringBuilder()
                            .append("checksum:")
                            .append(checksum)
                            .append(":file size:")
                            .append(fileSize);
                    // Everything after the headers is written to saveFilePath, replacing any
                    // earlier file with that name.
                    FileOutputStream fileOutputStream = new FileOutputStream(saveFilePath);
                    try {
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, bytesRead);
                        }
                    } finally {
                        fileOutputStream.close();
                    }
                    inputStream.close();

                    File file = new File(saveFilePath);
                    new StringBuilder().append(file.length());
                    // The header size is compared with the saved length, so a header holding
                    // 1024.0 accepts only a 1024-byte file.
                    if (fileSize == file.length()) {
                        FileInputStream input = new FileInputStream(saveFilePath);
                        // The first 8 of the 20 SHA-1 bytes are read as a little-endian double,
                        // the same way the header was read, so the two values can be compared. A
                        // null digest makes ByteBuffer.wrap throw a NullPointerException, which
                        // ends as 101.
                        byte[] download_sha1 = computeSha1(input);
                        double actual_checksum = (ByteBuffer.wrap(download_sha1).order(ByteOrder.LITTLE_ENDIAN)).getDouble();
                        input.close();

                        // The raw bits are compared, so a checksum that reads as NaN still matches itself.
                        if(Double.doubleToRawLongBits(checksum) == Double.doubleToRawLongBits(actual_checksum))
                        {
                            // Extraction always goes under the app's files directory, with the
                            // same subfolder choice as the save path, and not under the request's
                            // destination path.
                            String extractPath = context.getFilesDir().getAbsolutePath();
                            if(!TextUtils.isEmpty(request.getFileType())) {

                                if(request.getFileType().equals("3") || request.getFileType().equals("4")) {
                                   extractPath += File.separator + "RemoteTemp";
                                }
                                else if (request.getFileType().equals("6")) {
                                   extractPath += File.separator + "FavTemp";
                                }
                            }

                            TarBzipExtractor.extractBzip2Timed(saveFilePath, extractPath);
                            if(!TextUtils.isEmpty(request.getFileType()))
                            {
                                // A non-numeric fileType throws NumberFormatException here, which
                                // the generic catch handles.
                                response.setRequestType(Integer.parseInt(request.getFileType()));
                            }
                            response.setRevisioNo(Integer.parseInt(request.getRevisionNo()));
                            response.setCode(HttpURLConnection.HTTP_OK);
                            response.setSuccess(true);
                            response.setUrl(request.getRequestUrl());
                        }
                        else
                        {
                            // With a maxAttempts of 3, the first two mismatches start two nested
                            // downloads and the third throws. The counter climbs because each
                            // retry starts before the earlier call's finally resets it. The
                            // connection of each earlier call stays open until the nested call
                            // returns.
                            if (++checksumMismatches >= DynamicAssetManager.maxAttempts) {
                                throw new IOException("Checksum mismatch : " + saveFilePath);
                            }
                            return downloadFile(context, request);
                        }
                    } else {
                        // A size mismatch is reported as 500 without a retry, and the saved file
                        // is left in place.
                        response.setCode(500);
                        response.setSuccess(false);
                        response.setUrl(request.getRequestUrl());
                        if(!TextUtils.isEmpty(request.getFileType())) {
                            response.setRequestType(Integer.parseInt(request.getFileType()));
                        }
                    }
                }
            }
            else
            {
                response.setCode(conn.getResponseCode());
                response.setUrl(request.getRequestUrl());
                if(!TextUtils.isEmpty(request.getFileType())) {
                    response.setRequestType(Integer.parseInt(request.getFileType()));
                }
            }
        } catch (SocketTimeoutException e) {
            response.setUrl(request.getRequestUrl());
            response.setCode(408);
            if(!TextUtils.isEmpty(request.getFileType())) {
                response.setRequestType(Integer.parseInt(request.getFileType()));
            }
            e.printStackTrace();
        }
        catch (NoRouteToHostException e) {
            response.setUrl(request.getRequestUrl());
            response.setCode(500);
            if(!TextUtils.isEmpty(request.getFileType())) {
                response.setRequestType(Integer.parseInt(request.getFileType()));
            }
            e.printStackTrace();
        }
        catch (NullPointerException e)
        {
            response.setUrl(request.getRequestUrl());
            response.setCode(101);
            if(!TextUtils.isEmpty(request.getFileType())) {
                response.setRequestType(Integer.parseInt(request.getFileType()));
            }
            e.printStackTrace();
        }
        catch (Exception e) {
            response.setUrl(request.getRequestUrl());
            response.setCode(101);
            if(!TextUtils.isEmpty(request.getFileType())) {
                response.setRequestType(Integer.parseInt(request.getFileType()));
            }
            e.printStackTrace();
        } finally {
            // Clearing the count in finally covers every exit, including the early return and the
            // rethrown mismatch, so the next download starts again from zero.
            checksumMismatches = 0;

            if (conn != null) {
                conn.disconnect();
            }

        }
        return response;
    }

    /**
     * Names in the files_arr string array are looked up as raw resources in this package. Each is
     * parsed as an X.509 certificate and stored as "ca-0", "ca-1" and so on in an empty key store
     * of the default type. The trust managers built from that store back a TLS context with no
     * client keys. A missing resource, a bad certificate or any other exception gives null, which
     * callers report as 400.
     */
    private static SSLContext createSslContext(Context context) {
        SSLContext sslContext = null;
        try {
            String[] certificates = context.getResources().getStringArray(ResourceIds.ArrayIds.files_arr);
            // Load CAs from an InputStream
            // (could be from a resource or ByteArrayInputStream or ...)
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null sets up an empty store; setCertificateEntry would throw on a store
            // that was never loaded.
            keyStore.load(null, null);
            for (int i = 0; i < certificates.length; i++) {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                // getIdentifier returns 0 for an unknown name, and openRawResource(0) then throws,
                // so one bad name fails the whole context.
                int resid = context.getResources().getIdentifier("raw/" + certificates[i], null, context.getPackageName());
                InputStream resourceAsStream = context.getResources().openRawResource(resid);
                Certificate ca;
                try {
                    ca = cf.generateCertificate(resourceAsStream);
                    new StringBuilder().append("ca=").append(((X509Certificate) ca).getSubjectDN());
                } finally {
                    resourceAsStream.close();
                }

                // Create a KeyStore containing our trusted CAs
                keyStore.setCertificateEntry("ca-" + i, ca);
            }
            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return sslContext;
    }



    /**
     * Hashes the stream to its end in 1 KiB chunks and returns the 20-byte SHA-1 digest. Reads of
     * zero bytes are skipped. Any exception, such as an unavailable algorithm or a read error,
     * gives null. The stream is not closed here, so the caller must close it.
     */
    private static byte[] computeSha1(InputStream inputStream) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA1");
            int numRead = 0;
            byte [] buffer = new byte [1024];
            do {
                numRead = inputStream.read (buffer);
                if (numRead > 0) {
                    digest.update (buffer, 0, numRead);
                }
            } while (numRead != -1);
            return digest.digest();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Joins the lines of the stream with the platform default charset and drops every line break,
     * so "a\nb" becomes "ab". Closing the reader also closes the given stream. A read failure is
     * rethrown unchecked, so each caller's generic catch handles it.
     */
    private static StringBuilder readStream(InputStream in) {
        StringBuilder responseBuilder = new StringBuilder();
        BufferedReader reader;
        try {
            reader = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = reader.readLine()) != null) {
                responseBuilder.append(line);
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return responseBuilder;
    }

}
