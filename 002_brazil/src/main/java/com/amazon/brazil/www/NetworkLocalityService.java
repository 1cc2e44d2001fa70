package com.amazon.brazil.www;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * A client to the network locality service.  Key features include the ability to sort
 * based on some input data set.
 */
public class NetworkLocalityService {

    /**
     * Base URL for every request; relative paths built in createFindNearestUnweightedURL are
     * resolved against it, so it should end in "/".
     */
    private URL endpoint;

    private InetAddress localhost;

    private UserAgent ua;

    /**
     * An exception that represents what happens when the service encounters an error.
     */
    public static class RemoteException extends RuntimeException {

        private static final long serialVersionUID = -3753608487621404886L;

        private URL url;

        public RemoteException(URL url, String msg) {
            super(msg + " calling '" + url + "'");
            this.url = url;
        }

        public URL getURL() {
            return url;
        }
    }

    /**
     * Create an instance of a NetworkLocalityService in the default environment.
     * Use setEndpoint(URL new) to change the service endpoint.  Use getEndpoint()
     * to get the NetworkLocality service endpoint.
     */
    public NetworkLocalityService() {
        try {
            // The literal is well formed, so the empty catch is never reached and endpoint is
            // non-null after construction.
            this.endpoint = new URL("http://locality.example:6224/");
        } catch (MalformedURLException ex) {
        }

        this.ua = new UserAgent();
        // May still be null when no non-loopback address exists; getLocalhost() then retries the
        // lookup on each call.
        this.localhost = UserAgent.getLocalAddress();
    }


    /**
     * Create an instance of a NetworkLocalityService in the default environment.
     * Use setEndpoint(URL new) to change the service endpoint.  Use getEndpoint()
     * to get the NetworkLocality service endpoint.
     *
     * @param ua the UserAgent configuration of retries, timeouts, etc that is
     * to be used with this service.
     */
    public NetworkLocalityService(UserAgent ua) {
        try {
            this.endpoint = new URL("http://locality.example:6224/");
        } catch (MalformedURLException ex) {
        }

        this.localhost = null;
        // A null argument falls back to a UserAgent with default retries and timeout. localhost is
        // left null here, so getLocalhost() looks it up lazily.
        this.ua = null == ua ? new UserAgent() : ua;
    }


    /**
     * Sort a set of InetAddress literals by proximity to localhost.
     *
     * @param addresses a list of IP address to sort
     * @return a sorted list of IP addresses
     */
    public InetAddress[] sortByNearest(InetAddress[] addresses) {

        // getLocalhost() looks up the interfaces again when no address was cached, so a failure
        // here means none was found just now.
        if (null == getLocalhost()) {
            throw new IllegalStateException("Unable to configure a default localhost address.  Please call setLocalhost() first");
        }
        if (null == getEndpoint()) {
            throw new IllegalStateException("Unable to configure a default endpoint.  Please call setEndpoint() first");
        }
        // Null, empty and single-element inputs are returned as the same array, with no call to
        // the service.
        if (null == addresses || addresses.length < 2) {
            return addresses;
        }

        URL url = this.createFindNearestUnweightedURL(addresses);
        // Default GET request. Retries on 5xx and timeouts are handled inside UserAgent.request.
        BufferedReader reader = new BufferedReader(getUserAgent().request(url).createReader());
        // Sized to the input. If the service returns fewer addresses, for example because null
        // inputs were dropped from the query, the trailing slots stay null.
        InetAddress[] result = new InetAddress[addresses.length];
        int offset = 0;
        // Stops once the array is full, so extra lines from the service are never read.
        while (offset < result.length) {
            String line;
            try {
                line = reader.readLine();
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
            if (null == line) {
                break;
            }
            line = line.trim();
            // skip blank lines
            if ("".equals(line)) {
                continue;
            }
            /**
             * A "Status: " line reports the service status; any status other than "OK"
             * is raised as a RemoteException.
             */
            if (line.startsWith("Status: ")) {
                // Any status other than exactly "OK" aborts the sort. "OK" lines fill no slot.
                String msg = line.substring("Status: ".length());
                if (!"OK".equals(msg)) {
                    throw new RemoteException(url, msg);
                }
                continue;
            }
            try {
                // The service replies with address literals, so this parses rather than resolves.
                // A line that cannot be parsed aborts the whole sort.
                result[offset++] = InetAddress.getByName(line.trim());
            } catch (UnknownHostException ex) {
                throw new RuntimeException(ex);
            }
        }
        try {
            reader.close();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        return result;
    }


    /**
     * Create the URL for the Netloc service given a src and dest
     *
     * @param destAddrs an array of IP to compare with "src"
     * @return a netloc request to <getEndpoint()>/FindNearestUnweighted-1.0?src=<getLocalhost()>&dest=<destAddrs>[,]+
     */
    private URL createFindNearestUnweightedURL(InetAddress[] destAddrs) {

        StringBuilder sb = new StringBuilder("FindNearestUnweighted-1.0?src=");
        sb.append(this.getLocalhost().getHostAddress());
        sb.append("&dest=");
        boolean first = true;
        for (InetAddress addr : destAddrs) {
            // Null entries are skipped, so the dest list may hold fewer addresses than the input
            // array.
            if (null != addr) {
                if (first) {
                    first = false;
                } else {
                    sb.append(",");
                }
                sb.append(addr.getHostAddress());
            }
        }

        try {
            return new URL(getEndpoint(), sb.toString());
        } catch (MalformedURLException ex) {
            throw new RuntimeException(ex);
        }
    }


    /**
     * Get the UserAgent used by this service.
     *
     * @return the UserAgent used by this service.
     */
    public UserAgent getUserAgent() {
        return this.ua;
    }


    /**
     * Get the localhost address.
     *
     * @return the localhost address.
     */
    public InetAddress getLocalhost() {
        // Falls back to a fresh interface lookup each call while no address is cached; may still
        // return null.
        return (null == localhost) ? UserAgent.getLocalAddress() : localhost;
    }


    /**
     * Get the endpoint to the NetworkLocality web service.
     *
     * @return the endpoint to the NetworkLocality web service.
     */
    public URL getEndpoint() {
        return this.endpoint;
    }


    /**
     * Change the endpoint to the NetworkLocality web service.
     *
     * @param endpoint the new endpoint to the NetworkLocality web service.
     */
    public void setEndpoint(URL endpoint) {
        if (null == endpoint) {
            throw new IllegalArgumentException("Must specify a non-null endpoint");
        }
        this.endpoint = endpoint;
    }
}
