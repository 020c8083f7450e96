/*
 * Blocking HTTP helper: get and post both go through req, which opens the connection, sends fixed
 * headers and, for POST, a UTF-8 form body. It then follows up to three redirects by calling
 * itself with the new address. The body is read in full and returned trimmed; only an empty body
 * with a non-200 status becomes an exception. getSafe and postSafe wrap these and return an empty
 * string on any error.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * HTTP utility class
 * Supports GET and POST requests with redirect handling
 */
public class NetUtil {
    
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int MAX_REDIRECTS = 3;
    
    /**
     * HTTP GET request
     */
    public static String get(String rawUrl) throws Exception {
        return req(rawUrl, null, 0, null);
    }
    
    /**
     * HTTP POST request with data
     */
    public static String post(String rawUrl, String data) throws Exception {
        return req(rawUrl, data, 0, null);
    }
    
    /**
     * Safe GET - returns empty string on error
     */
    public static String getSafe(String rawUrl) {
        try {
            return get(rawUrl);
        } catch (Throwable t) {
            // Throwable also covers errors such as OutOfMemoryError; an empty reply and a failed
            // request look the same to callers.
            return "";
        }
    }
    
    /**
     * Safe POST - returns empty string on error
     */
    public static String postSafe(String rawUrl, String data) {
        try {
            return post(rawUrl, data);
        } catch (Throwable t) {
            return "";
        }
    }
    
    /**
     * Internal request handler with redirect support
     */
    private static String req(String rawUrl, String data, int hop, String prev) throws Exception {
        HttpConnection c = null;
        OutputStream os = null;
        InputStream is = null;
        ByteArrayOutputStream bo = null;
        
        try {
            // The third argument asks for timeout exceptions from the connection.
            c = (HttpConnection) Connector.open(rawUrl, Connector.READ_WRITE, true);
            
            c.setRequestProperty("Connection", "close");
            c.setRequestProperty("User-Agent", "JavaBlox");
            c.setRequestProperty("Accept", "*/*");
            c.setRequestProperty("Accept-Encoding", "identity");
            
            // A null body selects GET; any non-null string, even an empty one, sends a POST.
            if (data == null) {
                c.setRequestMethod("GET");
            } else {
                c.setRequestMethod("POST");
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                os = c.openOutputStream();
                os.write(data.getBytes("UTF-8"));
                os.flush();
                os.close();
                // Cleared so the finally block does not close the stream again.
                os = null;
            }
            
            int code = c.getResponseCode();
            
            // Handle redirects
            if ((code == HttpConnection.HTTP_MOVED_PERM || code == HttpConnection.HTTP_MOVED_TEMP
                    || code == HttpConnection.HTTP_SEE_OTHER || code == HttpConnection.HTTP_TEMP_REDIRECT || code == 308) && hop < MAX_REDIRECTS) {
                // Redirects on 301, 302, 303, 307 or 308 are followed while hop is 0, 1 or 2, so
                // at most three, resending the same method and body to the new address.
                String location = c.getHeaderField("Location");
                if (location != null && location.length() > 0) {
                    // Handle relative URLs
                    if (location.startsWith("/")) {
                        int p = rawUrl.indexOf('/', rawUrl.indexOf("://") + 3);
                        location = (p > 0 ? rawUrl.substring(0, p) : rawUrl) + location;
                    }
                    // A location equal to the current or previous URL is not followed, which stops
                    // a two-step loop; the redirect response's own body is then read below.
                    if (!location.equals(rawUrl) && !location.equals(prev)) {
                        try {
                            c.close();
                        } catch (Exception ignored) {}
                        // Nulled so the finally block skips a second close.
                        c = null;
                        return req(location, data, hop + 1, rawUrl);
                    }
                }
            }
            
            // Read response
            is = c.openInputStream();
            bo = new ByteArrayOutputStream();
            int ch;
            // Reads byte by byte into memory until end of stream.
            while ((ch = is.read()) != -1) {
                bo.write(ch);
            }
            
            String result = new String(bo.toByteArray(), "UTF-8").trim();
            // A non-empty body is returned whatever the status code, so error pages come back as
            // ordinary results.
            if (result.length() > 0) {
                return result;
            }
            
            // Empty body with non-200 code is an error
            if (code != HttpConnection.HTTP_OK) {
                throw new Exception("HTTP " + code);
            }
            
            return "";
            
        } finally {
            // Cleanup
            if (os != null) try { os.close(); } catch (Exception ignored) {}
            if (is != null) try { is.close(); } catch (Exception ignored) {}
            if (bo != null) try { bo.close(); } catch (Exception ignored) {}
            if (c != null) try { c.close(); } catch (Exception ignored) {}
        }
    }
}
