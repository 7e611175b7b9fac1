/*
 * Runs one upload session to the box on a background thread. It waits for the network and for
 * service resolution, connects, and then needs readResult to return SUCCESS and readAck to return
 * FAIL before it sends anything. It then sends the item count and, for each file, its size and a
 * space check, followed by up to three send attempts with a reconnect between them. A final
 * command byte closes the session. Each early exit closes the streams and interrupts and clears
 * connectThread, and finally always clears fileTransferInProgress.
 */
package com.torvonix.screensaver;

import com.torvonix.screensaver.model.Item;
import com.torvonix.screensaver.status.Status;

import java.io.DataOutputStream;
import java.io.File;

//=================== Sender thread
final class TransferTask implements Runnable {
  final DataChannel channel;
  final Item[] items;

  TransferTask(DataChannel dataChannel, Item[] items) {
    this.channel = dataChannel;
    this.items = items;
  }

  @Override
  public void run() {
    DataChannel channel = this.channel;

    try {
      Status resultStatus = Status.FAIL;

      // wait for the network before connecting
      if (!channel.waitForNetwork()) {
        // No streams are open yet on these first two failure paths, so the flags are all that
        // needs resetting.
        channel.callback.onNetworkError();
        channel.authenticated = false;
      } else if (!channel.awaitReady()) {
        ExceptionLogger.logException(null);
        channel.listener.onSuccess();
        channel.authenticated = false;
      } else if (channel.connect()) {
        // The network is checked again after connect, because connecting can block for a long
        // time.
        if (!channel.waitForNetwork()) {
          channel.callback.onNetworkError();
          channel.closeStreams();
          if (channel.connectThread != null) {
            channel.connectThread.interrupt();
            channel.connectThread = null;
          }

          return;
        }

        // FAIL leads to onServiceNotDefault() and ERROR to onError(). Only SUCCESS goes on to the ack query.
        resultStatus = channel.readResult(channel.dataIn);

        if (resultStatus == Status.FAIL) {
          channel.callback.onServiceNotDefault();
          channel.closeStreams();

          if (channel.connectThread != null) {
            channel.connectThread.interrupt();
            channel.connectThread = null;
          }

          return;
        }
        // if result status came error
        else if (resultStatus == Status.ERROR) {
          channel.callback.onError(null);
          channel.closeStreams();

          if (channel.connectThread != null) {
            channel.connectThread.interrupt();
            channel.connectThread = null;
          }

          return;
        }

        // SUCCESS here ends the session with onSessionOngoing(2) and sends nothing. Only FAIL goes on to
        // the upload.
        resultStatus = channel.readAck(channel.dataIn);

        if (resultStatus == Status.SUCCESS) {
          channel.callback.onSessionOngoing(2);
          // clean up streams
          channel.closeStreams();

          if (channel.connectThread != null) {
            channel.connectThread.interrupt();
            channel.connectThread = null;
          }

          return;
        } else if (resultStatus == Status.ERROR) {
          channel.callback.onError(null);
          channel.closeStreams();
          if (channel.connectThread != null) {
            channel.connectThread.interrupt();
            channel.connectThread = null;
          }

          return;
        } else {
          channel.callback.onTransferStarted();

          try {
            // Command byte 6, then the item count as a 4-byte big-endian int; 3 items go out as 00
            // 00 00 03.
            if (channel.outputStream != null)
              channel.outputStream.write(6);

            DataOutputStream dataOut = channel.dataOut;
            dataOut.writeInt(items.length);
          } catch (Exception ex2) {
            ex2.printStackTrace();
            channel.callback.onError(ex2);
            channel.closeStreams();

            if (channel.connectThread != null) {
              channel.connectThread.interrupt();
              channel.connectThread = null;
            }

            return;
          }

          int sent = 0;

          for (Item item : items) {
            new StringBuilder("Sending ... ").append(item.path);
            File file = new File(item.path);
            // File.length returns 0 for a missing path, so such an item is announced as 0 bytes.
            long fileSize = file.length();

            if (!channel.waitForNetwork()) {
              channel.callback.onNetworkError();
              channel.closeStreams();

              if (channel.connectThread != null) {
                channel.connectThread.interrupt();
                channel.connectThread = null;
              }

              return;
            }

            try {
              // Command byte 7, then the file size as an 8-byte long, sent before the box is asked
              // about space.
              if (channel.outputStream != null)
                channel.outputStream.write(7);

              channel.dataOut.writeLong(fileSize);
            } catch (Exception ex) {
              ex.printStackTrace();
              channel.callback.onError(ex);
              channel.closeStreams();

              if (channel.connectThread != null) {
                channel.connectThread.interrupt();
                channel.connectThread = null;
              }

              return;
            }

            // FAIL means the STB declined the file, reported with onNoDiskSpace(). ERROR means the
            // exchange failed.
            resultStatus = channel.requestStatus(channel.dataIn);

            if (resultStatus == Status.FAIL) {
              ExceptionLogger.logException(null);
              channel.callback.onNoDiskSpace();
              channel.closeStreams();

              if (channel.connectThread != null) {
                channel.connectThread.interrupt();
                channel.connectThread = null;
              }

              return;
            } else if (resultStatus == Status.ERROR) {
              channel.closeStreams();

              if (channel.connectThread != null) {
                channel.connectThread.interrupt();
                channel.connectThread = null;
              }

              channel.callback.onError(null);
              return;
            }

            // Up to three attempts per file. retry keeps its value after the loop, so a success on
            // the second attempt breaks with retry 2, and three failures leave it at 4, which is
            // caught below.
            int retry = 1;

            for (; retry <= 3; ++retry) {
              if (!channel.waitForNetwork()) {
                channel.callback.onNetworkError();
                channel.closeStreams();

                if (channel.connectThread != null) {
                  channel.connectThread.interrupt();
                  channel.connectThread = null;
                }

                return;
              }

              // A failed attempt closes the streams and clears connected. The next attempt
              // therefore pauses 500 ms, checks the network and reconnects, and a failed reconnect
              // uses up that attempt through continue.
              if (!channel.connected) {
                try {
                  Thread.sleep(500L);

                  if (!channel.waitForNetwork()) {
                    channel.callback.onNetworkError();
                    channel.closeStreams();

                    if (channel.connectThread != null) {
                      channel.connectThread.interrupt();
                      channel.connectThread = null;
                    }

                    return;
                  }
                } catch (Exception ex) {
                  ExceptionLogger.logException(ex);
                  channel.callback.onError(ex);
                  channel.closeStreams();

                  if (channel.connectThread != null) {
                    channel.connectThread.interrupt();
                    channel.connectThread = null;
                  }

                  return;
                }

                if (!channel.connect())
                  continue;
              }

              if (channel.connected) {
                // Only a connected attempt assigns lastResult, so the check below always sees this
                // attempt's outcome.
                channel.lastResult = channel.sendFileChecked(file, channel.dataIn);

                if (channel.lastResult != Status.SUCCESS) {
                  // A failed send drops the connection, so the next attempt starts with a fresh
                  // socket.
                  channel.closeStreams();

                  if (channel.connectThread != null) {
                    channel.connectThread.interrupt();
                    channel.connectThread = null;
                  }
                }
              }

              if (channel.lastResult == Status.SUCCESS) {
                ++sent;
                // onFileSent receives the running count, for example 2 after the second file.
                channel.callback.onFileSent(sent);
                break;
              }
            }

            // All three attempts failed for this file, so the whole session ends and the remaining
            // files are not sent.
            if (retry > 3) {
              ExceptionLogger.logException(null);
              channel.callback.onError(null);
              channel.closeStreams();

              if (channel.connectThread != null) {
                channel.connectThread.interrupt();
                channel.connectThread = null;
              }

              return;
            }
          }

          // Command byte 2 ends the session after the last file. A failed write is only printed,
          // and the streams are closed either way.
          try {
            if (channel.outputStream != null)
              channel.outputStream.write(2);
          } catch (Exception ex) {
            ex.printStackTrace();
          }

          channel.closeStreams();

          if (channel.connectThread != null) {
            channel.connectThread.interrupt();
            channel.connectThread = null;
          }
        }
      } else {
        // connect() failed. It reports onNetworkError(), the same as having no network.
        channel.stopSend();
        channel.callback.onNetworkError();
      }
    } catch (Exception ex) {
      // Any unexpected exception is reported through onError, and stopSend interrupts
      // transferThread and closes the streams.
      channel.callback.onError(ex);
      channel.stopSend();
      ex.printStackTrace();
    } finally {
      // The transfer has ended, so the next Share may start another.
      channel.fileTransferInProgress = false;
    }
  }
}
