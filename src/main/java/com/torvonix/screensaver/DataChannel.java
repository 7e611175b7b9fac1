/*
 * A single shared object owns one TCP socket to the set-top box and the byte-level exchanges over
 * it. ScreensaverManager.onServiceResolved fills in host and port and sets ready. awaitReady polls
 * that flag, and connect opens the socket and wraps its streams. Each query writes one command
 * byte and reads back one boolean byte. An upload sends a digest, then the raw bytes, then reads a
 * text verdict. The volatile stopped flag, set from CustomDialog, lets the waits and connect give
 * up, and closeStreams clears connected, authenticated and ready.
 */
package com.torvonix.screensaver;

import com.torvonix.screensaver.callback.ScreensaverListener;
import com.torvonix.screensaver.callback.ServiceCallback;
import com.torvonix.screensaver.status.Status;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

public final class DataChannel {
  /**
   * Created lazily by getInstance and shared by CustomDialog, ScreensaverManager and TransferTask,
   * so these fields are process-wide session state.
   */
  private static DataChannel instance = null;
  private final String tag = "Daydream:DataChannel";
  ServiceCallback listener;
  ScreensaverListener callback;

  private Socket socket = null;
  private InputStream inputStream = null;
  OutputStream outputStream = null;
  DataInputStream dataIn = null;
  DataOutputStream dataOut = null;

  String host = null;
  int port = 0;
  boolean connected = false;
  boolean authenticated = false;
  /**
   * Set by the dialog's Cancel button and cleared by ScreensaverManager.start. awaitReady and
   * connect check it so they can give up early.
   */
  volatile boolean stopped = false;
  /**
   * Result of the most recent sendFileChecked. TransferTask's retry loop reads it to decide
   * whether a file went through.
   */
  Status lastResult = Status.FAIL;
  /**
   * Set by onServiceResolved once host and port are known and cleared by closeStreams, so each new
   * session needs a fresh resolution.
   */
  volatile boolean ready = false;
  Thread transferThread = null;
  boolean fileTransferInProgress = false;
  volatile Thread connectThread = null;
  private NetworkMonitor monitor = null;

  /**
   * Applied in connect as the socket read timeout, so a reply wait fails after 40 000 ms and the
   * query reports ERROR.
   */
  private int connectTimeout = (int) TimeUnit.SECONDS.toMillis(40);
  private int readTimeout = (int) TimeUnit.SECONDS.toMillis(10);
  /**
   * 4096-byte chunk size, used both for hashing a file and for streaming it.
   */
  private int bufferSize = 1024 * 4;

  public static DataChannel getInstance() {
    if (instance == null)
      instance = new DataChannel();

    return instance;
  }

  private DataChannel() {
    this.monitor = NetworkMonitor.getInstance();
  }

  /**
   * Sets connected first, then wraps the socket's raw streams in Data streams. A failure is
   * reported to listener.onError with code 19 and yields false, so connect closes the socket.
   */
  private boolean attachSocket(Socket socket) {
    try {
      connected = true;
      inputStream = socket.getInputStream();
      outputStream = socket.getOutputStream();
      dataIn = new DataInputStream(inputStream);
      dataOut = new DataOutputStream(outputStream);
    } catch (Exception e) {
      ExceptionLogger.logException(e);
      listener.onError(e, 19);
      return false;
    }

    return true;
  }

