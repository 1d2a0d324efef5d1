/*
 * Packs and unpacks big-endian integers and byte-per-character strings in byte arrays, and fetches
 * data over HTTP. syncHostToHHDWord writes the most significant byte first and syncHHToHostDWord
 * reads it back through getInt. Four of the HTTP helpers open a connection, open a second one if
 * the status is not 200, then read the body, retrying a failed read up to NUM_TRIES attempts in
 * all. They differ in where the bytes go (a file, a caller's array or a String) and in how they
 * judge the download complete. The thread helper hands its result to a Handler, and the POST
 * helpers return the reply text.
 */
package com.quanetix.android.utility;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.sync.SyncStatus;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class PalmHelper {

    /**
     * Total attempts the retrying download loops make, counting the first.
     */
    public static final int NUM_TRIES = 3;
    private static final String TAG = "PalmHelper";
    public static final String DEFAULT_BASE_URL = "https://www.clinicalreader.example/";
    /**
     * Size of each read buffer, so no single read in the download loops returns more bytes than
     * this.
     */
    public static final int MAX_WEBPAGE_SIZE = 10000;

    /**
     * Reads four bytes at pIdx, most significant first, which is the layout syncHostToHHDWord
     * writes, so a value written and read back at the same index is unchanged.
     */
    public static final int syncHHToHostDWord(byte[] pBytes, int pIdx) {
        return getInt(pBytes[pIdx], pBytes[pIdx + 1], pBytes[pIdx + 2], pBytes[pIdx + 3]);
    }

    /**
     * Builds an int with charAt(0) as the lowest byte and charAt(3) as the highest, keeping only
     * the low 8 bits of each char. A longer string returns -1, and one shorter than four makes
     * charAt throw.
     */
    public static final int getInt(String s) {
        if (s.length() > 4) {
            return -1;
        } else {
            return getInt((byte) s.charAt(3), (byte) s.charAt(2), (byte) s.charAt(1), (byte) s.charAt(0));
        }
    }

    /**
     * Stores pVal big-endian in pBytes[pIdx..pIdx+3], so 0x01020304 puts 0x01 at pIdx and 0x04 at
     * pIdx+3.
     */
    public static final void syncHostToHHDWord(byte[] pBytes, int pIdx, int pVal) {
        pBytes[pIdx + 3] = (byte) (pVal & 0xFF);
        pBytes[pIdx + 2] = (byte) ((pVal >> 8) & 0xFF);
        pBytes[pIdx + 1] = (byte) ((pVal >> 16) & 0xFF);
        pBytes[pIdx + 0] = (byte) ((pVal >> 24) & 0xFF);
    }

    /**
     * Masking with 0xFF stops a negative byte from sign-extending over the bits already shifted
     * in; bytes 0x01, 0x02, 0x03, 0x04 give 0x01020304, and a first byte of 0x80 or above gives a
     * negative int.
     */
    public static final int getInt(byte pByte1, byte pByte2, byte pByte3, byte pByte4) {
        int temp = 0;
        temp = (((int) pByte1) & 0xFF);
        temp = (temp << 8) | (((int) pByte2) & 0xFF);
        temp = (temp << 8) | (((int) pByte3) & 0xFF);
        temp = (temp << 8) | (((int) pByte4) & 0xFF);
        return temp;
    }

    /**
     * Unsigned result from 0 to 65535 with pByte1 high; 0xFF, 0xFE gives 65534 rather than a
     * negative number.
     */
    public static final int getShort(byte pByte1, byte pByte2) {
        int temp = 0;
        temp = (((int) pByte1) & 0xFF);
        temp = (temp << 8) | (((int) pByte2) & 0xFF);
        return temp;
    }

    /**
     * Each byte from start becomes one char until a zero byte or the end of the array; the
     * terminator is not included.
     */
    public static String getString(byte[] b, int start) {
        StringBuffer temp = new StringBuffer(b.length - start);
        for (int i = start; (i < b.length) && (b[i] != 0); i++) {
            temp.append((char) b[i]);
        }
        return temp.toString();
    }

    /**
     * Takes len bytes from start with zero bytes included, stopping early only at the end of the
     * array, so start 2 and len 3 on a 4-byte array yield two chars.
     */
    public static String getString(byte[] b, int start, int len) {
        StringBuffer temp = new StringBuffer(len);
        for (int i = start; (i < b.length) && ((i - start) < len); i++) {
            temp.append((char) b[i]);
        }
        return temp.toString();
    }

    static int putString(String s, byte[] temp, int offset) {
        return putString(s, temp, offset, (byte) 0);
    }

    /**
     * Writes the low byte of each char from offset and returns the index just past the last byte
     * written. Every character must fit or the write throws; the end byte is added only if a slot
     * remains, so "abc" at offset 0 returns 4 in a 4-byte array but 3, unterminated, in a 3-byte
     * one.
     */
    public static int putString(String s, byte[] temp, int offset, byte endByte) {
        int i = 0;
        int pos = offset;
        for (i = 0; i < s.length(); i++) {
            temp[pos++] = (byte) s.charAt(i);
        }
        if (pos < temp.length) {
            temp[pos++] = endByte;
        }
        return pos;
    }

    /**
     * Downloads content from the specified URL and writes it to the specified
     * OutputStream.
     *
     * @param fos OutputStream to write downloaded bytes to
     * @param urlstring target URL to download
     * @return true if successful download, false otherwise
     */
    public static boolean readBinaryUrlToFile(FileOutputStream fos, String urlstring, SyncStatus syncStatus, String message, boolean suspendBar) {
        // Takes the expected length from the body's own "length|" prefix.
        return readBinaryUrlToFile(fos, urlstring, syncStatus, message, suspendBar, true);
    }

    /**
     * Streams the body into fos and returns whether the bytes received came close enough to the
     * expected length, taken from the prefix when useHeader is set and from Content-Length
     * otherwise. Only a SocketException retries; a second non-200 status, a bad prefix or any
     * other exception returns false at once.
     */
    public static boolean readBinaryUrlToFile(FileOutputStream fos, String urlstring, SyncStatus syncStatus, String message, boolean suspendBar, boolean useHeader) {
        int tryCtr = 0;
        long totalRead = 0;
        long readlen = 1;
        while (true) {
            try {
                // A retry drops what the failed try wrote.
                if (tryCtr > 0) {
                    fos.getChannel().truncate(0);
                }
                // Allocated anew on every try, so the header scan sees zeros in any slot the first
                // read did not fill.
                final byte[] bytes = new byte[MAX_WEBPAGE_SIZE];
                URL url = new URL(urlstring);

                HttpURLConnection hconn = (HttpURLConnection) url.openConnection();
                // A second non-200 status returns false without counting as a try.
                int dwRet = hconn.getResponseCode();
                if (dwRet != HttpURLConnection.HTTP_OK) {
                    hconn = (HttpURLConnection) url.openConnection();
                    dwRet = hconn.getResponseCode();
                    if (dwRet != HttpURLConnection.HTTP_OK) {
                        Log.i("ub", "dwret:" + dwRet);
                        return false;
                    }
                }

                InputStream is = hconn.getInputStream();
                /**
                 * the response starts with "length|", giving the length of
                 * the data that follows.
                 */
                final int max_header = 20;
                if (useHeader)
                {
                    boolean found = false;
                    int amount_left;
                    String temp = "";
                    int i;
                    // A single read may return fewer than 20 bytes; only the bytes it returned count.
                    int headerRead = is.read(bytes, 0, max_header);
                    // Scans indexes 0..20; the slots past what was read are zero. A pipe must
                    // appear among the bytes read, or the method returns false.
                    for (i = 0; i <= max_header; i++) {
                        if (bytes[i] == '|') {
                            found = true;
                            break;
                        }
                        temp += (char) bytes[i];
                    }
                    if (!found) {
                        Log.i("sync", "readBinaryUrlToFile, no pipe");
                        Log.i("ub", "readBinaryUrlToFile, no pipe");
                        return false;
                    }

                    // The text before the pipe must parse as an int; anything else throws
                    // NumberFormatException, which lands in the general catch and fails the
                    // download.
                    readlen = Integer.parseInt(temp);

                    //
                    // write the rest of the ones read
                    //
                    i++;
                    // Whatever followed the pipe within the bytes read is body data. For
                    // example, 20 bytes read after "123|" leaves i=4, so bytes 4..19 (16 bytes) are
                    // written.
                    amount_left = headerRead - i;
                    totalRead += amount_left;
                    fos.write(bytes, i, amount_left);
                } else //
                // don't use header to determine length, use the content
                // length instead
                //
                {
                    // Content-Length is -1 when the server sends none; readlen then stays
                    // negative, no percentage is shown and the final length check passes.
                    int numBytes = hconn.getContentLength();
                    readlen = numBytes;
                }

                if (syncStatus != null) {
                    syncStatus.setText(message);
                }
                long t;
                long prevt = -1;

                // A zero-byte read just continues; only -1 ends the loop.
                for (int numBytes = is.read(bytes, 0, MAX_WEBPAGE_SIZE); numBytes != -1; numBytes = is.read(bytes, 0, MAX_WEBPAGE_SIZE)) {
                    totalRead += numBytes;

                    fos.write(bytes, 0, numBytes);

                    // Cancellation is checked only with a SyncStatus and a positive expected
                    // length. Breaking out still closes the stream and reaches the final length
                    // check, which decides the result from the bytes written so far.
                    if (syncStatus != null && readlen > 0) {
                        if (syncStatus.getCancelRequested()) {
                            break;
                        }

                        // Whole-number percent: 500 of 2000 bytes gives 25. Text and bar update
                        // only when this value changes.
                        t = (totalRead * 100) / readlen;
                        if (t != prevt) {
                            prevt = t;
                            syncStatus.setText(message + " (" + t + "%)");

                            if (!suspendBar) {
                                syncStatus.setProg((int) t, 100);
                            }
                        }
                    }
                }
                is.close();
                hconn.disconnect();
            } catch (SocketException se) {
                Log.e("ub", "socket exception: " + se);

                // Resets counters and restarts the download while tries remain. The third failure
                // reports the error and fails.
                if (tryCtr < NUM_TRIES) {
                    tryCtr++;
                    totalRead = 0;
                    readlen = 1;
                    if (tryCtr < NUM_TRIES) {
                        continue;
                    }
                }
                if (syncStatus != null) {
                    syncStatus.reportError("readBinaryUrlToFile: " + se, true);
                }
                return false;
            } catch (Exception pEx) {
                // Every other exception fails at once with no retry.
                if (syncStatus != null) {
                    syncStatus.reportError("readBinaryUrlToFile: " + pEx, true);
                }
                Log.e("ub", "readBinaryUrlToFile, urlstring: " + urlstring + ", e: " + pEx);
                return false;
            }

            break;
        }

        /*
         * a small shortfall between the bytes read and the expected length
         * is still accepted.
         */
        final long targetLength = readlen;
        final long bytesRead = totalRead;
        // For 1000 expected bytes, 901 or more pass; for 50, where a tenth is 5, the 10-byte
        // allowance makes 40 enough. Receiving more than expected, or any negative expected
        // length, also passes.
        return ((bytesRead + 10) >= targetLength)
                || ((bytesRead + (targetLength / 10)) > targetLength);
    }

    /**
     * Stores whatever is at the url into the byte array
     */
    public static int readBinaryUrl(String urlstring, byte[] buffer, int start, int nsize, SyncStatus syncStatus) {
        // retval counts bytes stored so far and is also the offset past start where the next read
        // lands.
        int retval = 0;
        int tryCtr = 0;
        while (true) {
            InputStream is = null;
            try {
                URL url = new URL(urlstring);

                HttpURLConnection hconn = null;

                MalformedURLException me = null;

                try {
                    hconn = (HttpURLConnection) url.openConnection();

                    if (hconn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        hconn = (HttpURLConnection) url.openConnection();
                        int dwRet = hconn.getResponseCode();
                        if (dwRet != HttpURLConnection.HTTP_OK) {
                            Log.i("ub", "dwRet: " + dwRet + " " + urlstring);
                            return 0;
                        }
                    }

                    is = hconn.getInputStream();

                    // Each read asks only for the space left after start + retval. Once the buffer
                    // is full the request length is zero, read returns 0 and the loop stops even
                    // if the body continues, so the result is the bytes stored, not the body's
                    // length.
                    for (int read = is.read(buffer, start + retval, buffer.length - (start + retval)); read > 0; read = is.read(buffer, start + retval, buffer.length - (start + retval))) {
                        retval += read;
                    }
                    is.close();
                    hconn.disconnect();
                } catch (MalformedURLException e) {
                    me = e;
                }

                if (me != null) {
                    Log.i("ub", "PalmHelper.readBinaryUrl() 1: " + me.getMessage());
                    if (is != null) {
                        is.close();
                    }
                    syncStatus.reportError("PalmHelper.readBinaryUrl(), " + urlstring + ", me: " + me, true);
                    retval = 0;
                }
            } catch (Exception pEx) {
                // A retry resets retval, so the next attempt refills the buffer from start; the
                // third failure returns 0.
                if (++tryCtr < NUM_TRIES) {
                    Log.i("ub", "readBinaryUrl try: " + tryCtr);
                    retval = 0;
                    continue;
                }
                Log.e("ub", pEx.toString());
                Log.i("ub", "PalmHelper.readBinaryUrl() 2: " + pEx.getMessage());
                pEx.printStackTrace();
                // syncStatus is called here without a null check, so a caller must pass one
                // whenever a download can fail.
                syncStatus.reportError("PalmHelper.readBinaryUrl(), " + urlstring + ", e: " + pEx, true);
                retval = 0;
            }
            break;
        }
        return retval;
    }

    /**
     * Downloads content from the specified URL and writes it to the specified
     * OutputStream.
     *
     * @param fos OutputStream to write downloaded bytes to
     * @param urlstring target URL to download
     * @return true if successful download, false otherwise
     */
    public static boolean downloadFile(FileOutputStream fos, String urlstring) {
        int totalRead = 0, readlen = 1, tryCtr = 0;
        while (true) {
            try {
                // A retry drops what the failed try read and wrote.
                if (tryCtr > 0) {
                    totalRead = 0;
                    fos.getChannel().truncate(0);
                }
                final byte[] bytes = new byte[MAX_WEBPAGE_SIZE];
                URL url = new URL(urlstring);
                HttpURLConnection hconn = (HttpURLConnection) url.openConnection();
                if (hconn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    hconn = (HttpURLConnection) url.openConnection();
                    if (hconn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return false;
                    }
                }

                InputStream is = hconn.getInputStream();
                readlen = hconn.getContentLength();
                for (int numBytes = is.read(bytes, 0, MAX_WEBPAGE_SIZE); numBytes != -1; numBytes = is.read(bytes, 0, MAX_WEBPAGE_SIZE)) {
                    totalRead += numBytes;
                    fos.write(bytes, 0, numBytes);
                }
            } catch (Exception pEx) {
                // Any exception, including a failed truncate, starts over with an emptied file, up
                // to three attempts in all.
                if (++tryCtr < NUM_TRIES) {
                    Log.i("ub", "downloadFile try: " + tryCtr);
                    continue;
                }
                Log.e("ub", "exception: " + pEx);
                return false;
            }
            break;
        }
        // The whole Content-Length must arrive; with none (-1) any complete read passes.
        return readlen < 0 || totalRead == readlen;
    }

    /**
     * Reads from the specified url and returns a String containing the contents
     * of the url.
     *
     * @param urlstring the string representing of the url location
     * @return String with the contents of the url, empty if error
     */
    public static String readUrl(SyncStatus syncStatus, String urlstring) {
        StringBuffer buffer = new StringBuffer();
        int tryCtr = 0;

        while (true) {
            try {
                URL u = new URL(urlstring);

                try {

                    HttpURLConnection hconn = (HttpURLConnection) u.openConnection();
                    hconn.setUseCaches(false);

                    if (hconn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        hconn = (HttpURLConnection) u.openConnection();
                        if (hconn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            return "";
                        }
                    }

                    // Decodes with the platform default charset. readLine drops each line ending
                    // and the loop adds back a single newline, so CR LF endings come back as
                    // newline only and a body with no final newline gains one.
                    LineNumberReader reader = new LineNumberReader(new InputStreamReader(hconn.getInputStream()));

                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        buffer.append(line);
                        buffer.append('\n');
                    }
                    reader.close();

                } catch (MalformedURLException me) {
                    if (syncStatus != null) {
                        syncStatus.reportError(me.toString(), true);
                    }
                    return "";
                }
            } catch (Exception pEx) {
                // Clearing the buffer keeps a retry from appending to a partial read; after three
                // failed attempts the result is "".
                if (++tryCtr < NUM_TRIES) {
                    Log.i("ub", "readUrl try: " + tryCtr);
                    buffer.setLength(0);
                    continue;
                }
                if (syncStatus != null) {
                    syncStatus.reportError(pEx.toString(), true);
                }
                return "";
            }
            break;
        }
        return buffer.toString();
    }

    /**
     * Dead simple method for getting data without blowing up the thread.
     * The data, or the error text, is sent to postThreadHandler as the
     * message object.
     *
     * @param url URL to get
     */
    public static void getWebDataInThread(final UBActivity activity, final String url, final Handler postThreadHandler) {

        // The network work runs on a new thread; the result reaches the caller only through the
        // Handler.
        Thread t = new Thread(new Runnable() {
            public void run() {
                HttpURLConnection conn = null;
                String dataFromWeb = null;
                try {
                    URL u = new URL(url);
                    conn = (HttpURLConnection) u.openConnection();
                    // The status code is not checked; for error statuses getInputStream throws an
                    // IOException, and its text is sent instead of a body.
                    InputStream is = new BufferedInputStream(conn.getInputStream());
                    StringBuilder sb = new StringBuilder();
                    int numRead;
                    byte[] b = new byte[2048];
                    do {
                        numRead = is.read(b, 0, 2048);
                        if (numRead > 0) {
                            sb.append(new String(b, 0, numRead));
                        }
                    } while (numRead > 0);
                    dataFromWeb = sb.toString();
                } catch (MalformedURLException e) {
                    dataFromWeb = e.toString();
                } catch (IOException e) {
                    dataFromWeb = e.toString();
                } finally {
                    // Sent from finally, so each run produces one message even when the read
                    // fails; obj is null only if an unchecked exception escaped before dataFromWeb
                    // was set.
                    Message msg = new Message();
                    msg.obj = dataFromWeb;
                    postThreadHandler.sendMessage(msg);

                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
        t.start();
    }



    /**
     *  read a HashMap of key/values then pass to the other method
     */
    public static String readPost(String urlStr, HashMap<String,String> postDataParams) throws UnsupportedEncodingException {
        // Pairs follow HashMap iteration order, which is not insertion order.
        return readPost( urlStr, getPostDataString( postDataParams) );
    }

    /**
     * posts the given data to the url and returns the response, empty if
     * the response code is not 200
     */
    public static String readPost( String urlStr, String postDataString) {
        String response = "";
        try {
            URL url = new URL( urlStr);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(15000 /*milliseconds*/);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write( postDataString );

            writer.flush();
            // The body is fully written and the stream closed before getResponseCode waits for the
            // reply.
            writer.close();
            os.close();

            int responseCode=conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream()));
                while ((line=br.readLine()) != null) {
                    // Lines are joined with no separator, so a multi-line reply comes back as one
                    // line.
                    response+=line;
                }
                br.close();
            }
            else {
                response="";
            }
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Builds a form-encoded body of key=value pairs joined by &, each part URL-encoded as UTF-8,
     * so {q: "a b"} becomes q=a+b and an empty map gives "".
     */
    private static String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for(Map.Entry<String, String> entry : params.entrySet()){
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

}
