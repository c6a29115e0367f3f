/*
 * Wraps HttpURLConnection calls to the address in the host field behind one shared instance: JSON
 * requests, multipart file uploads, and file downloads into a Documents/Copicloud folder on
 * external storage. Each request that goes to the network runs on a new thread that the calling
 * method then joins, so the call blocks and returns a filled ServerResponse. Authentication state
 * lives in the token and session fields. Replies write these fields through Set-Cookie parsing,
 * and setCookiesHttps or the inline header code in the downloads puts them into each later
 * request. A 302 reply makes the method call itself with the Location header and copy the inner
 * result into its own ServerResponse; checkStatus then turns status and body into the ok, reset
 * and msg flags.
 */
package com.zalrarex.intellimobile.copicloud;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The constructor is private and ourInstance is the only object made, so every user of getInstance
 * shares the same token, session, host and timeouts.
 */
public class HTTP {

    /**
     * Selects the verb in httpsRedirectionJSONCall; POST and PATCH also open a JSON request body,
     * while GET and DELETE never send one.
     */
    public enum CallType {
        GET,
        POST,
        PATCH,
        DELETE
    }
    /**
     * Log tag for every Log.d call here, including the ones inside ServerResponse, which reads it
     * from the outer instance.
     */
    private String TAG = "NewCopicloud";
    /**
     * Built eagerly when the class loads, and that runs the instance field initializers below,
     * including the external storage lookup behind totalPath.
     */
    private static HTTP ourInstance = new HTTP();
    /**
     * Sent as AppVersion inside getUserAgent and returned by getVersion.
     */
    private String version = "3.4";
    /**
     * Prefix for relative paths; a JVM system property named copicloud.host replaces the default,
     * read once when the single instance is built.
     */
    public String host = System.getProperty("copicloud.host", "http://api.printservice.example");
    /**
     * Takes its value the same way as host, from the property copicloud.extern_host.
     */
    public String extern_host = System.getProperty("copicloud.extern_host", "https://www.printservice.example");
    /**
     * Null until a csrftoken cookie is parsed or setToken is called; while it is null, no
     * authentication headers are added to any request.
     */
    public String token = null;
    /**
     * Starts as an empty string rather than null, so a Cookie header built before any sessionid
     * arrives reads sessionid= with no value instead of sessionid=null.
     */
    public String session = "";


    /**
     * Milliseconds, set on every connection together with connectTimeout; a read that stalls for
     * 10 s throws and ends in a catch that sets ok to false.
     */
    private int readTimeout = 10000;
    private int connectTimeout = 15000;
    /**
     * Upper bound on each chunk copied between file and network; a 10000-byte file needs at least
     * three reads (4096, 4096, 1808).
     */
    private static final int BUFFER_SIZE = 4096;
    private String directory = "Copicloud";
    /**
     * Public Documents folder on external storage, resolved once when the instance is constructed.
     */
    private File fileOnSD = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
    /**
     * Every download is saved under this folder, and existDir, existFile, createDir and the cache
     * checks in the downloads all build paths from it.
     */
    private String totalPath = fileOnSD.toString() + "/" + directory;

    /**
     * Kept private so the instance in ourInstance stays the only one.
     */
    private HTTP() {}

    /**
     * True for any existing entry at totalPath; it does not test that the entry is a directory or
     * is writable.
     */
    public boolean existDir(){
        File carpeta = new File(totalPath);
        return carpeta.exists();

    }

    /**
     * path is taken relative to totalPath and joined with a slash, so existFile("a.pdf") looks for
     * Documents/Copicloud/a.pdf.
     */
    public boolean existFile(String path){
        File carpeta = new File(totalPath + "/" + path);
        return carpeta.exists();
    }

    public String getVersion(){
        return this.version;
    }

    /**
     * Takes the path exactly as given, with no totalPath prefix, unlike existFile.
     */
    public boolean existFileFullDir(String path){
        File carpeta = new File(path);
        return carpeta.exists();
    }

    /**
     * mkdirs also creates missing parent folders and reports failure through its return value; the
     * catch only logs thrown exceptions such as SecurityException.
     */
    public void createDir(){
        try{
            File folder = new File(totalPath);
            folder.mkdirs();
        }catch (Exception e){
            Log.d(TAG, "Error al crear la carpeta " + e);
        }

    }


    public String getToken(){
        return this.token;
    }

    public String getSession(){
        return this.session;
    }


    /**
     * Replaces the token that later requests send; passing null stops the authentication headers
     * from being added.
     */
    public void setToken(String tokentemp){
        this.token = tokentemp;
    }

    /**
     * The session value is only sent inside the Cookie header, which goes out only while a token
     * is held.
     */
    public void setSession(String sessiontemp){
        this.session = sessiontemp;
    }

    /**
     * Returns singleton class instance
     */
    public static HTTP getInstance() {
          return ourInstance;
    }

    /**
     * Only the download methods send this string as User-Agent; the JSON and upload calls keep the
     * connection's default.
     */
    public String getUserAgent()
    {
        /* Builds the UserAgent
        */
        String userAgent = "Android;";

        // SDK version
        int sdkVersion = Build.VERSION.SDK_INT;
        userAgent += " Sdk:" + sdkVersion + ";";

        // Device model
        String model = Build.MODEL;
        userAgent += " Model: " + model + ";";

        // AppVersion
        String appVersion = version;
        userAgent += " AppVersion:" + appVersion;

        // With SDK level 30, for example, this returns Android; Sdk:30; Model: <device model>;
        // AppVersion:3.4.
        return userAgent;
    }