  /**
   * Hashes the stream to its end with SHA-1 in 4096-byte chunks. It then reads the first 8 of the
   * 20 digest bytes as a little-endian double. Any failure, such as an unknown algorithm or a read
   * error, yields 0. The stream is left open for the caller to close.
   */
  private double computeDigest(InputStream inputStream) {
    byte[] buffer = new byte[bufferSize];

    try {
      MessageDigest digester = MessageDigest.getInstance("SHA1");
      int bytesRead;

      do {
        bytesRead = inputStream.read(buffer);

        if (bytesRead == -1)
          break;

        digester.update(buffer, 0, bytesRead);
      } while (true);

      byte[] hashBytes = digester.digest();
      return ByteBuffer.wrap(hashBytes).order(ByteOrder.LITTLE_ENDIAN).getDouble();
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * Polls the network monitor every 200 ms. The counter runs from 0 through 900, so there are 901
   * checks, about 180 s, before it gives up with false. An interrupt during the sleep also returns
   * false.
   */
  final boolean waitForNetwork() {
    int retries = 0;
    try {
      while (retries <= 900) {
        if (monitor.isNetworkAvailable())
          return true;

        Thread.sleep(200L);
        retries++;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return false;
  }

  /**
   * Has no timeout: it returns only once onServiceResolved sets ready, or once stopped is set.
   * onServiceFound() fires only on success.
   */
  public final boolean awaitReady() {
    try {
      while (!ready) {
        if (stopped)
          return false;

        // Polling rather than blocking lets a cancel through stopped end the wait within 200 ms,
        // and an interrupt lands in the catch and returns false.
        Thread.sleep(200L);
      }

      callback.onServiceFound();
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }

    return true;
  }

  /**
   * Opens a fresh TCP connection to the STB and attaches its streams.
   *
   * @return true when the connection was set up
   */
  final boolean connect() {
    try {
      // Checked before and after the blocking Socket constructor, so a cancel that arrives while
      // connecting drops the new socket.
      if (stopped)
        return false;

      Socket socket;
      socket = new Socket(host, port);
      if (stopped) {
        socket.close();
        return false;
      }
      // From here on, every readBoolean or readUTF on this socket throws after 40 s of silence
      // instead of hanging.
      socket.setSoTimeout(connectTimeout);
      new StringBuilder("Connected to STB over TCP: ").append(host).append(": ").append(port);
      if (attachSocket(socket)) {
        listener.onConnected();
        return true;
      } else {
        socket.close();
        ExceptionLogger.logException(null);
      }
    } catch (Exception ex) {
      ExceptionLogger.logException(ex);
    }
    return false;
  }

  /**
   * One request/reply exchange: it writes command byte 3 and reads one boolean byte. True gives
   * SUCCESS, false gives FAIL, and any I/O failure, such as a timeout or a socket closed by
   * stopSend, gives ERROR.
   */
  final Status readAck(DataInputStream dataIn) {
    try {
      if (outputStream != null)
        outputStream.write(3);

      if (dataIn.readBoolean())
        return Status.SUCCESS;
      else
        return Status.FAIL;
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return Status.ERROR;
  }

  /**
   * Same exchange as readAck, but with command byte 11.
   */
  final Status readResult(DataInputStream dataIn) {
    try {
      if (outputStream != null)
        outputStream.write(11);

      if (dataIn.readBoolean())
        return Status.SUCCESS;
      else
        return Status.FAIL;
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return Status.ERROR;
  }

  /**
   * Reads one modified-UTF string, which carries a 2-byte length prefix. Only an exact "MATCHED"
   * counts as SUCCESS, any other text is FAIL, and a read failure is ERROR.
   */
  private Status readMatched(DataInputStream dataIn) {
    try {
      String message = dataIn.readUTF();
      if (message.equals("MATCHED"))
        return Status.SUCCESS;
      else
        return Status.FAIL;
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return Status.ERROR;
  }

  /**
   * Same exchange as readAck, but with command byte 4.
   */
  Status requestStatus(DataInputStream dataIn) {
    try {
      if (outputStream != null)
        outputStream.write(4);

      if (dataIn.readBoolean())
        return Status.SUCCESS;
      else
        return Status.FAIL;
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return Status.ERROR;
  }

  /**
   * The file is read twice: once to hash it here, and again in sendFile to stream it. A lost
   * network is reported as ERROR before anything is written.
   */
  Status sendFileChecked(File file, DataInputStream dataIn) {
    try {
      String fileName = file.getName();
      long fileSize = file.length();
      new StringBuilder("Sending file of bytes: ").append(fileSize).append("Filename: ").append(fileName);
      FileInputStream fileInputStream = new FileInputStream(file);
      double fileDigest = computeDigest(fileInputStream);
      fileInputStream.close();

      if (!waitForNetwork())
        return Status.ERROR;

      DataOutputStream dataOut = this.dataOut;

      try {
        if (outputStream != null)
          outputStream.write(9);

        // The digest goes out as 8 big-endian bytes after command byte 9. A failed write is only
        // printed, and the raw file is still sent.
        dataOut.writeDouble(fileDigest);
      } catch (Exception ex) {
        ex.printStackTrace();
      }

      return sendFile(file, dataIn);
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return Status.ERROR;
  }

  /**
   * Sends command byte 10 and then the file's bytes with no length or terminator; TransferTask has
   * already sent the size. It then reads the box's verdict. With no output stream nothing is sent
   * and the result stays ERROR.
   */
  private Status sendFile(File file, DataInputStream dataIn) {
    Status resultStatus = Status.ERROR;

    try {
      FileInputStream fileInputStream = new FileInputStream(file);
      BufferedInputStream buffInputStream = new BufferedInputStream(
              fileInputStream);
      try {

      if (outputStream != null) {
        outputStream.write(10);
        outputStream.flush();
        int bytesRead;
        OutputStream outputStream = this.outputStream;
        byte[] data = new byte[bufferSize];

        // Each 4096-byte chunk is flushed as it is written. For a 10 000-byte file that makes
        // reads of 4096, 4096 and 1808, then -1.
        do {
          bytesRead = buffInputStream.read(data, 0, data.length);

          if (bytesRead == -1)
            break;

          outputStream.write(data, 0, bytesRead);
          outputStream.flush();
        } while (true);

        buffInputStream.close();
        fileInputStream.close();
        // The verdict string decides the result: only "MATCHED" makes the file count as sent.
        resultStatus = readMatched(dataIn);
      }
      } finally {
        // This runs on every exit. Closing the buffered stream a second time after the normal
        // close has no further effect.
        buffInputStream.close();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return resultStatus;
  }

  /**
   * The flags are cleared before closing, so other threads see the session as ended even if a
   * close throws. Closing a socket's stream also closes the socket. The first close that throws
   * stops the rest and returns false.
   */
  final boolean closeStreams() {
    connected = false;
    authenticated = false;
    ready = false;

    try {
      if (inputStream != null)
        inputStream.close();

      if (outputStream != null)
        outputStream.close();

      if (dataIn != null)
        dataIn.close();

      if (dataOut != null)
        dataOut.close();

      return true;
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Closing the streams closes the socket, which makes a read blocked in another thread throw. The
   * interrupt by itself does not end a blocked socket read.
   */
  final void stopSend() {
    if (transferThread != null) {
      transferThread.interrupt();
      transferThread = null;
    }

    closeStreams();
  }

  /**
   * Replaces any previous connect thread. After connecting, it only queries the state: FAIL or
   * ERROR reports onSuccess() and closes the streams; SUCCESS calls onServiceDefault() and leaves the
   * connection open.
   */
  public final void startConnectThread() {
    // Interrupting the old thread does not end a socket read it may be blocked in. Its cleanup is
    // skipped because it no longer owns connectThread.
    if (connectThread != null) {
      connectThread.interrupt();
      connectThread = null;
    }

    connectThread = new Thread(new Runnable() {
      public void run() {
        Status resultStatus;

        try {
          if (connect()) {
            resultStatus = Status.FAIL;
            // check the STB's screensaver state
            resultStatus = readResult(dataIn);
            if (resultStatus == Status.FAIL || resultStatus == Status.ERROR) {
              listener.onSuccess();
              // clean up streams
              if (connectThread == Thread.currentThread()) {
                closeStreams();
                connectThread.interrupt();
                connectThread = null;
              }
              return;
            } else {
              callback.onServiceDefault();
              return;
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }

        // clean up streams
        if (connectThread == Thread.currentThread()) {
          closeStreams();
          connectThread.interrupt();
          connectThread = null;
        }
      }
    });
    connectThread.start();
  }
}
