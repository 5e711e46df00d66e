/*
 * Logs uncaught exceptions to files, then passes each exception on to the handler that was in
 * place before. Construction installs the object as the process-wide default handler and keeps the
 * previous one. When a thread dies, the stack trace is written to a text file named by the local
 * time, in a "crash" folder under the app's external files directory. The writing runs on a
 * separate thread that the dying thread joins, so the file is finished, or has failed, before the
 * exception is passed on.
 */
package app.core;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler(Context context) {
        // Must be read before this object is set as the default; otherwise defaultHandler would
        // point back at this object.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        this.context = context;
    }

    /**
     * Copies the stream to a new file on a separate thread and waits for that thread to finish.
     */
    private void writeCrashLog(final InputStream data) {
        Thread writer = new Thread(new Runnable() {
            @Override
            public void run() {
                FileOutputStream fileOutputStream = null;
                try {
                    // The crash folder is created on first use.
                    File path = new File(context.getExternalFilesDir(null), "crash");
                    if (!path.exists()) {
                        path.mkdirs();
                    }
                    // File names have one-second resolution, so a second crash within the same
                    // second opens the same name and replaces the earlier file.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String fileName = formatter.format(new Date());
                    fileName += ".txt";
                    fileOutputStream = new FileOutputStream(new File(path, fileName));
                    byte[] buffer = new byte[1024];
                    // Copies 1 KB at a time until read returns -1, then flushes and closes both
                    // the file and the input before returning.
                    while (true) {
                        int count = data.read(buffer);
                        if (count != -1) {
                            fileOutputStream.write(buffer, 0, count);
                        } else {
                            fileOutputStream.flush();
                            if (fileOutputStream != null) {
                                try {
                                    fileOutputStream.close();
                                } catch (IOException e) {
                                }
                            }
                            if (data == null) {
                                break;
                            }
                            try {
                                data.close();
                                return;
                            } catch (IOException e) {
                                return;
                            }
                        }
                    }
                } catch (FileNotFoundException e) {
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (data != null) {
                        try {
                            data.close();
                        } catch (IOException ignored) {
                        }
                    }
                } catch (IOException e) {
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (data != null) {
                        try {
                            data.close();
                        } catch (IOException ignored) {
                        }
                    }
                } catch (Throwable th) {
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (data != null) {
                        try {
                            data.close();
                        } catch (IOException ignored) {
                        }
                    }
                    throw th;
                }
            }
        });
        writer.start();
        try {
            // If the wait is interrupted, the interrupt is ignored and the previous handler is
            // called at once.
            writer.join();
        } catch (InterruptedException e) {
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        String brand = Build.BRAND;
        String model = Build.MODEL;
        StringWriter infoContainer = new StringWriter();
        // The full stack trace, causes included, is rendered as text and encoded with the platform
        // default charset.
        exception.printStackTrace(new PrintWriter(infoContainer));
        writeCrashLog(new ByteArrayInputStream(infoContainer.toString().getBytes()));
        this.defaultHandler.uncaughtException(thread, exception);
    }
}