    /**
     * urlPath is appended to host, and the response is complete on return because the worker
     * thread is joined.
     */
    public ServerResponse get(String urlPath) {
        return httpsRedirectionJSONCall(CallType.GET, host, urlPath, null);
    }

    /**
     * parametros becomes the UTF-8 JSON body; a null object still sends a POST, with no body at
     * all.
     */
    public ServerResponse post(String urlPath, JSONObject parametros) {
        return httpsRedirectionJSONCall(CallType.POST, host, urlPath, parametros);
    }

    /**
     * Same body handling as post, so a null parametros sends a PATCH with no body.
     */
    public ServerResponse patch(String urlPath, JSONObject parametros) {
        return httpsRedirectionJSONCall(CallType.PATCH, host, urlPath, parametros);
    }



    /**
     * Sends no body and uses the same redirect, cookie and parsing path as get.
     */
    public ServerResponse delete(String urlPath) {
        return httpsRedirectionJSONCall(CallType.DELETE, host, urlPath, null);
    }

    /**
     * Scans every Set-Cookie value of a response for csrftoken and sessionid and stores their bare
     * values in token and session; cookies with neither name leave both fields as they were.
     */
    public void refreshTokenHttps(HttpURLConnection conn){

        try {
            // When the response has no Set-Cookie header, get returns null, addAll throws, and the
            // catch at the end logs it, so token and session keep their earlier values.
            List<String> cookieslist = new ArrayList();
            Map<String, List<String>> headerFields = conn.getHeaderFields();
            List<String> cookiesHeader = headerFields.get("Set-Cookie");
            cookieslist.addAll(cookiesHeader);
            if (cookieslist.size() > 0){
                for (int i = 0; i < cookieslist.size(); ++i){
                    String cookie = cookieslist.get(i);
                    if (cookie != null){
                        // A cookie string that holds both names only updates token, because
                        // sessionid is tested in the else branch.
                        if (cookie.contains("csrftoken=")){
                            // Splitting on spaces isolates the name=value piece: for
                            // csrftoken=abc123; Path=/ the piece csrftoken=abc123; loses its
                            // semicolon and its prefix and leaves abc123.
                            String[] aux = cookie.split(" ");
                            for (int k = 0; k < aux.length; k++){
                                if (aux[k].contains("csrftoken=")){
                                    token = aux[k];
                                    token = token.replace(";","");
                                    token = token.replace("csrftoken=", "");
                                }
                            }
                        }
                        else if (cookie.contains("sessionid=")){
                            // Same stripping as for the csrftoken: a piece sessionid=xyz; becomes
                            // xyz.
                            String[] aux = cookie.split(" ");
                            for (int k = 0; k < aux.length; k++){
                                if (aux[k].contains("sessionid=")){
                                    session = aux[k];
                                    session = session.replace(";","");
                                    session = session.replace("sessionid=", "");

                                }
                            }
                        }
                    }
                }

            }

        }catch (Exception ex){Log.d(TAG, "Error " + ex);   }

    }

    /**
     * Sends token three ways (a Token Authorization header, the X-CSRFToken header, and inside the
     * Cookie header next to session), and only while a token is held.
     */
    public void setCookiesHttps(final HttpURLConnection conn){
        // Logs only whether each value is present, never the values themselves.
        Log.d(TAG, "TK set: " + (token != null));
        Log.d(TAG, "Session set: " + (session != null && !session.isEmpty()));
        if (token != null && token != ""){
            conn.addRequestProperty("Authorization", "Token " + token);
            conn.addRequestProperty("X-CSRFToken", token);
            // Both callers invoke this before any body is written or connect runs, because request
            // properties can no longer be added once the connection is open.
            conn.addRequestProperty("Cookie", "sessionid=" + session + ";csrftoken=" + token);

        }
    }

