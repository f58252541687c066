/*
 * Drives a remote web-application manager over HTTPS. Each public command sends one authenticated
 * GET to /manager/<command> and turns the reply into one of the STATUS_ codes. The constructor
 * reads the host and port from the environment properties and builds the Authorization header
 * once. Every command goes through request, which builds a socket factory from the JKS trust
 * store, connects with this object as hostname verifier, reads the reply lines and classifies
 * them. request leaves status, message and the reply lines in fields, so getMessage and list read
 * what the last call left, and concurrent calls on one instance overwrite each other's results.
 */
package com.sun.web.console.config.tomcat;

import com.sun.web.console.config.ConsoleConfigException;
import com.sun.web.console.config.ConsoleConfigLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

/**
 * Implements HostnameVerifier so the object that sends the requests also accepts or rejects the
 * server during the TLS handshake, through verify.
 */
public class ConsoleConfigTomcatManager implements HostnameVerifier {
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_NOT_FOUND = 1;
    /**
     * Shares the value 1 with STATUS_NOT_FOUND, so callers can tell the two cases apart only by
     * the text from getMessage.
     */
    public static final int STATUS_ALREADY_EXISTS = STATUS_NOT_FOUND;
    public static final int STATUS_UNAVAILABLE = 2;
    public static final int STATUS_UNAUTHORIZED = 3;
    public static final int STATUS_ERROR = 4;

    public static final String STATE_ENABLED = "running";
    public static final String STATE_DISABLED = "stopped";

     private static final String COMMAND_DEPLOY = "deploy";
     private static final String COMMAND_UNDEPLOY = "undeploy";
     private static final String COMMAND_ENABLE = "start";
     private static final String COMMAND_DISABLE = "stop";
     private static final String COMMAND_RELOAD = "reload";
     private static final String COMMAND_LIST = "list";

     private static final String PARAM_CONFIG = "config";
     private static final String PARAM_PATH = "path";

     private static final String RESPONSE_OK = "OK";
     private static final String RESPONSE_FAIL = "FAIL";

     /**
      * Matched with indexOf greater than zero anywhere in the first reply line, not as a prefix;
      * the same holds for RESPONSE_NOT_FOUND.
      */
     private static final String RESPONSE_ALREADY_EXISTS =
         "Application already exists";
     private static final String RESPONSE_NOT_FOUND =
         "No context exists";

     /**
      * Every request URI begins with this path, e.g. /manager/undeploy?path=/foo.
      */
     private static final String MANAGER_PATH = "/manager";
     private static final String LOCALHOST_NAME = "localhost";
     private static final String LOCALHOST_ADDR = "127.0.0.1";

     private static final String FS = java.io.File.separator;

     private Properties env = null;
     private String user = null;
     private String pswd = null;
     private String trustpswd = null;
     private String trustpath = null;
     private String host = null;
     /**
      * Set to -1 when console_httpsport is missing or not a number; a URL built with -1 falls back
      * to the https default port.
      */
     private int port;
     /**
      * Complete Authorization header value, built once in the constructor and sent unchanged with
      * every request.
      */
     private String sdata = null;

     /**
      * status, message and aresp are reset at the start of every request; aresp holds the reply
      * lines and stays null when no body was read.
      */
     private int status;
     private String message;
     private ArrayList aresp;

    /**
     * envProps must not be null, because getAdminHost reads from it right away without a guard.
     */
    public ConsoleConfigTomcatManager(Properties envProps,
            String username, String password,
            String trust_path, String trust_password) {

        env = envProps;

        user = username;
        pswd = password;
        trustpath = trust_path;
        trustpswd = trust_password;

        host = getAdminHost();
        port = getAdminPort();

        sdata = encodeAuthData(user, pswd);

    }

    public int deploy(String path) {
        // For path "/app" with console_dombase "C:\dom" and console_instance "i1", the config
        // value becomes file:/C:/dom/i1/conf/com_sun_web_console/localhost/app.xml.
        String file = getContextXmlFile(path);
        if (file == null) {
            ConsoleConfigException cex = new ConsoleConfigException(
                        "tomcat_err_10", path);
            message = cex.getMessage();
            return STATUS_NOT_FOUND;
        }
        return request(COMMAND_DEPLOY, path, PARAM_CONFIG, file);
    }

    public int undeploy(String path) {
        // A leading slash is added when missing, so "foo" is sent as path=/foo; enable, disable
        // and reload normalise the path the same way.
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        return request(COMMAND_UNDEPLOY, path, PARAM_PATH, path);
    }

    public int enable(String path) {
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        return request(COMMAND_ENABLE, path, PARAM_PATH, path);
    }

