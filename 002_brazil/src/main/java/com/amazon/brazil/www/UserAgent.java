package com.amazon.brazil.www;

import java.io.FileNotFoundException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An HTTP client that identifies the caller through user, host and program request headers.
 */
public class UserAgent {

    /**
     * Retries after the first attempt; 3 means up to 4 connects in all.
     */
    private int retries = 3;
    /**
     * Read timeout only; 0 disables setting it and the connection default applies.
     */
    private int timeoutSeconds = 60;

    private String username;
    private String hostname;
    private String program;
    private String userAgent;

    private static Logger log = Logger.getLogger(UserAgent.class.getName());

    /**
     * Set the number of times a connection should be retried.
     * The retry delay will double during successive attempts.
     *
     * @param retries the number of times a connection should be retried.
     */
    public void setRetries(int retries) {
        if (retries < 0) {
            throw new IllegalArgumentException("You must specify a non-negative retry (got " + retries + ")");
        }
        this.retries = retries;
    }


    /**
     * Set the timeout (in seconds) for this instance of UserAgent
     *
     * @param timeout the number of seconds to wait before timing out a connection.
     */
    public void setTimeout(int timeout) {
        if (timeout < 0) {
            throw new IllegalArgumentException("You must specify a non-negative timeout (got " + timeout + ")");
        }
        this.timeoutSeconds = timeout;
    }


    /**
     * Set the username of this client application.
     *
     * @param username the username that identifies this client application.
     */
    public void setUsername(String username) {
        this.username = username;
    }


    /**
     * Set the host name of this client application.
     *
     * @param hostname the host name that identifies this client application.
     */
    public void setHostname(String hostname) {
        this.hostname = hostname;
    }


    /**
     * Set the program name of this client application.
     * Program name, like username and hostname, helps identify
     * a Java application.
     *
     * @param program the program name that identifies a Java application.
     */
    public void setProgram(String program) {
        this.program = program;
    }


