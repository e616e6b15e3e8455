/*
 * Runs a two-stage network measurement on the calling thread. download() reads a fixed amount from
 * the page's server, keeping an overall rate and one rate per interval; upload() then posts random
 * data and times it until the server's byte count comes back. Results sit in volatile fields that
 * the getters expose to another thread while the run goes on, and startStage and setProgress keep
 * stage and percent current and ask the host to repaint. The upload runs only after the download
 * returns true; an interrupt makes either stage return false, and any exception ends the run in
 * runTest's catch.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Measures download and upload speed against the server the page came from, and the service
// quality of the download.
public class SpeedTestRunner
{
    // What the runner needs from the applet that creates it; both applets have these members.
    public interface Host
    {
        /**
         * The relative paths download and upload are resolved against this URL, so the server
         * measured is the one serving the page.
         */
        URL getDocumentBase();

        void log(String message);

        /**
         * Called from the run thread at each stage start and at each whole-percent step of
         * progress.
         */
        void repaint();
    }

    /**
     * The stage field starts at 0, before the download; a stopped or failed run leaves it at the
     * stage it had reached, and only a full run sets STAGE_DONE.
     */
    static final int STAGE_DOWNLOAD = 2;
    static final int STAGE_UPLOAD = 3;
    static final int STAGE_DONE = 9;

    /**
     * 16 MiB, 16,777,216 bytes; the value also goes into the query so the server knows how much to
     * send.
     */
    private static final int DOWNLOAD_SIZE = 16 << 20;
    private static final int UPLOAD_SIZE = 4 << 20;
    /**
     * Splits the download into 8 intervals of 2,097,152 bytes each for the service quality.
     */
    private static final int INTERVALS = 8;
    /**
     * 64 KiB block for reads and writes; the 4 MiB upload takes 64 writes.
     */
    private static final int BLOCK_SIZE = 64 << 10;

    private final Host host;
    /**
     * Volatile because the run thread writes these while another thread reads them through the
     * getters; serviceQuality stays -1 and the speeds stay 0 until their stage gets that far.
     */
    private volatile int stage = 0;
    private volatile int progress = 0;
    private volatile long downloadSpeed = 0;
    private volatile long uploadSpeed = 0;
    private volatile int serviceQuality = -1;

    public SpeedTestRunner(Host host)
    {
        this.host = host;
    }

    // Runs the whole test on the calling thread. An interrupt or an error ends it early.
    public void runTest()
    {
        try
        {
            // The && skips the upload when the download returns false on interrupt.
            if (download() && upload())
            {
                stage = STAGE_DONE;
                host.log("Test finished");
            }
            else
            {
                host.log("Test stopped");
            }
        }
        catch (Exception e)
        {
            // Connection failures, such as a refused port, land here and leave the results at
            // their starting values.
            host.log("Test failed: " + e);
        }
    }

    private boolean download() throws Exception
    {
        startStage(STAGE_DOWNLOAD, "Download");
        URL url = new URL(host.getDocumentBase(), "download?bytes=" + DOWNLOAD_SIZE);
        InputStream in = SystemUtils.configureConnection(url.openConnection()).getInputStream();
        try
        {
            byte[] buffer = new byte[BLOCK_SIZE];
            int interval = DOWNLOAD_SIZE / INTERVALS;
            long start = SystemUtils.currentTime();
            long intervalStart = start;
            long rateSum = 0;
            long bestRate = 0;
            int total = 0;
            int read;
            // Stops at the full size or at end of stream; a stream that ends early leaves fewer
            // intervals counted.
            while (total < DOWNLOAD_SIZE && (read = in.read(buffer)) > 0)
            {
                // The interrupt is only checked between reads, so a read blocked on the network is
                // not cut short by this check.
                if (Thread.currentThread().isInterrupted())
                {
                    return false;
                }
                total += read;
                long now = SystemUtils.currentTime();
                // Speed so far over the whole elapsed time, refreshed after every read.
                downloadSpeed = rate(total, now - start);
                // True when this read crossed a multiple of interval: going from 2,031,616 to
                // 2,097,152 bytes gives 1 > 0.
                if (total / interval > (total - read) / interval)
                {
                    // An interval of the download is complete: keep its rate for the quality.
                    long intervalRate = rate(interval, now - intervalStart);
                    rateSum += intervalRate;
                    bestRate = SystemUtils.max(bestRate, intervalRate);
                    intervalStart = now;
                }
                setProgress(total, DOWNLOAD_SIZE);
            }
            // The mean interval rate against the best one, in percent.
            serviceQuality = (int) (100 * rateSum / INTERVALS / bestRate);
            host.log("Download: " + downloadSpeed + " bytes/s, service quality " + serviceQuality + " %");
            return true;
        }
        finally
        {
            // Runs on the interrupt return as well, so the stream is closed either way.
            in.close();
        }
    }

    private boolean upload() throws Exception
    {
        startStage(STAGE_UPLOAD, "Upload");
        // The data is made before the start time is taken, so generating it does not count against
        // the rate.
        byte[] data = SystemUtils.randomBytes(UPLOAD_SIZE);
        HttpURLConnection connection = (HttpURLConnection) SystemUtils.configureConnection(new URL(host.getDocumentBase(), "upload").openConnection());
        connection.setDoOutput(true);
        // With doOutput set the request is a POST, and fixed-length mode streams the body in
        // blocks under a known Content-Length instead of buffering it all first.
        connection.setFixedLengthStreamingMode(data.length);
        // Timing covers connecting, sending and waiting for the reply.
        long start = SystemUtils.currentTime();
        OutputStream out = connection.getOutputStream();
        for (int offset = 0; offset < data.length; offset += BLOCK_SIZE)
        {
            if (Thread.currentThread().isInterrupted())
            {
                // Drops the connection without closing the stream, abandoning the partial body.
                connection.disconnect();
                return false;
            }
            int length = SystemUtils.min(BLOCK_SIZE, data.length - offset);
            out.write(data, offset, length);
            setProgress(offset + length, data.length);
        }
        // Closing the stream finishes the request before the response is read.
        out.close();
        // The server answers with the number of bytes it read.
        InputStream in = connection.getInputStream();
        String received = new String(in.readAllBytes()).trim();
        in.close();
        // Uses the byte count the server reports; a reply that is not a number throws and ends the
        // run as failed.
        uploadSpeed = rate(Long.parseLong(received), SystemUtils.currentTime() - start);
        host.log("Upload: " + uploadSpeed + " bytes/s");
        return true;
    }

    private void startStage(int stage, String name)
    {
        this.stage = stage;
        // Reset so that setProgress's comparison starts from zero for the new stage.
        progress = 0;
        host.log(name + " test started");
        host.repaint();
    }

    // Repaints each time the progress moves by a percent.
    private void setProgress(long done, long size)
    {
        // Long arithmetic: 8,388,608 of 16,777,216 gives 50.
        int percent = (int) (100 * done / size);
        if (percent != progress)
        {
            progress = percent;
            host.repaint();
        }
    }

    // Bytes per second, counting at least one millisecond.
    private static long rate(long bytes, long milliseconds)
    {
        // 2,097,152 bytes in 500 ms give 4,194,304 bytes/s; 0 ms counts as 1 so there is no
        // division by zero.
        return bytes * 1000 / SystemUtils.max(1L, milliseconds);
    }

    public int getStage()
    {
        return stage;
    }

    public int getProgress()
    {
        return progress;
    }

    public long getDownloadSpeed()
    {
        return downloadSpeed;
    }

    public long getUploadSpeed()
    {
        return uploadSpeed;
    }

    public int getServiceQuality()
    {
        return serviceQuality;
    }
}
