/*
 * Gathers static helpers for the app: filename filters, validation of phone numbers, email
 * addresses and check-letter codes, HTTP GET, file reading and writing, MD5 hashing, file type
 * detection from content, Java serialization, a thread join that survives interrupts, and stamping
 * GPS text onto photos. The I/O helpers, other than the two serialization methods, catch their own
 * exceptions, log them through Log and return null, false or an empty string, so callers must
 * check results. Two pieces of static state are shared: a weak reference to the current activity,
 * and the TLS socket factory that trustAllHosts creates and dontTrustAllHosts clears. httpGet
 * builds on getUrlConnection and stringFromInputStream, and the file form of md5 builds on
 * getFileContent.
 */
package com.teldetor.mobile;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.util.Size;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Holds only static members and static state, so every caller in the process shares the same
 * current activity and socket factory fields.
 */
public class Utils {

    /**
     * Matching is case-sensitive, so "PHOTO.JPG" is rejected while "photo.jpg" is accepted. The
     * directory argument is ignored.
     */
    static class ImageAndLogsFilter implements FilenameFilter {

        @Override
        public boolean accept(File iDirectory, String iFilename) {
            // Accepts image files and ".log" files by suffix, plus one exact name, "comments.txt".
            return iFilename.endsWith(".jpg") ||
                    iFilename.endsWith(".jpeg") ||
                    iFilename.endsWith(".png") ||
                    iFilename.endsWith(".gif") ||
                    iFilename.endsWith(".webp") ||
                    iFilename.endsWith(".bmp") ||
                    iFilename.endsWith(".log") ||
                    iFilename.equals("comments.txt");
        }
    }

    static class PhotosFilter implements FilenameFilter {

        @Override
        public boolean accept(File iDirectory, String iFilename) {
            // Unlike ImageAndLogsFilter, this filter accepts ".pdf" and rejects ".log" files and
            // "comments.txt".
            return iFilename.endsWith(".jpg") ||
                    iFilename.endsWith(".jpeg") ||
                    iFilename.endsWith(".png") ||
                    iFilename.endsWith(".gif") ||
                    iFilename.endsWith(".webp") ||
                    iFilename.endsWith(".bmp") ||
                    iFilename.endsWith(".pdf");
        }
    }

    /**
     * A weak reference does not keep the activity alive, so once the activity is garbage
     * collected, getCurrentActivity returns null. It also returns null before any activity is set.
     */
    private static WeakReference<AppCompatActivity> sCurrentActivity = new WeakReference<>(null);
    static void setCurrentActivity(AppCompatActivity iFragmentActivity) {
        // Replaces the reference outright. Passing null clears it.
        sCurrentActivity = new WeakReference<>(iFragmentActivity);
    }
    static AppCompatActivity getCurrentActivity() {
        return sCurrentActivity.get();
    }