    /**
     * Set the user agent of this client application.
     *
     * @param userAgent the user agent that identifies a Java application.
     */
    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }


    /**
     * Create a retryable HTTP GET request for the URL.
     *
     * @param url a fully formed URL to make a retryable HTTP GET request.
     */
    public Response request(URL url) {
        return request(null, url);
    }


    /**
     * Create a retryable HTTP request for the URL.
     *
     * @param method the method to use when accessing the URL (e.g. get, put, post, delete)
     * @param url a fully formed URL to make a HTTP request.
     */
    public Response request(String method, URL url) {
        try {
            return dangerousRequest(method, url);
        } catch (Exception ex) {
            /**
             * We wrap any exception derived from {@link UserAgent#dangerousRequest(String, URL)} in
             * an exception with the same class and message but with the URL added in, keeping
             * the original stack trace.
             */
            try {
                Constructor<? extends Exception> constructor;
                // Rebuilding by reflection keeps the exception type, so callers can still catch
                // e.g. SocketTimeoutException. Types without a (String) constructor keep their
                // original message.
                constructor = ex.getClass().getConstructor(String.class);
                Exception newEx = constructor.newInstance(ex.getMessage() + " when requesting '" + url + "'");
                newEx.setStackTrace(ex.getStackTrace());
                ex = newEx;
            } catch (IllegalAccessException ignored) {
            } catch (    NoSuchMethodException ignored) {
            } catch (  InvocationTargetException ignored) {
            } catch ( InstantiationException ignored) {
            }
            // Checked after rewrapping; the reflected copy is still a FileNotFoundException, so
            // the 404 mapping is not lost.
            if (ex instanceof FileNotFoundException) {
                throw new NotFoundException(ex);
            }
            if (ex instanceof RuntimeException) {
                throw (RuntimeException)ex;
            }
            throw new RuntimeException(ex);
        }
    }



    /**
     * Get the username of the current user, first by looking at the system property
     * <i>user.name</i>, and then by looking at the environment variable <i>USER</i>.
     *
     * @return the identity of the person executing the calling method or null, if the current
     * user identity could not be established.
     */
    public static String getUsername() {

        String result = System.getProperty("user.name");
        if (null == result) {
            result = System.getenv("USER");
        }
        return result;
    }


    /**
     * Get the first non-loopback address of the network interfaces.
     * IPv4 addresses are preferred over IPv6 addresses.
     *
     * @return the first non-loopback IPv4 address, else the last non-loopback IPv6 address, or null.
     */
    public static InetAddress getLocalAddress() {

        Enumeration<NetworkInterface> interfaces;
        InetAddress ipv6address = null;
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException ex) {
            log.log(Level.SEVERE, "NetworkInterface.getNetworkInterfaces: FAILED", ex);
            return null;
        }

        while (interfaces.hasMoreElements()) {
            NetworkInterface netif = interfaces.nextElement();
            Enumeration<InetAddress> addresses = netif.getInetAddresses();
            while (addresses.hasMoreElements()) {
                InetAddress addr = addresses.nextElement();
                if (addr.isLoopbackAddress()) {
                    continue;
                }
                if (addr instanceof Inet4Address) {
                    // return if this was the first IPv4 found
                    return addr;
                }
                // Keeps overwriting, so the last non-loopback IPv6 address seen is returned when
                // no IPv4 exists.
                ipv6address = addr;
            }
        }

        return ipv6address;
    }


    /**
     * Identifies an application by the class name of the outermost frame
     * of the current thread's stack.
     *
     * @return the class name of the outermost stack frame.
     */
    public static String getProgramName() {
        Exception ex = new Exception();
        StackTraceElement [] stack = ex.getStackTrace();
        // The outermost frame is the thread's entry point, e.g. the main class on the main thread,
        // or Thread for other threads.
        return stack[stack.length - 1].getClassName();
    }


    /**
     * This method makes a simple retryable request to a URL given an HTTP method.
     *
     * @param method the HTTP method for this request
     * @param url the URL of the object that this operation is to be performed against.
     *
     * @return the Response of this operation.
     *
     * @throws IOException if and only if an I/O error has bubbled up from the {@link java.io} package
     * @throws InterruptedException if the thread sleeping was interrupted - terminating the wait
     */
    private Response dangerousRequest(String method, URL url) throws Exception {
        log.fine((null == method ? "GET" : method) + " " + url);
        HttpURLConnection conn = openConnection(method, url);

        SocketTimeoutException timeoutEx;
        int sleepSeconds = 2;
        int retry = 0;
        while (true) {
            // Starts at 500 so a timeout, which sets no status, counts as retryable.
            int status = 500;
            timeoutEx = null;
            try {
                conn.connect();
                status = conn.getResponseCode();
            } catch (SocketTimeoutException ex) {
                timeoutEx = ex;
            }
            // Any status below 500, including 4xx, ends the loop; error statuses then surface from
            // getInputStream() below.
            if (status < 500 || retry >= retries) {
                break;
            }
            StringBuilder msg = new StringBuilder();
            if (null != timeoutEx) {
                msg.append("Timeout after " + timeoutSeconds + " seconds from '");
            } else {
                msg.append("Got '" + status + "' status from '");
            }
            // A connection that has its response can't connect again, so each attempt opens a new
            // one.
            conn.disconnect();
            msg.append(url + "' retrying in " + sleepSeconds + " seconds");
            log.warning(msg.toString());
            Thread.sleep(sleepSeconds * 1000);
            // Delays double: with 3 retries the waits are 2, 4 and 8 seconds, 14 in all before the
            // last attempt.
            sleepSeconds *= 2;
            retry++;
            conn = openConnection(method, url);
        }
        // Rethrown only when the final attempt timed out; an earlier timeout followed by a good
        // response is discarded.
        if (null != timeoutEx) {
            throw timeoutEx;
        }
        Response response = new Response();
        // Throws FileNotFoundException for 404, which request() maps to NotFoundException.
        response.setInputStream(conn.getInputStream());
        response.setContentEncoding(conn.getContentEncoding());
        return response;
    }


    /**
     * A connection to the URL with this agent's timeout, identifying headers and method.
     */
    private HttpURLConnection openConnection(String method, URL url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        // Seconds to milliseconds: 60 becomes 60000 ms.
        if (0 != timeoutSeconds) {
            conn.setReadTimeout(timeoutSeconds * 1000);
        }
        conn.setRequestProperty("User-Agent", (null == userAgent ? getDefaultUserAgent() : userAgent));
        conn.setRequestProperty("x-amzn-user", (null == this.username ? getDefaultUsername() : this.username));
        conn.setRequestProperty("x-amzn-hostname", (null == hostname ? getDefaultHostname() : hostname));
        conn.setRequestProperty("x-amzn-program", (null == program ? getDefaultProgram() : program));
        if (null != method) {
            conn.setRequestMethod(method);
        }
        return conn;
    }


    /**
     * Used when no alternative hostname has been supplied.
     *
     * @return the local IP address, or "unknown"
     */
    private static String getDefaultHostname() {
        InetAddress addr = getLocalAddress();
        return (null == addr) ? "unknown" : addr.getHostAddress();
    }


    /**
     * Honor the specification of an alternative username (by checking REMOTE_USER),
     * but if none has been supplied use the return value of {@link #getUsername()}.
     * The default is "unknown" if no username is set.
     *
     * @return the user associated with this request.
     */
    private static String getDefaultUsername() {

        // REMOTE_USER wins over user.name and USER, so a process that has it set reports that
        // identity.
        String result = System.getenv("REMOTE_USER");
        if (null == result) {
            result = getUsername();
        }
        if (null == result) {
            result = "unknown";
        }
        return result;
    }


    /**
     * @return the value of "getProgramName()"
     */
    private static String getDefaultProgram() {
        return getProgramName();
    }

    /**
     * @return the default User-Agent header value.
     */
    private static String getDefaultUserAgent() {
        return UserAgent.class.getName();
    }
}
