/*
 * Repeatedly POSTs a random body of uppercase letters to one URL until stopped, timing each
 * request with System.nanoTime. Each request that yields a response adds a TestResult with its
 * start, end and body size plus 516, under the object's lock. drainRecords copies and clears those
 * records under the same lock, and also scales the body size for later requests. A failed response
 * is skipped, while an exception thrown elsewhere in the loop ends the thread.
 */
package cn.com.prirarix.mohoosdklite.device;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class UploadWorker extends Thread {
    String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private URL url;
    private List<TestResult> records;
    private long startTime;
    private long endTime;
    private int uploadCount;
    private double peakSpeed;
    /**
     * Body length in bytes, starting at 32768 and multiplied in drainRecords.
     */
    private int bufferSize;
    /**
     * volatile so a stopUpload call from another thread is seen by the loop.
     */
    private volatile boolean stopped = false;

    public UploadWorker(URL url) {
        this.url = url;
        this.stopped = false;
        this.uploadCount = 0;
        this.bufferSize = 32768;
        this.records = new ArrayList<>();
    }

    /**
     * Only getInputStream is timed, the wait until a response is available; reading the body falls
     * outside. Any exception, including the one an HTTP error status raises there, gives null, and
     * run then records nothing.
     */
    private String readResponse(HttpURLConnection con) {

        StringBuffer sb = new StringBuffer();
        String result = null;
        InputStream is = null;
        try {
            startTime = System.nanoTime();
            is = new BufferedInputStream(con.getInputStream());
            endTime = System.nanoTime();

            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String inputLine = "";
            while ((inputLine = br.readLine()) != null) {
                sb.append(inputLine);
            }
            result = sb.toString();


        } catch (Exception e) {
            DebugLog.debug("Exception reader", "Error reading InputStream");
            result = null;
        } finally {
            if (is != null) {
                try {
                    is.close();

                } catch (IOException e) {
                    DebugLog.debug("Exception IS", "Error closing InputStream");
                }
            }
        }

        return result;
    }

    /**
     * If nothing was recorded since the last drain, it returns an empty list and leaves bufferSize
     * alone. Otherwise bufferSize is multiplied by the upload count: 32768 after 2 uploads becomes
     * 65536, while a single upload leaves it unchanged.
     */
    public synchronized List<TestResult> drainRecords() {

        List recordsCopy = new ArrayList();
        if (this.uploadCount != 0) {
            for (int i = 0; i < this.records.size(); i++) {
                recordsCopy.add(this.records.get(i).copy());
            }
            this.bufferSize *= this.uploadCount;
            this.uploadCount = 0;
            this.records.clear();
        }
        return recordsCopy;
    }

    public void stopUpload() {
        this.stopped = true;
    }

    @Override
    public void run() {

        try {
            this.stopped = false;

            // stopped is checked only here, so a request under way completes first.
            while (!this.stopped) {
                HttpURLConnection con = (HttpURLConnection) this.url.openConnection();
                con.setDoOutput(true);
                con.setDoInput(true);
                con.setUseCaches(false);
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                con.setRequestProperty("Connection", "Keep-Alive");
                con.setRequestProperty("Charset", "UTF-8");
                DataOutputStream outStream = new DataOutputStream(con.getOutputStream());
                // A fresh random body for each request; every char is ASCII, so writeBytes sends
                // exactly bufferSize bytes.
                StringBuilder b = new StringBuilder(bufferSize);
                Random rg = new Random();
                for (int i = 0; i < bufferSize; i++) {
                    char c = alphabet.charAt(rg.nextInt(alphabet.length()));
                    b.append(c);
                }
                outStream.writeBytes(b.toString());
                outStream.flush();
                outStream.close();

                if (readResponse(con) == null) {
                    continue;
                }

                // For example, 32768 + 516 = 33284 bytes answered in 1e8 ns gives 33284 × 8 × 10 /
                // 1048576 ≈ 2.54.
                double value = (bufferSize + 516) * 8.0D * 1.0E9D / (endTime - startTime) / 1024.0D / 1024.0D;
                synchronized (this) {
                    TestResult tr = new TestResult();
                    tr.minTime = startTime;
                    tr.maxTime = endTime;
                    tr.count = (bufferSize + 516);
                    this.records.add(tr);
                    if (this.peakSpeed < value) {
                        this.peakSpeed = value;
                    }

                    this.uploadCount += 1;
                }
                DebugLog.debug("QQ" + this.getId(), "temp " + value);
                DebugLog.debug("QQ" + this.getId(), "tempSpeed " + this.peakSpeed);
                DebugLog.debug("QQ" + this.getId(), "uploadNum " + this.uploadCount);
                DebugLog.debug("QQ" + this.getId(), "bufferSize " + this.bufferSize);
            }

        } catch (Exception e) {
            DebugLog.debug("QQ" + this.getId(), "error" + e.toString());
            e.printStackTrace();
        }
    }
}