    public int disable(String path) {
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        return request(COMMAND_DISABLE, path, PARAM_PATH, path);
    }

    public int reload(String path) {
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        return request(COMMAND_RELOAD, path, PARAM_PATH, path);
    }

    /**
     * The first reply line is the OK/FAIL status line, so entries are read from index 1 onward.
     * Each entry is passed through getListEntry and appended to the caller's list, which stays
     * unchanged when the request does not succeed.
     */
    public int list(ArrayList list) {

        int code = request(COMMAND_LIST, "", null, null);
        if (code == STATUS_SUCCESS && aresp != null && aresp.size() > 1) {
            for (int i = 1; i < aresp.size(); i++) {
                String item = getListEntry((String)aresp.get(i));
                if (item != null) {
                    list.add(item);
                }
            }
        }
        return code;
    }

    /**
     * Holds the text set by the last request or by a failed deploy lookup; it stays empty after a
     * refused connection, since that path builds no message.
     */
    public String getMessage() {
        return message;
    }

    /**
     * Accepts only if the URL host passes checkHost and the first subject component of the server
     * certificate is a CN whose first label also passes. For a subject "CN=web1.example.com,O=X",
     * parts[0] is "CN=web1.example.com", so cn becomes "web1" and is compared with the local short
     * name.
     */
    public boolean verify(String hostname, SSLSession session) {

        String local_hostname = null;
        String local_hostaddr = null;

        // check if the host name in the URL matches local host name

         try {
             InetAddress inaddr = InetAddress.getLocalHost();
             local_hostname = inaddr.getHostName();
             local_hostaddr = inaddr.getHostAddress();
         } catch (Exception ex) {
             ConsoleConfigLog.trace("Error getting local host name: ", ex);
             local_hostname = LOCALHOST_NAME;
             local_hostaddr = LOCALHOST_ADDR;
         }

         boolean bVal = checkHost(hostname, local_hostname, local_hostaddr);

         if (!bVal) {
             ConsoleConfigLog.trace("SSL host name mismatch: " + hostname);
             return false;
         }

         // Reset so that only a matching certificate turns the result back to true; any exception
         // below leaves it false.
         bVal = false;

         // check if cert name matches the local host name

        try {

            String name = "(no server certificate)";
            Certificate[] certs = session.getPeerCertificates();

            if (certs.length > 0) {
                X509Certificate scert = (X509Certificate)certs[0];
                X500Principal prin = scert.getSubjectX500Principal();
                name = prin.getName();
                String [] parts = name.split(",");

                if (parts.length > 0) {
                    String [] temp = parts[0].split("=");
                    if (temp.length >  1) {
                        String id = temp[0].trim();
                        String cn = temp[1].trim();
                        int i = cn.indexOf('.');
                        // Only a dot after the first character is treated as a domain separator,
                        // so a CN that begins with '.' is kept whole.
                        if (i > 0) {
                            cn = cn.substring(0, i);
                        }
                       if (id.equalsIgnoreCase("CN") &&
                            checkHost(cn, local_hostname, local_hostaddr)) {
                           bVal = true;
                       }
                    }

                }
            }

            if (!bVal) {
                ConsoleConfigLog.trace("SSL cert name mismatch: " + name);
            }

        } catch (Exception ex) {
            ConsoleConfigLog.trace("Error reading SSL server cert: ", ex);
        }

        return bVal;
    }