    static void setScreenLandscapeOrientation(AppCompatActivity iFragmentActivity, boolean iIsReverse) {
        // Reverse landscape turns the screen 180 degrees from normal landscape.
        iFragmentActivity.setRequestedOrientation(iIsReverse ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    // convert phone to international type for calling or back to local type for short displaying
    static String fixPhoneNumber(String iPhoneNumber, boolean iIsForCallingWebsite) {

        // Input that matches no rule is returned unchanged.
        String rv = iPhoneNumber;
        if(iIsForCallingWebsite) {  // convert to international type
            // Only a 10-digit number with a leading 0 is rewritten. For example, "0612345678" with
            // Log.phoneCountryCode "+31" becomes "+31612345678". If no country code is known, the
            // number stays local.
            if(iPhoneNumber.startsWith("0") && iPhoneNumber.length() == 10) {
                if(Log.phoneCountryCode != null) {
                    rv = Log.phoneCountryCode + iPhoneNumber.substring(1);
                }
            }
        } else {    // convert to local type

            // Only these four prefixes are shortened, because each is exactly three characters
            // long. For example, "+31612345678" becomes "0612345678". Other prefixes, and "0031"
            // forms, are left as they are.
            if(iPhoneNumber.startsWith("+31") ||
                    iPhoneNumber.startsWith("+32") ||
                    iPhoneNumber.startsWith("+33") ||
                    iPhoneNumber.startsWith("+34")) {
                rv = "0" + iPhoneNumber.substring(3);
            }
        }
        return rv;
    }

    static boolean isPhoneNumberValid(String iPhone) {

        // Spaces and separators are not stripped here, so "06 1234 5678" fails every pattern.
        // formatPhoneNumber removes them.
        if(iPhone == null || iPhone.equals("")) {
            return false;
        }
        // French 08 numbers are not accepted
        if(iPhone.matches("^((\\+|00)33|0)8([0-9]{8})$")) {
            return false;
        }
        // NL, BE, FR, SP numbers
        if(iPhone.matches("^((\\+|00)(31|32|33|34)|0)([0-9]{9})$")) {
            return true;
        }
        // Any other international number passes if it has + or 00 followed by 3 to 20 digits, so
        // "+4915112345678" is valid while a local number with ten digits after the 0 is not.
        return iPhone.matches("^(\\+|00)[0-9]{3,20}$");
    }

    static String formatPhoneNumber(String iPhone) {
        // Removes runs of spaces, slashes, parentheses, commas and hyphens. For example, "(06)
        // 12-34/56 78" becomes "0612345678". A leading + is kept.
        return iPhone.replaceAll("([ /(),-]+)", "");
    }

    static boolean isEmailValid(String iEmail) {
        return iEmail != null && iEmail.matches("^[a-z0-9_.-]+@[a-z0-9_.-]+\\.[a-z]+$");
    }

    /**
     * Returns ' ' as a failure marker when any character is not an uppercase A to Z. Otherwise it
     * returns the letter whose index is the sum of the letter indexes modulo 26.
     */
    private static char getCodeChecksum(String iCode) {

        int rv = 0;
        int len = iCode.length();
        for(int i = 0; i < len; ++i) {
            int value = iCode.charAt(i);
            if(value >= 'A' && value <= 'Z') {
                value -= 'A';
                rv += value;
            } else {
                return ' ';
            }
        }
        // For example, "ABCD" sums to 0+1+2+3 = 6, and 6 % 26 maps to 'G'.
        return (char)(rv % 26 + 'A');
    }

    static boolean isCodeValid(String iCode) {

        // A valid code is four uppercase letters followed by their check letter. For example,
        // "ABCDG" passes, while "ABCDH" and "abcdg" fail.
        if(iCode != null && iCode.length() == 5) {

            char checksum = getCodeChecksum(iCode.substring(0, 4));
            if(checksum != ' ') {
                return iCode.charAt(4) == checksum;
            }
        }
        return false;
    }

    /**
     * Appends to the given list without clearing it first. A null array throws.
     */
    static void toCameraSizeList(List<CameraWrapper.Size> iList, android.util.Size[] iSizes) {

        for(android.util.Size s: iSizes) {
            iList.add(new CameraWrapper.Size(s.getWidth(), s.getHeight()));
        }
    }

    /**
     * Set by trustAllHosts and cleared by dontTrustAllHosts, together with sSSLSocketFactory.
     */
    private static boolean sTrustAllHosts = false;
    private static SSLSocketFactory sSSLSocketFactory;

    static void trustAllHosts() {

        // The flag is set before setup, so if a step below throws, the error is logged, the flag
        // stays true, and sSSLSocketFactory keeps its previous value.
        sTrustAllHosts = true;

        // Set up the socket factory with the platform's default trust managers
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // Null arguments make the context use the platform's default key managers, trust
            // managers and random source.
            sc.init(null, null, null);

            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty key store, which is what the parent factory
            // constructor needs.
            trustStore.load(null, null);

            // The key store only satisfies the parent constructor. MySSLSocketFactory creates its
            // sockets from the context instead.
            sSSLSocketFactory = new MySSLSocketFactory(sc, trustStore);
            sSSLSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

        } catch (Exception e) {
            Log.e(e);
        }
    }

    static void dontTrustAllHosts() {
        sTrustAllHosts = false;
        sSSLSocketFactory = null;
    }

    /**
     * Returns null when the connection cannot be opened, so callers must check before using it.
     */
    static HttpURLConnection getUrlConnection(URL iUrl) {

        HttpURLConnection rv = null;

        try {
            rv = (HttpURLConnection) iUrl.openConnection();

            // Every request made through this helper carries the app's user agent from
            // Log.userAgent.
            rv.setRequestProperty("User-agent", Log.userAgent);

        } catch (IOException e) {
            Log.e("Unable to open connection");
            Log.e(e);
        }
        return rv;
    }

    /**
     * The stream is decoded as UTF-8 text and then encoded back to UTF-8 bytes, so the result
     * matches the input only when the input is valid UTF-8.
     */
    static byte[] bytesFromInputStream(InputStream iInputStream) {

        String content = stringFromInputStream(iInputStream);
        return content == null ? null: content.getBytes(Charset.forName("UTF-8"));
    }
    /**
     * Reads to the end of the stream in 1024-character chunks and does not close it, so the caller
     * stays responsible for closing. If a read fails, any text read so far is discarded and null
     * is returned.
     */
    private static String stringFromInputStream(InputStream iInputStream) {

        String rv;
        try {
            final int CHUNK_LEN = 1024;
            char[] buffer = new char[CHUNK_LEN];
            StringBuilder out = new StringBuilder();
            Reader in = new InputStreamReader(iInputStream, "UTF-8");
            for (;;) {
                int charsRead = in.read(buffer, 0, buffer.length);
                // A negative count means end of stream. A count of zero just loops again.
                if (charsRead < 0)
                    break;
                out.append(buffer, 0, charsRead);
            }
            rv = out.toString();

        } catch (IOException e) {
            Log.e(e);
            rv = null;
        }
        return rv;
    }

    static String httpGet(String iUrlString) {

        // Returns the body only for HTTP 200. Other status codes, bad URLs, unknown hosts and I/O
        // errors all give null after logging.
        String rv = null;
        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(iUrlString);
            urlConnection = Utils.getUrlConnection(url);
            if(urlConnection == null) {
                // The finally block still runs on this return, but it has nothing to disconnect.
                return null;
            }
            // The connection may wait up to 45 seconds to connect, then up to 30 seconds between
            // reads.
            urlConnection.setConnectTimeout(45000);
            urlConnection.setReadTimeout(30000);

            urlConnection.setDoInput(true);

            // This call sends the request. Redirects or an empty 204 reply do not count as success
            // here.
            int responseCode = urlConnection.getResponseCode();
            if(responseCode == HttpURLConnection.HTTP_OK) {

                InputStream inputData = urlConnection.getInputStream();
                rv = stringFromInputStream(inputData);
                inputData.close();

            } else {
                Log.e("Got error code " + responseCode + " from server");
            }

        } catch (UnknownHostException e) {
            Log.e("UnknownHostException in httpGet for " + iUrlString);
        } catch (IOException e) {
            Log.e(e);
        } finally {
            // Disconnecting also closes the response stream when reading it failed.
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return rv;
    }

    static byte[] getFileContent(String iFileName) {

        File file = new File(iFileName);
        // A missing file gives null, while an existing empty file gives a zero-length array.
        if(!file.exists())
            return null;
        try {
            FileInputStream inputStream = new FileInputStream(file);
            // The length is cast to int, so a file larger than Integer.MAX_VALUE bytes would not
            // fit in the array.
            final int fileLen = (int) file.length();
            byte[] rv = new byte[fileLen];
            try {
                // A single read call is made. If it returns fewer bytes, the shortfall is only
                // logged, and the unread tail of the array stays zero.
                int bytesRead = inputStream.read(rv);
                if (bytesRead != fileLen) {
                    Log.e("Not enough data");
                }
            } catch (IOException e) {
                Log.e(e);
            }
            inputStream.close();
            return rv;

        } catch (IOException e) {
            Log.e(e);
            return null;
        }
    }

    /**
     * Returns null both when the file is missing and when opening fails. A read error after
     * opening returns the text read so far.
     */
    static String getFileStringContent(String iFileName) {

        StringBuilder rv = null;
        try {
            File file = new File(iFileName);
            if (file.exists()) {
                FileReader fileReader = new FileReader(file);
                BufferedReader bufferedReader = new BufferedReader(fileReader);
                rv = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // readLine strips line terminators and nothing puts them back, so "a\nb" comes
                    // back as "ab".
                    rv.append(line);
                }
                // Closing the inner FileReader releases the file handle. BufferedReader holds no
                // other resource.
                fileReader.close();
            }
        } catch(IOException e) {
            Log.e(e);
        }
        return rv != null ? rv.toString(): null;
    }

