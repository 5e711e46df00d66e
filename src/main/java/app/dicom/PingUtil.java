/*
 * Runs the system ping command against one host and keeps its standard output and exit code in a
 * PingResult.
 */
package app.dicom;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class PingUtil {

    /**
     * Holder for one run; exitCode is ping's own exit status.
     */
    public static class PingResult {
        public String host;
        public int exitCode;
        public String output;
    }

    /**
     * Sends five probes with a four-second deadline and waits until ping exits. Returns null when
     * the process cannot be started, its output cannot be read, or the wait is interrupted.
     */
    public static PingResult ping(String host){
        PingResult result = null;
        Runtime runtime = Runtime.getRuntime();
        Process process = null;
        try {
            // host is passed as a single argument so it cannot add further options
            process = runtime.exec(new String[]{"ping", "-c", "5", "-w", "4", host});
            InputStream inputStream = process.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String line;
            StringBuffer stringBuffer = new StringBuffer();
            // Output is read to the end before waitFor so the process is not stalled on a full
            // pipe; lines are joined with no separator.
            while ((line = bufferedReader.readLine()) != null) {
                stringBuffer.append(line);
            }
            int exitValue = process.waitFor();
            result = new PingResult();
            result.host = host;
            result.output = stringBuffer.toString();
            result.exitCode = exitValue;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // The process is destroyed on every path, including after a normal exit.
            if (process != null) process.destroy();
            runtime.gc();
        }
        return result;
    }
}