    private int request(String command, String path,
       String param, String value) {

        // For example, request("reload", "/a", "path", "/a") builds /manager/reload?path=/a, while
        // list passes nulls and gets /manager/list.
        String uri = MANAGER_PATH + "/" + command;

        if (param != null) {
            uri = uri + "?" + param;
        }

        if (value != null) {
            uri = uri + "=" + value;
        }

        status = STATUS_SUCCESS;
        message = "";
        aresp = null;

        HttpsURLConnection conn = null;
        ConsoleConfigException cex = null;

        try {

            // The trust store is reloaded on every call. Its ConsoleConfigException is caught by
            // the generic handler below and yields STATUS_ERROR with tomcat_err_17.
            SSLSocketFactory sf = getClientSocketFactory(trustpath, trustpswd);

            URL url = new URL("https", host, port, uri);
            conn = (HttpsURLConnection)url.openConnection();
            conn.setRequestMethod("GET");
            conn.setAllowUserInteraction(false);
            conn.setDoInput(true);
            conn.setDoOutput(false);
            conn.setSSLSocketFactory(sf);
            conn.setHostnameVerifier(this);
            conn.setRequestProperty("Accept-Charset", "ISO-8859-1,UTF-8");
            conn.setRequestProperty("Accept", "text/plain");
            conn.setRequestProperty("Accept-Language", "en");
            // Because compressed replies are requested, the body must be unwrapped according to
            // Content-Encoding before it is read.
            conn.setRequestProperty("Accept-encoding", "gzip,deflate");
            conn.setRequestProperty("Authorization", sdata);

            conn.connect();

            InputStream is = null;
            int code = conn.getResponseCode();

            // The body is read only for HTTP 200; for any other code, is stays null and aresp
            // stays null.
            if (code == HttpURLConnection.HTTP_OK) {
                is  =  conn.getInputStream();
                // The reply is decoded as the encoding asked for above.
                if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
                    is = new GZIPInputStream(is);
                } else if ("deflate".equalsIgnoreCase(conn.getContentEncoding())) {
                    is = new InflaterInputStream(is);
                }
            }

            // read response from the server

            if (is != null) {
                // aresp is created lazily, so an empty body leaves it null and list adds nothing.
                for (;;) {
                    String line = readLine(is);
                    if (line == null) {
                        is.close();
                        break;
                    }
                    if (aresp == null) {
                        aresp = new ArrayList();
                    }
                    aresp.add(line);
                }

            }

            // set response status based on error code

            if (code == HttpURLConnection.HTTP_OK) {

                // A 200 reply with an empty body still counts as success.
                status = ConsoleConfigTomcatManager.STATUS_SUCCESS;
                cex = new ConsoleConfigException("tomcat_err_00");

                if (aresp != null && aresp.size() > 0) {
                    String temp = ((String)aresp.get(0)).trim();
                    // For a first line such as "FAIL - No context exists for path /x", the phrase
                    // is found at an index above zero and the status becomes STATUS_NOT_FOUND.
                    if (!temp.startsWith(RESPONSE_OK)) {

                        if (temp.indexOf(RESPONSE_NOT_FOUND) > 0) {
                            status = ConsoleConfigTomcatManager.STATUS_NOT_FOUND;
                            cex = new ConsoleConfigException(
                                        "tomcat_err_11", path);
                        } else if (temp.indexOf(RESPONSE_ALREADY_EXISTS) > 0) {
                            status = ConsoleConfigTomcatManager.STATUS_ALREADY_EXISTS;
                            cex = new ConsoleConfigException(
                                        "tomcat_err_12", path);
                        } else {
                            status = ConsoleConfigTomcatManager.STATUS_ERROR;
                            cex = new ConsoleConfigException(
                                        "tomcat_err_13", temp);
                        }

                    }
                }

            } else if (
                    code == HttpURLConnection.HTTP_UNAVAILABLE ||
                    code == HttpURLConnection.HTTP_NOT_FOUND ||
                    code == HttpURLConnection.HTTP_NOT_IMPLEMENTED ||
                    code == HttpURLConnection.HTTP_BAD_REQUEST) {

                // 503, 404, 501 and 400 are all reported as the manager being unavailable, with
                // the same message.
                status = ConsoleConfigTomcatManager.STATUS_UNAVAILABLE;
                cex = new ConsoleConfigException("tomcat_err_14");

            } else if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {

                status = ConsoleConfigTomcatManager.STATUS_UNAUTHORIZED;
                cex = new ConsoleConfigException("tomcat_err_15");

            } else {

                status = ConsoleConfigTomcatManager.STATUS_ERROR;
                // For any other HTTP code, the message carries the numeric code and the server's
                // reason phrase.
                cex = new ConsoleConfigException("tomcat_err_16",
                    new Integer(code).toString(), conn.getResponseMessage());

            }

        } catch (ConnectException ex) {

            // A refused connection sets STATUS_UNAVAILABLE but leaves cex null, so the message
            // stays empty.
            status = ConsoleConfigTomcatManager.STATUS_UNAVAILABLE;

        } catch (Exception ex) {

            status = ConsoleConfigTomcatManager.STATUS_ERROR;
            cex = new ConsoleConfigException("tomcat_err_17",
                ex.getLocalizedMessage());
        }

        // Disconnect runs after every outcome; errors during disconnect are ignored.
        if (conn != null) {
            try { conn.disconnect(); } catch (Exception ex) {}
        }

        if (cex != null) {
            message = cex.getMessage();
        }