    static boolean putFileStringContent(String iOutputFileName, String iStringToWrite) {

        try {
            // FileWriter truncates an existing file. The text is written in the platform's default
            // charset.
            FileWriter fileWriter = new FileWriter(new File(iOutputFileName));
            try {
                fileWriter.append(iStringToWrite);
                fileWriter.flush();
            } finally {
                // Closes in finally so the handle is released even when append or flush throws.
                // The IOException then reaches the outer catch and gives false.
                fileWriter.close();
            }
            return true;
        } catch(IOException e) {
            Log.e(e);
            return false;
        }
    }

    /**
     * Returns null when the file is missing or cannot be opened. A short read still hashes the
     * zero-filled buffer.
     */
    static String md5(String iFileName) {

        byte[] data = getFileContent(iFileName);
        return data == null ? null: md5(data);
    }

    static String md5(byte[] iBytes) {

        if(iBytes == null) {
            return null;
        }
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Logs at the level Log.c uses and returns null instead of throwing.
            Log.c(e);
            return null;
        }
        digest.update(iBytes, 0, iBytes.length);
        byte[] md5sum = digest.digest();
        // MD5 sum, value is a 16 bytes length byte array

        StringBuilder sb = new StringBuilder();
        for (byte sumByte : md5sum) {
            // Integer.toHexString sign-extends negative bytes, so -128 gives "ffffff80" and only
            // the last two characters are kept. A positive byte such as 5 gives "5", which is
            // padded to "05". The result is always 32 lowercase hex characters.
            String hex = Integer.toHexString(sumByte);
            if (hex.length() == 1) {
                sb.append('0');
                sb.append(hex.charAt(hex.length() - 1));
            } else {
                sb.append(hex.substring(hex.length() - 2));
            }
        }
        return sb.toString();
    }

    static String getNewBatchId() {
        // The millisecond wall-clock time, so two calls in the same millisecond return the same
        // id.
        return String.valueOf(System.currentTimeMillis());
    }

    private static boolean isBufferPdf(byte[] iBuffer) {
        // Checks for the "%PDF" file signature and requires more than four bytes in total.
        return iBuffer.length > 4 && iBuffer[0] == '%' && iBuffer[1] == 'P' && iBuffer[2] == 'D' && iBuffer[3] == 'F';
    }

    static String getExtensionFromContent(byte[] iContent) {
        String rv = null;

        if(iContent != null && iContent.length != 0) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // With this flag, only the header is decoded. No pixel memory is allocated, and
            // decodeByteArray returns null while still filling in outMimeType.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(iContent, 0, iContent.length, opt);

            final String mime = opt.outMimeType;
            if (mime != null) {
                // Maps the decoder's MIME type to an extension, such as "image/png" to "png". The
                // map may return null for a type it does not know.
                rv = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
            } else if (isBufferPdf(iContent)) {
                rv = "pdf";
            }
        }
        return rv;
    }

    // format iDegreesNumber like 12.013 to string in DMS format 12/1,0/1,46800/1000
    static String degreesToDMS(double iDegreesNumber) {

        // This condition also catches NaN. NaN times -1 stays NaN, and the int casts below turn it
        // into 0 in each part.
        if(!(iDegreesNumber > 0)) {
            iDegreesNumber *= -1;
        }
        // The int cast truncates, so whole degrees, minutes and milliseconds of seconds are cut
        // off, not rounded.
        String rv = Integer.toString((int)iDegreesNumber) + "/1,";
        // The sign was dropped above, so the caller has to carry the hemisphere separately. For
        // 12.013 this gives 12/1, then 0.013 * 60 = 0.78 gives 0/1, then 0.78 * 60000 = 46800 gives
        // 46800/1000, that is 46.8 seconds.
        double restNumber = iDegreesNumber % 1 * 60;
        rv += Integer.toString((int)restNumber) + "/1,";

        restNumber %= 1;
        rv += Integer.toString((int)(restNumber * 60000)) + "/1000";

        return rv;
    }

    /**
     * Reads a single object from the start of the file. Missing files and stream errors are thrown
     * to the caller, and the caller must cast the result.
     */
    static Object deserializeObject(String iFilePath) throws IOException, ClassNotFoundException {

        FileInputStream fileInputStream = new FileInputStream(iFilePath);
        try {
            BufferedInputStream bufferedInput = new BufferedInputStream(fileInputStream);
            ObjectInputStream objectInputStream = new ObjectInputStream(bufferedInput);

            return objectInputStream.readObject();
        } finally {
            // Only the file stream is closed, which releases the file handle for the buffered and
            // object streams built on it.
            fileInputStream.close();
        }
    }

    /**
     * Opening the stream creates the file or truncates an existing one before anything is written.
     */
    static void serializeObject(Object iObject, String iFilePath) throws IOException {

        FileOutputStream fileOutputStream = new FileOutputStream(iFilePath);
        BufferedOutputStream bufferedOutput = new BufferedOutputStream(fileOutputStream);
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(bufferedOutput);

        try {
            objectOutputStream.writeObject(iObject);
            // Closing the object stream flushes the buffered stream into the file. This must come
            // before the file stream is closed, or the buffered bytes would never reach disk.
            objectOutputStream.close();
        } finally {
            fileOutputStream.close();
        }
    }

    /**
     * Apache SSLSocketFactory subclass whose sockets come from the given SSLContext instead of the
     * parent's own setup.
     */
    private static class MySSLSocketFactory extends SSLSocketFactory {

        /**
         * Set once in the constructor and used by both createSocket overloads.
         */
        private SSLContext mSslContext;

        MySSLSocketFactory(SSLContext iSslContext, KeyStore iKeyStore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(iKeyStore);
            mSslContext = iSslContext;
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            // Layers TLS over an already connected socket, such as one opened through a proxy.
            Socket rv = mSslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
            if (rv instanceof SSLSocket) {
                try {
                    // If the host name does not match the certificate, the verifier throws. The
                    // socket is closed so the failed connection is not leaked, and the error is
                    // rethrown.
                    getHostnameVerifier().verify(host, (SSLSocket) rv);
                } catch (IOException e) {
                    rv.close();
                    throw e;
                }
            }
            return rv;
        }

        @Override
        public Socket createSocket() throws IOException {
            // Returns an unconnected socket, so no host name check happens in this overload.
            return mSslContext.getSocketFactory().createSocket();
        }
    }

    static String getPhoneCountryCode(String iCountry) {
        // The lookup is case-insensitive on the caller's side, so "nl" and "NL" both give "+31".
        // An unknown code gives null, and null input throws.
        return country2phone.get(iCountry.toUpperCase());
    }

    /**
     * Maps country codes to dialing prefixes. Several countries share a prefix, such as CA and US
     * with "+1". It is filled once in the static block below and never changed afterwards.
     */
    private static Map<String, String> country2phone = new HashMap<>();
    static {
        country2phone.put("", "+357");
        country2phone.put("AC", "+247");
        country2phone.put("AD", "+376");
        country2phone.put("AE", "+971");
        country2phone.put("AF", "+93");
        country2phone.put("AG", "+1268");
        country2phone.put("AI", "+1264");
        country2phone.put("AL", "+355");
        country2phone.put("AM", "+374");
        country2phone.put("AN", "+599");
        country2phone.put("AO", "+244");
        country2phone.put("AR", "+54");
        country2phone.put("AS", "+1684");
        country2phone.put("AT", "+43");
        country2phone.put("AU", "+61");
        country2phone.put("AW", "+297");
        country2phone.put("AX", "+35818");
        country2phone.put("AZ", "+994");
        country2phone.put("BA", "+387");
        country2phone.put("BB", "+1246");
        country2phone.put("BD", "+880");
        country2phone.put("BE", "+32");
        country2phone.put("BF", "+226");
        country2phone.put("BG", "+359");
        country2phone.put("BH", "+973");
        country2phone.put("BI", "+257");
        country2phone.put("BJ", "+229");
        country2phone.put("BM", "+1441");
        country2phone.put("BN", "+673");
        country2phone.put("BO", "+591");
        country2phone.put("BR", "+55");
        country2phone.put("BS", "+1242");
        country2phone.put("BT", "+975");
        country2phone.put("BW", "+267");
        country2phone.put("BY", "+375");
        country2phone.put("BZ", "+501");
        country2phone.put("CA", "+1");
        country2phone.put("CC", "+61");
        country2phone.put("CD", "+243");
        country2phone.put("CF", "+236");
        country2phone.put("CG", "+242");
        country2phone.put("CH", "+41");
        country2phone.put("CI", "+225");
        country2phone.put("CK", "+682");
        country2phone.put("CL", "+56");
        country2phone.put("CM", "+237");
        country2phone.put("CN", "+86");
        country2phone.put("CO", "+57");
        country2phone.put("CR", "+506");
        country2phone.put("CS", "+381");
        country2phone.put("CU", "+53");
        country2phone.put("CV", "+238");
        country2phone.put("CX", "+61");
        country2phone.put("CY", "+357");
        country2phone.put("CZ", "+420");
        country2phone.put("DE", "+49");
        country2phone.put("DJ", "+253");
        country2phone.put("DK", "+45");
        country2phone.put("DM", "+1767");
        country2phone.put("DO", "+1809");
        country2phone.put("DZ", "+213");
        country2phone.put("EC", "+593");
        country2phone.put("EE", "+372");
        country2phone.put("EG", "+20");
        country2phone.put("EH", "+212");
        country2phone.put("ER", "+291");
        country2phone.put("ES", "+34");
        country2phone.put("ET", "+251");
        country2phone.put("FI", "+358");
        country2phone.put("FJ", "+679");
        country2phone.put("FK", "+500");
        country2phone.put("FM", "+691");
        country2phone.put("FO", "+298");
        country2phone.put("FR", "+33");
        country2phone.put("GA", "+241");
        country2phone.put("GB", "+44");
        country2phone.put("GD", "+1473");
        country2phone.put("GE", "+995");
        country2phone.put("GF", "+594");
        country2phone.put("GG", "+44");
        country2phone.put("GH", "+233");
        country2phone.put("GI", "+350");
        country2phone.put("GL", "+299");
        country2phone.put("GM", "+220");
        country2phone.put("GN", "+224");
        country2phone.put("GP", "+590");
        country2phone.put("GQ", "+240");
        country2phone.put("GR", "+30");
        country2phone.put("GT", "+502");
        country2phone.put("GU", "+1671");
        country2phone.put("GW", "+245");
        country2phone.put("GY", "+592");
        country2phone.put("HK", "+852");
        country2phone.put("HN", "+504");
        country2phone.put("HR", "+385");
        country2phone.put("HT", "+509");
        country2phone.put("HU", "+36");
        country2phone.put("ID", "+62");
        country2phone.put("IE", "+353");
        country2phone.put("IL", "+972");
        country2phone.put("IM", "+44");
        country2phone.put("IN", "+91");
        country2phone.put("IO", "+246");
        country2phone.put("IQ", "+964");
        country2phone.put("IR", "+98");
        country2phone.put("IS", "+354");
        country2phone.put("IT", "+39");
        country2phone.put("JE", "+44");
        country2phone.put("JM", "+1876");
        country2phone.put("JO", "+962");
        country2phone.put("JP", "+81");
        country2phone.put("KE", "+254");
        country2phone.put("KG", "+996");
        country2phone.put("KH", "+855");
        country2phone.put("KI", "+686");
        country2phone.put("KM", "+269");
        country2phone.put("KN", "+1869");
        country2phone.put("KP", "+850");
        country2phone.put("KR", "+82");
        country2phone.put("KW", "+965");
        country2phone.put("KY", "+1345");
        country2phone.put("KZ", "+7");
        country2phone.put("LA", "+856");
        country2phone.put("LB", "+961");
        country2phone.put("LC", "+1758");
        country2phone.put("LI", "+423");
        country2phone.put("LK", "+94");
        country2phone.put("LR", "+231");
        country2phone.put("LS", "+266");
        country2phone.put("LT", "+370");
        country2phone.put("LU", "+352");
        country2phone.put("LV", "+371");
        country2phone.put("LY", "+218");
        country2phone.put("MA", "+212");
        country2phone.put("MC", "+377");
        country2phone.put("MD", "+373");
        country2phone.put("ME", "+382");
        country2phone.put("MG", "+261");
        country2phone.put("MH", "+692");
        country2phone.put("MK", "+389");
        country2phone.put("ML", "+223");
        country2phone.put("MM", "+95");
        country2phone.put("MN", "+976");
        country2phone.put("MO", "+853");
        country2phone.put("MP", "+1670");
        country2phone.put("MQ", "+596");
        country2phone.put("MR", "+222");
        country2phone.put("MS", "+1664");
        country2phone.put("MT", "+356");
        country2phone.put("MU", "+230");
        country2phone.put("MV", "+960");
        country2phone.put("MW", "+265");
        country2phone.put("MX", "+52");
        country2phone.put("MY", "+60");
        country2phone.put("MZ", "+258");
        country2phone.put("NA", "+264");
        country2phone.put("NC", "+687");
        country2phone.put("NE", "+227");
        country2phone.put("NF", "+672");
        country2phone.put("NG", "+234");
        country2phone.put("NI", "+505");
        country2phone.put("NL", "+31");
        country2phone.put("NO", "+47");
        country2phone.put("NP", "+977");
        country2phone.put("NR", "+674");
        country2phone.put("NU", "+683");
        country2phone.put("NZ", "+64");
        country2phone.put("OM", "+968");
        country2phone.put("PA", "+507");
        country2phone.put("PE", "+51");
        country2phone.put("PF", "+689");
        country2phone.put("PG", "+675");
        country2phone.put("PH", "+63");
        country2phone.put("PK", "+92");
        country2phone.put("PL", "+48");
        country2phone.put("PM", "+508");
        country2phone.put("PR", "+1787");
        country2phone.put("PS", "+970");
        country2phone.put("PT", "+351");
        country2phone.put("PW", "+680");
        country2phone.put("PY", "+595");
        country2phone.put("QA", "+974");
        country2phone.put("RE", "+262");
        country2phone.put("RO", "+40");
        country2phone.put("RS", "+381");
        country2phone.put("RU", "+7");
        country2phone.put("RW", "+250");
        country2phone.put("SA", "+966");
        country2phone.put("SB", "+677");
        country2phone.put("SC", "+248");
        country2phone.put("SD", "+249");
        country2phone.put("SE", "+46");
        country2phone.put("SG", "+65");
        country2phone.put("SH", "+290");
        country2phone.put("SI", "+386");
        country2phone.put("SJ", "+47");
        country2phone.put("SK", "+421");
        country2phone.put("SL", "+232");
        country2phone.put("SM", "+378");
        country2phone.put("SN", "+221");
        country2phone.put("SO", "+252");
        country2phone.put("SR", "+597");
        country2phone.put("ST", "+239");
        country2phone.put("SV", "+503");
        country2phone.put("SY", "+963");
        country2phone.put("SZ", "+268");
        country2phone.put("TA", "+290");
        country2phone.put("TC", "+1649");
        country2phone.put("TD", "+235");
        country2phone.put("TG", "+228");
        country2phone.put("TH", "+66");
        country2phone.put("TJ", "+992");
        country2phone.put("TK", "+690");
        country2phone.put("TL", "+670");
        country2phone.put("TM", "+993");
        country2phone.put("TN", "+216");
        country2phone.put("TO", "+676");
        country2phone.put("TR", "+90");
        country2phone.put("TT", "+1868");
        country2phone.put("TV", "+688");
        country2phone.put("TW", "+886");
        country2phone.put("TZ", "+255");
        country2phone.put("UA", "+380");
        country2phone.put("UG", "+256");
        country2phone.put("US", "+1");
        country2phone.put("UY", "+598");
        country2phone.put("UZ", "+998");
        country2phone.put("VA", "+379");
        country2phone.put("VC", "+1784");
        country2phone.put("VE", "+58");
        country2phone.put("VG", "+1284");
        country2phone.put("VI", "+1340");
        country2phone.put("VN", "+84");
        country2phone.put("VU", "+678");
        country2phone.put("WF", "+681");
        country2phone.put("WS", "+685");
        country2phone.put("YE", "+967");
        country2phone.put("YT", "+262");
        country2phone.put("ZA", "+27");
        country2phone.put("ZM", "+260");
        country2phone.put("ZW", "+263");
    }

    /**
     * Waits for the thread to end for up to iTimeoutMillis, even if the calling thread is
     * interrupted meanwhile. Returns true only if the thread has finished.
     */
    static boolean joinUninterruptibly(Thread iThread, long iTimeoutMillis) {

        // A fixed deadline lets each retry wait only for the time left. elapsedRealtime is not
        // affected by wall-clock changes.
        long endTimeMillis = SystemClock.elapsedRealtime() + iTimeoutMillis;
        long remainingTimeMillis = iTimeoutMillis;
        boolean interrupted = false;

        // The loop never calls join(0), which would wait forever. A zero or negative timeout skips
        // waiting and just reports whether the thread is alive.
        while (remainingTimeMillis > 0) {
            try {
                iThread.join(remainingTimeMillis);
                break;

            } catch (InterruptedException e) {
                interrupted = true;     // restore the interrupt flag once joining is done
                // For example, with a 1000 ms timeout and an interrupt at 300 ms, the next join
                // waits about 700 ms.
                remainingTimeMillis = endTimeMillis - SystemClock.elapsedRealtime();
            }
        }
        if(interrupted) {
            // The interrupt is re-raised only after waiting ends. Re-raising it inside the loop
            // would make each later join throw at once.
            Thread.currentThread().interrupt();
        }
        return !iThread.isAlive();
    }

    static boolean runningOnLollipopOrHigher() {
        // Lollipop is API level 21.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Returns JPEG bytes of the image with a line of GPS and time text drawn in the top-left
     * corner, whatever the input format was. Returns null if any argument is null, or if decoding,
     * copying or compression fails.
     */
    static byte[] writeCoordinatesToImage(Context iContext, byte[] iImageBytes, String iLatitude, String iLongitude, String iTime) {

        byte[] rv = null;
        if(iContext != null && iImageBytes != null && iTime != null && iLongitude != null && iLatitude != null) {

            Calendar cal = Calendar.getInstance();
            // iTime must be epoch milliseconds as a decimal string. A non-numeric value throws
            // NumberFormatException, as do bad coordinate strings below.
            cal.setTimeInMillis(Long.valueOf(iTime));

            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
            String title = dateFormat.format(cal.getTime());

            Bitmap initialBitmap = BitmapFactory.decodeByteArray(iImageBytes, 0, iImageBytes.length);
            // Bytes the platform cannot decode (a PDF, a corrupt photo) are left as they are.
            if(initialBitmap == null) {
                return null;
            }
            // Decoded bitmaps are immutable, so a mutable ARGB_8888 copy is made for the canvas to
            // draw on. The original is recycled straight away to free its pixel memory.
            Bitmap bitmap = initialBitmap.copy(Bitmap.Config.ARGB_8888, true);
            initialBitmap.recycle();
            if(bitmap != null) {
                Canvas canvas = new Canvas(bitmap);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                // The black shadow keeps the white text readable on light areas of the photo.
                paint.setShadowLayer(5.0f, 0.0f, 0.0f, Color.BLACK);
                paint.setColor(Color.WHITE);
                paint.setTextSize(25);

                // Locale.US keeps a dot as the decimal separator whatever the device locale. The
                // format string receives latitude, longitude and the formatted time, in that
                // order.
                canvas.drawText(String.format(Locale.US, iContext.getString(R.string.gps_coordinates), Float.valueOf(iLatitude), Float.valueOf(iLongitude), title), 5, 25, paint);

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Quality 90 of 100. If compression fails, rv stays null.
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)) {
                    rv = stream.toByteArray();
                }
                bitmap.recycle();
            }
        } else {
            Log.w("GPS coordinates are NULL, don't write them on image");
        }
        return rv;
    }

    static void sortFilesByDate(File[] iFiles) {

        // Sorts the array in place with the newest file first.
        Arrays.sort(iFiles, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                // Both branches produce the same descending order. The KitKat check only chooses
                // between Long.compare and a boxed comparison.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    return Long.compare(f2.lastModified(), f1.lastModified());
                }
                return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
            }
        });
    }

    /**
     * For example, ["a", "b"] with ", " gives "a, b". A null list or an empty list gives "", and a
     * null item is written as "null".
     */
    static String join(List<?> iItems, String iSeparator) {

        if(iItems == null) {
            return "";
        }
        StringBuilder rv = new StringBuilder();

        boolean firstItem = true;
        for(Object s: iItems) {
            if(firstItem) {
                firstItem = false;
            } else {
                rv.append(iSeparator);
            }
            rv.append(s);
        }
        return rv.toString();
    }

    static String readTextFromResource(Context iContext, int iResourceID) {

        String rv = "";
        // try-with-resources closes the raw resource stream even when reading fails.
        try (InputStream raw = iContext.getResources().openRawResource(iResourceID)) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            // Reads one byte at a time until end of stream, then decodes the bytes with the
            // platform's default charset.
            int i = raw.read();
            while (i != -1) {
                stream.write(i);
                i = raw.read();
            }
            rv = stream.toString();
        } catch (IOException e) {
            // fall back to an empty string
        }
        return rv;
    }

    static boolean isEmpty(String iString) {
        return iString == null || iString.isEmpty();
    }

    static float getRatio(int iNumerator, int iDenominator) {
        // Divides as floats, so (4, 3) gives about 1.3333. A zero denominator gives Infinity, or
        // NaN when the numerator is also zero, instead of throwing.
        return iNumerator / (float)iDenominator;
    }
}