    /**
     * Sends one request to baseurl + urlPath and fills a ServerResponse from the reply as a JSON
     * object, a JSON array or plain text. The public wrappers pass host as baseurl; a redirect
     * passes an empty base and the whole Location address as urlPath.
     */
    public ServerResponse httpsRedirectionJSONCall(final CallType type, final String baseurl, final String urlPath, final JSONObject postData){
        // Final so the worker can fill it; the join below makes every write the worker did visible
        // here before the object is returned.
        final ServerResponse serverResponse = new ServerResponse();
        try {
            // Network work runs on its own thread, since Android throws
            // NetworkOnMainThreadException for network I/O on the main thread; the join after
            // start makes the call synchronous anyway.
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String HTTPS_URL = baseurl + urlPath;
                        Log.d(TAG, "URL " + HTTPS_URL);
                        URL url = new URL(HTTPS_URL);
                        HttpURLConnection conn;

                        conn = (HttpURLConnection) url.openConnection();
                        conn.setReadTimeout(readTimeout);
                        conn.setConnectTimeout(connectTimeout);
                        // Automatic redirects are off so that a 302 reaches the branch below,
                        // which sends the headers and body again itself. The static
                        // setFollowRedirects call changes the default for every HttpURLConnection
                        // created afterwards in the process, not just this one.
                        conn.setInstanceFollowRedirects(false);
                        HttpsURLConnection.setFollowRedirects(false);

                        if (type == CallType.GET) {
                            conn.setRequestMethod("GET");
                        } else if (type == CallType.POST) {
                            // setDoOutput is needed before getOutputStream can be used for the
                            // JSON body.
                            conn.setDoInput(true);
                            conn.setDoOutput(true);
                            conn.setUseCaches(false);
                            conn.setRequestMethod("POST");
                            conn.setRequestProperty("Content-Type", "application/json");

                        } else if (type == CallType.DELETE) {
                            conn.setRequestMethod("DELETE");

                        } else if (type == CallType.PATCH){
                            conn.setDoInput(true);
                            conn.setDoOutput(true);
                            conn.setUseCaches(false);
                            conn.setRequestMethod("PATCH");
                            conn.setRequestProperty("Content-Type", "application/json");
                        }


                        // Must run after setRequestMethod and before getOutputStream, which opens
                        // the connection and freezes the headers.
                        setCookiesHttps(conn);

                        // GET and DELETE never send a body, even when postData is not null.
                        if ((type == CallType.POST || type == CallType.PATCH) && postData != null){
                            Log.d(TAG, "POST JSON " + postData.toString());

                            OutputStream outputStream = conn.getOutputStream();
                            BufferedWriter writer = new BufferedWriter(
                                    new OutputStreamWriter(outputStream, "UTF-8"));
                            writer.write(postData.toString());
                            writer.flush();
                            writer.close();
                            outputStream.close();
                        }

                        // Does nothing if getOutputStream already opened the connection; for GET,
                        // DELETE and body-less calls it opens the connection here.
                        conn.connect();

                        // getResponseCode sends the request if needed and waits for the status;
                        // the later calls to it return the same stored code.
                        Log.d(TAG, "STATUS CODE " + conn.getResponseCode());

                        try {
                            // Runs for every status, so a 302 or 400 reply that sets cookies still
                            // updates token and session.
                            refreshTokenHttps(conn);
                            serverResponse.status = conn.getResponseCode();

                            // On 200 the body comes from getInputStream; lines are joined with no
                            // separator, so any line breaks in the body are dropped.
                            if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
                                InputStream inputStream = new BufferedInputStream(conn.getInputStream());
                                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                                StringBuilder result = new StringBuilder();
                                String line = null;
                                while ((line = reader.readLine()) != null) {
                                    result.append(line);
                                }
                                Log.d(TAG, "RECIBIDO BACKEND HTTP_OK: " + result.toString());
                                // Parsing tries an object first, then an array, then keeps raw
                                // text: [1,2] fails as an object and lands in innerJSONArray, and
                                // a body such as OK lands in result.
                                try {
                                    serverResponse.innerJSON = new JSONObject(result.toString());
                                } catch (Exception e) {
                                    try {
                                        serverResponse.innerJSONArray = new JSONArray(result.toString());
                                    } catch (Exception e2) {
                                        serverResponse.result = result.toString();
                                    }
                                }
                                reader.close();

                            } else if (HttpURLConnection.HTTP_MOVED_TEMP == conn.getResponseCode()) {
                                // Location goes in as urlPath with an empty base, so it is used as
                                // a complete address; the nested call starts its own thread and
                                // repeats the same verb and body.
                                String newLocation = conn.getHeaderField("Location");
                                ServerResponse auxLogicResponse = httpsRedirectionJSONCall(type,"", newLocation, postData);
                                // Only status and the three body fields are copied; ok, reset and
                                // msg are worked out again by checkStatus on this response.
                                serverResponse.status = auxLogicResponse.status;
                                serverResponse.innerJSONArray = auxLogicResponse.innerJSONArray;
                                serverResponse.innerJSON = auxLogicResponse.innerJSON;
                                serverResponse.result = auxLogicResponse.result;

                            } else if (HttpURLConnection.HTTP_BAD_REQUEST == conn.getResponseCode()) {
                                // A 400 body is read from getErrorStream and tried only as a JSON
                                // object, so an array body ends up as text in result.
                                InputStream inputStream = new BufferedInputStream(conn.getErrorStream());
                                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                                StringBuilder result = new StringBuilder();
                                String line = null;
                                while ((line = reader.readLine()) != null) {
                                    result.append(line);
                                }
                                Log.d(TAG, "RECIBIDO BACKEND HTTP_BAD_REQUEST: " + result.toString());
                                try {
                                    serverResponse.innerJSON = new JSONObject(result.toString());
                                } catch (Exception e) {
                                    serverResponse.result = result.toString();
                                }
                                reader.close();
                            } else {
                                // An error status (401, 404, 500 ...) has its body on the error stream.
                                InputStream inputStream = new BufferedInputStream(conn.getErrorStream() != null ? conn.getErrorStream() : conn.getInputStream());
                                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                                StringBuilder result = new StringBuilder();
                                String line = null;
                                while ((line = reader.readLine()) != null) {
                                    result.append(line);
                                }
                                Log.d(TAG, "RECIBIDO BACKEND:" + result.toString());
                                try {
                                    serverResponse.innerJSON = new JSONObject(result.toString());
                                } catch (Exception e) {
                                    serverResponse.result = result.toString();
                                }
                                reader.close();
                            }
                            // Runs only after the fields are filled, because ok, reset and msg are
                            // all derived from status and innerJSON.
                            serverResponse.checkStatus();
                        } catch (Exception er) {
                            Log.d(TAG, "Error obteniendo la respuesta httpsRedirectionJSONCall " + er);
                            // The status stored before reading is kept, so a reply whose body
                            // fails to read still shows its code, with ok false.
                            serverResponse.ok = false;
                        } finally {
                            // Runs on every path, including the redirect, where it happens after
                            // the nested call has returned.
                            conn.disconnect();
                        }

                    } catch (Exception e) {
                        Log.d(TAG, "Error estableciendo la conexión httpsRedirectionJSONCall " + e);
                        // Reached when the URL is malformed, or when opening, sending the body or
                        // reading the status fails; status then stays 0.
                        serverResponse.ok = false;
                    }
                }
            });
            th.start();
            // If this thread is interrupted while waiting, the catch below logs it and the
            // response is returned with whatever the worker had filled in by then.
            th.join();

        }catch (Exception e){
            Log.d(TAG, "ERROR en el httpsRedirectionJSONCall: " + e);
        }

        return serverResponse;
    }


    /**
     * Sends one file as multipart/form-data, with a parent_id text part and a qqfile file part,
     * then reads the reply into a ServerResponse. arg_url may be a path on host or, after a 302, a
     * full address.
     */
    public ServerResponse uploadFile(final String arg_url,final String FilePath, final String parent) {
        Log.d(TAG, "IN uploadFile");
        final ServerResponse serverResponse = new ServerResponse();

        try {

            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String charset = "UTF-8";
                        // The boundary must not appear inside the content; each request builds it
                        // from the current millisecond count framed by ===.
                        String boundary = "===" + System.currentTimeMillis() + "===";
                        HttpURLConnection conn;

                        // A redirect hands on a whole address; a path is on this host.
                        URL url = new URL(arg_url.startsWith("http") ? arg_url : host + arg_url);
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setReadTimeout(readTimeout);
                        conn.setConnectTimeout(connectTimeout);
                        conn.setUseCaches(false);
                        // With output enabled and no method set, HttpURLConnection sends the
                        // request as a POST.
                        conn.setDoOutput(true);
                        conn.setDoInput(true);

                        // The authentication headers must be in place before getOutputStream opens
                        // the connection.
                        setCookiesHttps(conn);

                        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                        // The PrintWriter and the raw stream write to the same outputStream, so
                        // the writer is flushed before each raw write to keep part headers and
                        // file bytes in order.
                        OutputStream outputStream = conn.getOutputStream();
                        PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);

                        String parameterName = "parent_id";
                        String parameterValue = parent;
                        // Each part opens with --boundary on its own line, followed by its
                        // headers, a blank line and then the value.
                        writer.append("--" + boundary).append("\r\n");
                        writer.append("Content-Disposition: form-data; name=\"" + parameterName + "\"").append("\r\n");
                        writer.append("Content-Type: text/plain; charset=" + charset).append("\r\n");
                        writer.append("\r\n");
                        // parent is written verbatim; if it is null, Writer.append writes the four
                        // characters null.
                        writer.append(parameterValue).append("\r\n");
                        writer.flush();

                        File uploadFile = new File(FilePath);
                        // Only the last path segment goes into filename, so no local folder names
                        // are sent.
                        String fileName = uploadFile.getName();
                        String filetag = "qqfile";

                        writer.append("--" + boundary).append("\r\n");
                        writer.append("Content-Disposition: form-data; name=\"" + filetag + "\"; filename=\"" + fileName + "\"")
                                .append("\r\n");
                        // The part's type is guessed from the file extension alone, never from the
                        // bytes.
                        writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(fileName)).append("\r\n");
                        writer.append("Content-Transfer-Encoding: binary").append("\r\n");
                        writer.append("\r\n");
                        writer.flush();

                        // File bytes go straight to outputStream, bypassing the writer's charset
                        // encoding, so binary content reaches the server unchanged.
                        FileInputStream inputStream = new FileInputStream(uploadFile);
                        byte[] buffer = new byte[BUFFER_SIZE];
                        int bytesRead = -1;
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }
                        outputStream.flush();
                        inputStream.close();

                        writer.append("\r\n");
                        writer.flush();
                        List<String> response = new ArrayList<String>();

                        writer.append("\r\n").flush();
                        // The --boundary-- delimiter ends the multipart body, and closing the
                        // writer closes the output stream so the request can complete.
                        writer.append("--" + boundary + "--").append("\r\n");
                        writer.close();

                        // getResponseCode finishes sending and waits for the reply; the code is
                        // stored before branching, so a status with no branch still reaches
                        // checkStatus.
                        serverResponse.status = conn.getResponseCode();
                        if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
                            // Only session is refreshed here, from the single Set-Cookie value
                            // that getHeaderField returns; token keeps its value.
                            String headerCookies = conn.getHeaderField("Set-Cookie");
                            if (headerCookies != null) {

                                if (headerCookies.contains("sessionid=")) {
                                    String[] aux2 = headerCookies.split(" ");
                                    for (int k = 0; k < aux2.length; k++) {
                                        if (aux2[k].contains("sessionid=")) {
                                            session = aux2[k].replace(";", "").replace("sessionid=", "");
                                            Log.d(TAG, "Session updated");
                                        }
                                    }
                                }
                            }


                            // Read with the platform's default charset, unlike the explicit UTF-8
                            // in the JSON calls, and joined with no separators.
                            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                            for (String line; (line = reader.readLine()) != null; ) {
                                response.add(line);
                            }
                            reader.close();
                            conn.disconnect();
                            // Tried only as a JSON object; anything else, arrays included, is kept
                            // as text in result.
                            try {
                                serverResponse.innerJSON = new JSONObject(TextUtils.join("", response));
                            } catch (Exception e) {
                                serverResponse.result = TextUtils.join("", response);
                            }
                        } else if (HttpURLConnection.HTTP_MOVED_TEMP == conn.getResponseCode()) {
                            // The redirect sends the whole file again to the Location address,
                            // which passes the startsWith("http") check unchanged.
                            ServerResponse auxLogicResponse = uploadFile(conn.getHeaderField("Location"), FilePath, parent);
                            serverResponse.status = auxLogicResponse.status;
                            serverResponse.innerJSONArray = auxLogicResponse.innerJSONArray;
                            serverResponse.innerJSON = auxLogicResponse.innerJSON;
                            serverResponse.result = auxLogicResponse.result;
                        }
                        // A status other than 200 or 302 arrives here with no body read, so
                        // checkStatus sets ok to false from the status alone.
                        serverResponse.checkStatus();

                    } catch (Exception e) {
                        Log.d(TAG, "Error estableciendo la conexión " + e);
                        serverResponse.ok = false;
                    }
                }
            });
            th.start();
            th.join();

        }catch (Exception e){
            Log.d(TAG, "ERROR en el uploadFile" + e);
        }

        return serverResponse;
    }


    /**
     * Does the same multipart upload as the three-argument version and also reports progress on
     * progressDialog while the file bytes are written.
     */
    public ServerResponse uploadFile(final String URLPath, final String filePath, final String parent, final ProgressDialog progressDialog) {
        Log.d(TAG, "IN uploadFile");
        final ServerResponse serverResponse = new ServerResponse();
        try {

            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String charset = "UTF-8";
                        String boundary = "===" + System.currentTimeMillis() + "===";
                        HttpURLConnection conn;

                        URL url = new URL(URLPath.startsWith("http") ? URLPath : host + URLPath);

                        Log.d(TAG, "URL " + url.toString());

                        conn = (HttpURLConnection) url.openConnection();
                        conn.setReadTimeout(readTimeout);
                        conn.setConnectTimeout(connectTimeout);
                        conn.setUseCaches(false);
                        conn.setDoOutput(true);
                        conn.setDoInput(true);

                        setCookiesHttps(conn);
                        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                        OutputStream outputStream = conn.getOutputStream();
                        PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);

                        String parameterName = "parent_id";
                        String parameterValue = parent;
                        writer.append("--" + boundary).append("\r\n");
                        writer.append("Content-Disposition: form-data; name=\"" + parameterName + "\"").append("\r\n");
                        writer.append("Content-Type: text/plain; charset=" + charset).append("\r\n");
                        writer.append("\r\n");
                        writer.append(parameterValue).append("\r\n");
                        writer.flush();

                        File uploadFile = new File(filePath);
                        String fileName = uploadFile.getName();
                        String filetag = "qqfile";

                        writer.append("--" + boundary).append("\r\n");
                        writer.append("Content-Disposition: form-data; name=\"" + filetag + "\"; filename=\"" + fileName + "\"")
                                .append("\r\n");
                        writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(fileName)).append("\r\n");
                        writer.append("Content-Transfer-Encoding: binary").append("\r\n");
                        writer.append("\r\n");
                        writer.flush();



                        // Progress is reported as a percentage, hence a maximum of 100.
                        progressDialog.setMax(100);
                        // length is the divisor for the percentage; a zero-length file never
                        // enters the loop, so zero is never divided by.
                        long length = uploadFile.length();

                        FileInputStream inputStream = new FileInputStream(uploadFile);
                        byte[] buffer = new byte[BUFFER_SIZE];
                        int totalBytes = 0;
                        int bytesRead = -1;
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                            totalBytes += bytesRead;
                            // 100L makes the product a long, so totalBytes times 100 cannot
                            // overflow an int for files above about 21 MB; for a 10000-byte file,
                            // the first 4096-byte chunk gives 409600 / 10000 = 40.
                            int progress =(int)(totalBytes * 100L / length);
                            progressDialog.setProgress(progress);
                        }
                        // Set to 99 once every byte is written, while the server's reply is still
                        // outstanding.
                        progressDialog.setProgress(99);

                        outputStream.flush();
                        inputStream.close();

                        writer.append("\r\n");
                        writer.flush();
                        List<String> response = new ArrayList<String>();

                        writer.append("\r\n").flush();
                        writer.append("--" + boundary + "--").append("\r\n");
                        writer.close();

                        serverResponse.status = conn.getResponseCode();
                        if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
                            String headerCookies = conn.getHeaderField("Set-Cookie");
                            if (headerCookies != null) {

                                if (headerCookies.contains("sessionid=")) {
                                    String[] aux2 = headerCookies.split(" ");
                                    for (int k = 0; k < aux2.length; k++) {
                                        if (aux2[k].contains("sessionid=")) {
                                            session = aux2[k].replace(";", "").replace("sessionid=", "");
                                            Log.d(TAG, "Session updated");
                                        }
                                    }
                                }
                            }


                            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                            for (String line; (line = reader.readLine()) != null; ) {
                                response.add(line);
                            }
                            reader.close();
                            conn.disconnect();
                            try {
                                serverResponse.innerJSON = new JSONObject(TextUtils.join("", response));
                            } catch (Exception e) {
                                serverResponse.result = TextUtils.join("", response);
                            }
                        } else if (HttpURLConnection.HTTP_MOVED_TEMP == conn.getResponseCode()) {
                            // The redirect sends the file again and reports to the same dialog, so
                            // the bar climbs again from the first chunk's value.
                            ServerResponse auxLogicResponse = uploadFile(conn.getHeaderField("Location"), filePath, parent, progressDialog);
                            serverResponse.status = auxLogicResponse.status;
                            serverResponse.innerJSONArray = auxLogicResponse.innerJSONArray;
                            serverResponse.innerJSON = auxLogicResponse.innerJSON;
                            serverResponse.result = auxLogicResponse.result;
                        }
                        serverResponse.checkStatus();

                    } catch (Exception e) {
                        Log.d(TAG, "Error estableciendo la conexión " + e);
                        serverResponse.ok = false;
                    }
                }
            });
            th.start();
            th.join();

        }catch (Exception e){
            Log.d(TAG, "ERROR en el uploadFile" + e);
        }

        return serverResponse;

    }


    /**
     * Saves arg_url into totalPath/name. If that file already exists, no request is made and the
     * local path is returned with status 200.
     */
    public ServerResponse downloadFile(final String arg_url, final String name) {
        final ServerResponse serverResponse = new ServerResponse();
        File file = new File(this.totalPath + "/" + name);
        // The cache is keyed only by name, so an existing file is reused whatever URL is passed.
        if (!file.exists()){
            try {

                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The folder must exist before the FileOutputStream below opens, or
                            // opening the file fails.
                            if (!existDir()) {
                                createDir();
                            }



                                // arg_url is used exactly as given with no host prefix, so it must
                                // be a full address.
                                URL url = new URL(arg_url);
                                HttpURLConnection conn;
                                conn = (HttpURLConnection) url.openConnection();
                                conn.setReadTimeout(readTimeout);
                                conn.setConnectTimeout(connectTimeout);
                                conn.addRequestProperty("User-Agent", getUserAgent());
                                // The same three authentication headers as setCookiesHttps, built
                                // here with only a null check on token.
                                if (token !=  null){
                                    conn.addRequestProperty("Authorization", "Token " + token);
                                    conn.addRequestProperty("X-CSRFToken", token);
                                    conn.addRequestProperty("Cookie", "sessionid=" + session + ";csrftoken=" + token);
                                }

                            conn.connect();

                                try {
                                    serverResponse.status = conn.getResponseCode();
                                    // Only a 200 writes a file; the body is copied byte for byte
                                    // in chunks of at most BUFFER_SIZE.
                                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                                        // opens input stream from the HTTP connection
                                        InputStream inputStream = conn.getInputStream();
                                        String saveFilePath = totalPath + "/" + name;

                                        // opens an output stream to save into file
                                        FileOutputStream outputStream = new FileOutputStream(saveFilePath);

                                        int bytesRead = -1;
                                        byte[] buffer = new byte[BUFFER_SIZE];
                                        try {
                                            while ((bytesRead = inputStream.read(buffer)) != -1) {
                                                outputStream.write(buffer, 0, bytesRead);
                                            }
                                        } catch (IOException e) {
                                            // A download cut short leaves no file behind, so the next call fetches it again.
                                            outputStream.close();
                                            inputStream.close();
                                            new File(saveFilePath).delete();
                                            throw e;
                                        }

                                        outputStream.close();
                                        inputStream.close();
                                        // imageDir is set only after the copy finishes, so a
                                        // non-null value names a complete file.
                                        serverResponse.imageDir = saveFilePath;
                                        Log.d(TAG, "File downloaded");
                                    }else if (HttpURLConnection.HTTP_MOVED_TEMP == conn.getResponseCode()) {
                                        // name is passed through, so the redirected download saves
                                        // under the same local name and checks the cache again
                                        // first.
                                        ServerResponse auxLogicResponse = downloadFile(conn.getHeaderField("Location"), name);
                                        serverResponse.status = auxLogicResponse.status;
                                        serverResponse.innerJSONArray = auxLogicResponse.innerJSONArray;
                                        serverResponse.innerJSON = auxLogicResponse.innerJSON;
                                        serverResponse.result = auxLogicResponse.result;
                                    }else {
                                        // Any other status writes nothing and leaves imageDir
                                        // null, and checkStatus then sets ok to false.
                                        Log.d(TAG, "No file to download. Server replied HTTP code: " + conn.getResponseCode());
                                    }
                                    serverResponse.checkStatus();
                                } catch (Exception er) {
                                    Log.d(TAG, "Error obteniendo la respuesta " + er);
                                    serverResponse.ok = false;
                                } finally {
                                    conn.disconnect();
                                }


                        } catch (Exception e) {
                            Log.d(TAG, "Error estableciendo la conexión " + e);
                            serverResponse.ok = false;
                        }

                    }
                });
                th.start();
                th.join();

            }catch (Exception e){
                Log.d(TAG, "ERROR descargando" + e);
            }
        }else {
            // ok keeps its default true here, because checkStatus is not called on a cache hit.
            serverResponse.status = HttpURLConnection.HTTP_OK;
            serverResponse.imageDir = file.toString();
        }

        return serverResponse;

    }

    /**
     * Saves a file whose local name comes from the reply's Content-Disposition header into
     * totalPath. There is no cache check, and an existing file with that name is truncated and
     * overwritten.
     */
    public ServerResponse downloadCopiFile(final String arg_url) {
        final ServerResponse serverResponse = new ServerResponse();
            try {

                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!existDir()) {
                                createDir();
                            }

                            // Relative paths get host in front, while a full Location address from
                            // a redirect is used as it is.
                            String HTTPS_URL = arg_url.startsWith("http") ? arg_url : host + arg_url;
                            Log.d(TAG, "URL " + HTTPS_URL);
                            URL url = new URL(HTTPS_URL);
                            HttpURLConnection conn;
                            conn = (HttpURLConnection) url.openConnection();
                            conn.setReadTimeout(readTimeout);
                            conn.setConnectTimeout(connectTimeout);
                            conn.addRequestProperty("User-Agent", getUserAgent());
                            if (token !=  null){
                                conn.addRequestProperty("Authorization", "Token " + token);
                                conn.addRequestProperty("X-CSRFToken", token);
                                conn.addRequestProperty("Cookie", "sessionid=" + session + ";csrftoken=" + token);
                            }

                            conn.connect();

                            try {
                                serverResponse.status = conn.getResponseCode();
                                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                                    String fileName = "";

                                    String disposition = conn.getHeaderField("Content-Disposition");
                                    String contentType = conn.getContentType();
                                    int contentLength = conn.getContentLength();

                                    if (disposition != null) {
                                        // extracts file name from header field
                                        int index = disposition.indexOf("filename=");
                                        // A header that begins with filename= gives index 0 and,
                                        // like a missing header, leaves the name empty.
                                        if (index > 0) {
                                            fileName = disposition.substring(index + 10,
                                                    disposition.length() - 1);

                                            Log.d(TAG, "FILENAME a " + fileName);

                                        }
                                    }

                                    System.out.println("Content-Type = " + contentType);
                                    System.out.println("Content-Disposition = " + disposition);
                                    System.out.println("Content-Length = " + contentLength);
                                    System.out.println("fileName = " + fileName);


                                    // opens input stream from the HTTP connection
                                    InputStream inputStream = conn.getInputStream();
                                    Log.d(TAG, "FILENAME " + fileName);
                                    // getName strips any folder part, so a header name of ../x.pdf
                                    // is reduced to x.pdf.
                                    fileName = new File(fileName).getName();
                                    File saveFile = new File(totalPath, fileName);
                                    // The canonical-path check keeps the target strictly inside
                                    // the folder. An empty name resolves to the folder itself and
                                    // fails too, so a reply with no usable filename ends in the
                                    // catch with ok false.
                                    if (!saveFile.getCanonicalPath().startsWith(new File(totalPath).getCanonicalPath() + File.separator)) {
                                        inputStream.close();
                                        throw new IOException("Invalid file name: " + fileName);
                                    }
                                    // Built from the checked name, so it points at the same file
                                    // as saveFile.
                                    String saveFilePath = totalPath + "/" + fileName;

                                    // opens an output stream to save into file
                                    FileOutputStream outputStream = new FileOutputStream(saveFilePath);

                                    int bytesRead = -1;
                                    byte[] buffer = new byte[BUFFER_SIZE];
                                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                                        outputStream.write(buffer, 0, bytesRead);
                                    }

                                    outputStream.close();
                                    inputStream.close();
                                    serverResponse.imageDir = saveFilePath;
                                    Log.d(TAG, "File downloaded");
                                }else if (HttpURLConnection.HTTP_MOVED_TEMP == conn.getResponseCode()) {
                                    // The nested call reads Content-Disposition again from the
                                    // redirected reply, so the saved name comes from the final
                                    // server.
                                    ServerResponse auxLogicResponse = downloadCopiFile(conn.getHeaderField("Location"));
                                    serverResponse.status = auxLogicResponse.status;
                                    serverResponse.innerJSONArray = auxLogicResponse.innerJSONArray;
                                    serverResponse.innerJSON = auxLogicResponse.innerJSON;
                                    serverResponse.result = auxLogicResponse.result;
                                }else {
                                    Log.d(TAG, "No file to download. Server replied HTTP code: " + conn.getResponseCode());
                                }
                                serverResponse.checkStatus();
                            } catch (Exception er) {
                                Log.d(TAG, "Error obteniendo la respuesta " + er);
                                serverResponse.ok = false;
                            } finally {
                                conn.disconnect();
                            }


                        } catch (Exception e) {
                            Log.d(TAG, "Error estableciendo la conexión " + e);
                            serverResponse.ok = false;
                        }

                    }
                });
                th.start();
                th.join();

            }catch (Exception e){
                Log.d(TAG, "ERROR descargando" + e);
            }

        return serverResponse;

    }



    /**
     * Works like downloadFile, with the same cache check on name and the same removal of a
     * cut-short file, except that a relative arg_url gets host in front.
     */
    public ServerResponse downloadCopiFile(final String arg_url, final String name) {
        final ServerResponse serverResponse = new ServerResponse();
        File file = new File(this.totalPath + "/" + name);
        // An existing file with this name is returned without any request, whatever the URL.
        if (!file.exists()){
            try {

                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!existDir()) {
                                createDir();
                            }



                            // A full address from a redirect passes through unchanged, while a
                            // relative path is joined to host.
                            String HTTPS_URL = arg_url.startsWith("http") ? arg_url : host + arg_url;
                            URL url = new URL(HTTPS_URL);
                            HttpURLConnection conn;
                            conn = (HttpURLConnection) url.openConnection();
                            conn.setReadTimeout(readTimeout);
                            conn.setConnectTimeout(connectTimeout);
                            conn.addRequestProperty("User-Agent", getUserAgent());
                            if (token !=  null){
                                conn.addRequestProperty("Authorization", "Token " + token);
                                conn.addRequestProperty("X-CSRFToken", token);
                                conn.addRequestProperty("Cookie", "sessionid=" + session + ";csrftoken=" + token);
                            }

                            conn.connect();

                            try {
                                serverResponse.status = conn.getResponseCode();
                                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                                    // opens input stream from the HTTP connection
                                    InputStream inputStream = conn.getInputStream();
                                    String saveFilePath = totalPath + "/" + name;

                                    // opens an output stream to save into file
                                    FileOutputStream outputStream = new FileOutputStream(saveFilePath);

                                    int bytesRead = -1;
                                    byte[] buffer = new byte[BUFFER_SIZE];
                                    try {
                                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                                            outputStream.write(buffer, 0, bytesRead);
                                        }
                                    } catch (IOException e) {
                                        // A download cut short leaves no file behind, so the next call fetches it again.
                                        outputStream.close();
                                        inputStream.close();
                                        new File(saveFilePath).delete();
                                        throw e;
                                    }

                                    outputStream.close();
                                    inputStream.close();
                                    serverResponse.imageDir = saveFilePath;
                                    Log.d(TAG, "File downloaded");
                                }else if (HttpURLConnection.HTTP_MOVED_TEMP == conn.getResponseCode()) {
                                    // name is kept across the redirect, so the file is saved under
                                    // the name given in the first call.
                                    ServerResponse auxLogicResponse = downloadCopiFile(conn.getHeaderField("Location"), name);
                                    serverResponse.status = auxLogicResponse.status;
                                    serverResponse.innerJSONArray = auxLogicResponse.innerJSONArray;
                                    serverResponse.innerJSON = auxLogicResponse.innerJSON;
                                    serverResponse.result = auxLogicResponse.result;
                                }else {
                                    Log.d(TAG, "No file to download. Server replied HTTP code: " + conn.getResponseCode());
                                }
                                serverResponse.checkStatus();
                            } catch (Exception er) {
                                Log.d(TAG, "Error obteniendo la respuesta " + er);
                                serverResponse.ok = false;
                            } finally {
                                conn.disconnect();
                            }


                        } catch (Exception e) {
                            Log.d(TAG, "Error estableciendo la conexión " + e);
                            serverResponse.ok = false;
                        }

                    }
                });
                th.start();
                th.join();

            }catch (Exception e){
                Log.d(TAG, "ERROR descargando" + e);
            }
        }else {
            serverResponse.status = HttpURLConnection.HTTP_OK;
            serverResponse.imageDir = file.toString();
        }

        return serverResponse;

    }

    /**
     * Inner class, so each instance belongs to an HTTP object and logs with its TAG. status is 0
     * until a reply code is read; ok starts true and is lowered by failures or checkStatus;
     * imageDir is filled only by the downloads.
     */
    class ServerResponse {
        public int status;
        public JSONObject innerJSON;
        public JSONArray innerJSONArray;
        public String result;
        public String imageDir;
        /**
         * Starts true, so a response that never reaches checkStatus or a failing catch, such as a
         * cache hit, reads as successful.
         */
        public boolean ok = true;
        /**
         * Raised only by checkStatus, for an error body whose error_type is not_allowed and whose
         * system is users.
         */
        public boolean reset = false;
        public String msg;

        /**
         * Any status other than 200 makes ok false. On 200 a JSON object decides through its
         * status field, true only for the exact string ok and also true when the field is absent,
         * and an array gives true; a 200 with neither, such as a text or file reply, leaves ok as
         * it was.
         */
        public void checkStatus(){
            try {

                if (this.status == HttpURLConnection.HTTP_OK){
                    if (this.innerJSON != null){
                        if (this.innerJSON.has("status")){
                            if (this.innerJSON.getString("status").equals("ok")){
                                this.ok = true;
                            }else {
                                this.ok = false;
                            }
                        }else {
                            this.ok = true;
                        }
                    }else if (this.innerJSONArray != null){
                        this.ok = true;
                    }
                }else {
                    this.ok = false;
                }

                // Builds one log line listing every field that is set.
                String logValue = "Status " + this.status;
                if (innerJSON != null){
                    logValue += " JSON:" + this.innerJSON;
                }

                if (innerJSONArray != null){
                    logValue += " JSONArray:" + this.innerJSONArray;
                }

                if (imageDir != null) {
                    logValue += " imageDir:" + this.imageDir;
                }

                if (result != null){
                    logValue += " result:" + this.result;
                }

                Log.d(TAG, logValue);

                // optString returns an empty string for a missing key, so an absent field fails
                // its equals check; {"status":"error","error_type":"not_allowed","system":"users"}
                // sets reset.
                if (innerJSON.optString("status").equals("error")){
                    if (innerJSON.optString("error_type").equals("not_allowed")){
                        if (innerJSON.optString("system").equals("users")){
                            this.reset = true;
                        }
                    }

                }
                // msg is copied whatever the status, so a successful reply can carry a message as
                // well.
                if (innerJSON.has("msg")){
                    this.msg = innerJSON.getString("msg");
                }

            }catch (Exception e){
                // Any exception here is logged, and the flags set before it keep their values.
                Log.d(TAG, "Error en checkStatus " + e);
            }
        }
    }
}