        return status;
    }

    private boolean checkHost(String hostname, String localname,
            String localaddr) {

        boolean bVal = false;
        String testname = localname;

        // numeric host names are compared with the local address,
        // others with the local host name

        int i = hostname.indexOf('.');
        if (i > 0) {
            try {
                Integer.parseInt(hostname.substring(0, i));
                testname = localaddr;
            } catch (Exception ex) {
                testname = localname;
            }
        } else {
            int j = localname.indexOf('.');
            if (j > 0) {
                testname = localname.substring(0, j);
            }
        }

        if (hostname != null && (hostname.equalsIgnoreCase(LOCALHOST_NAME) ||
                hostname.equals(LOCALHOST_ADDR) ||
                hostname.equalsIgnoreCase(testname))) {
            bVal = true;
        }

        return bVal;

    }

    // Retrieve admin server port number

    private int getAdminPort() {
        int port = -1;
        try {
            // A missing property makes parseInt receive null, which throws and gives -1.
            String sPort = env.getProperty("console_httpsport");
            port = Integer.parseInt(sPort);
        } catch (Exception ex) {
            port = -1;
        }

        return port;

    }

    // Retrieve admin server host name

    private String getAdminHost() {

        String host = env.getProperty("console_unsecurehost");

        if (host == null) {
            host = LOCALHOST_ADDR;
        }

        return host;
    }

    // Get context.xml file URL for a webapp

    private String getContextXmlFile(String path) {

        if (path.startsWith("/")) {
            path = path.substring(1);
        }

        // console_dombase must be set, since replace is called on it directly. Backslashes are
        // converted and a leading slash is added, so C:\dom becomes /C:/dom inside the file: URL.
        String base = env.getProperty("console_dombase");
        base = base.replace('\\', '/');
        if (!base.startsWith("/")) {
            base = "/" + base;
        }

        String inst = env.getProperty("console_instance");

        String file = "file:" + base + "/" + inst + "/" +
            "conf" + "/" + "com_sun_web_console" + "/" +
            LOCALHOST_NAME + "/" + path + ".xml";

        return file;
    }

     // get path:version entry

     private String getListEntry(String line) {

         // Keeps the context path and the state field. "/app:running:0:app" gives "app:running",
         // and the root entry "/:running:0:ROOT" has an empty first field, so it gives
         // "ROOT:running".
         String temp = line;
         if (line.startsWith("/")) {
             temp = line.substring(1);
         }

         String [] vals = temp.split(":");
         String value = vals[0];

         if (value.length() == 0) {
             value = "ROOT";
         }

         if (vals.length > 1) {
             value = value + ":" + vals[1];
         }

         return value;

     }

    // Encode Authentication data

    private String encodeAuthData(String user, String pswd) {

        // A null user or password is turned into the text "null" by string concatenation rather
        // than failing here.
        String temp = user + ":" + pswd;
        byte [] bVal = new byte[0];

        try {
            bVal = temp.getBytes("ISO-8859-1");
        } catch (Exception ex) {
            System.out.println("AUTH: byte conversion failed");
        }

        String value = "Basic " + Base64.getEncoder().encodeToString(bVal);
        return value;
    }

    // Get client instance of SSL socket

    private SSLSocketFactory getClientSocketFactory(String path,
            String password) throws ConsoleConfigException {

        FileInputStream fis = null;
        SSLSocketFactory sf = null;
        ConsoleConfigException cex = null;

        try {

            // The certificates in this JKS store decide which server certificates are accepted.
            // password must not be null, because its length is read.
            KeyStore ks = KeyStore.getInstance("jks");
            fis = new FileInputStream(path);
            int len = password.length();
            char [] pswd = new char[len];
            password.getChars(0, len, pswd, 0);
            ks.load(fis, pswd);

            String algo = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tf = TrustManagerFactory.getInstance(algo);
            tf.init(ks);
            TrustManager[] tms = tf.getTrustManagers();

            SSLContext sc = SSLContext.getInstance("TLS");

            sc.init(null, tms, null);
            sf = sc.getSocketFactory();

        } catch (Exception ex) {
            System.out.println("Error in SSL setup: " + ex.getMessage());
            cex = new ConsoleConfigException(
                    "SSL setup error: " + ex.getMessage());
        }

        // The stream is closed on both success and failure before any exception is rethrown.
        if (fis != null) {
            try { fis.close(); } catch (Exception ex) {}
        }

        if (cex != null) {
            throw cex;
        }

        return sf;
    }

    /**
     * Reads one byte at a time and maps each byte straight to a char, as in ISO-8859-1. CR is
     * dropped and LF ends the line. null is returned only at end of stream with nothing buffered,
     * so a final line without a newline is still returned and blank lines come back as "".
     */
    private String readLine(InputStream is) throws IOException {
        StringBuffer buff = new StringBuffer();
        for (;;) {
            int b = is.read();
            if (b < 0) {
                if (buff.length() == 0) {
                    return null;
                } else {
                    break;
                }
            }
            char c = (char)b;
            if (c != '\r') {
                if (c == '\n') {
                    break;
                } else {
                    buff.append(c);
                }
            }
        }
        return buff.toString();
    }

}
