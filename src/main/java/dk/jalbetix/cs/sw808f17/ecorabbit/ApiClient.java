/*
 * Runs one HTTP request off the UI thread and reports the outcome back on it. execute() takes a
 * URL, an HTTP method and an optional JSON body, doInBackground hands them to getJSON, which makes
 * up to retries attempts and returns the response text or null, and onPostExecute passes that to
 * the optional ApiCallback. The status field carries the last response code from the background
 * thread to onPostExecute, so fail() gets the code of the last attempt that got a response, or 0
 * if none did.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit;

import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.util.Log;

import com.facebook.AccessToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ApiClient extends AsyncTask<String, Void, String> {
    private static final int CONNECTION_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 15 * 1000;
    /**
     * Attempt count, set to 4 by the constructor; a success or a 404 ends the attempts early.
     */
    private int retries;
    private final ApiCallback callback;
    private int status;

    public ApiClient(@Nullable ApiCallback callback) {
        retries = 4;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... args) {
        // Arguments are read in order as URL and method; a body is only taken when exactly three
        // arguments are given.
        if (args.length < 2) {
            throw new RuntimeException("Must provide an uri and a HTTP method.");
        }

        String url = args[0];
        String request = args[1];
        String body = null;
        if (args.length == 3) {
            body = args[2];
        }

        return getJSON(url, body, request);
    }

    private String getJSON(String url, @Nullable String body, String httpMethod) {
        Log.i("APIClient", "Http Request: " + url + " " + httpMethod);
        // Each pass opens a fresh connection. Only 200 and 201 return the body, and 404 returns
        // null at once without retrying; any other status or an IOException falls through to the
        // next pass, so four 500 replies mean four requests and then null.
        for (int i = 0; i < retries; i++) {
            HttpURLConnection urlConnection = null;
            try {
                // The token is read on each attempt, so a request made while logged out carries no
                // Authorization header.
                AccessToken token = AccessToken.getCurrentAccessToken();

                URL u = new URL(url);
                urlConnection = (HttpURLConnection) u.openConnection();

                urlConnection.setRequestMethod(httpMethod);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                if (token != null) {
                    urlConnection.setRequestProperty("Authorization", "OAuth " + token.getToken());
                }

                urlConnection.setAllowUserInteraction(false);
                urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
                urlConnection.setReadTimeout(READ_TIMEOUT);

                if (body != null) {
                    // Content-Length counts UTF-8 bytes, not characters: a body with one "æ" is
                    // one character but two bytes.
                    byte[] payload = body.getBytes("UTF-8");
                    urlConnection.setRequestProperty("Content-Length", "" + payload.length);
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);

                    // Getting the output stream already opens the connection and sends the body,
                    // so the connect() call below only opens it for requests without a body.
                    OutputStream out = urlConnection.getOutputStream();
                    out.write(payload);
                    out.close();
                }

                urlConnection.connect();

                status = urlConnection.getResponseCode();
                Log.i("APIClient", "HTTP status code: " + status);
                switch (status) {
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED:
                        BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = br.readLine()) != null) {
                            // Every line gets "\n" back, so a non-empty result always ends with a
                            // newline whatever line endings the server used.
                            sb.append(line).append("\n");
                        }
                        br.close();
                        Log.i("APIClient", "Received string: " + sb.toString());
                        return sb.toString();
                    case HttpURLConnection.HTTP_NOT_FOUND:
                        return null;
                }
            } catch (IOException e) {
                Log.e("APIClient", "Error in http connection", e);
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        if (callback != null) {
            // A null result covers both a 404 and running out of attempts; fail() tells them apart
            // only by status.
            if (result != null) {
                callback.success(result);
            } else {
                callback.fail(status);
            }
        }
    }

    public interface ApiCallback {
        void success(String data);
        void fail(int statusCode);
    }
}
