/*
 * Runs one HTTP request in the background and hands the response body back on the main thread. The
 * constructor fixes the request kind and data, and may show a progress dialog at once. Calling
 * execute with the URL as its first argument runs doInBackground, which sends a GET, a form POST
 * built from the map, or a raw JSON POST, and returns the body or a short error text.
 * onPostExecute passes that text to the listener and then closes the dialog. As with any
 * AsyncTask, an instance can be executed only once.
 */
package com.braronex;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class AsyncHttp extends AsyncTask<String, String, String> {

    /**
     * Exists only when progressbar was true; onPostExecute checks the flag before touching it.
     */
    private ProgressDialog progress;
    String data ="";
    private HashMap<String, String> mData = null;// post data
    private String mType = null;// GET, POST or JSON
    private Boolean mprogressbar = null;
    private Listener mListener;

    /**
     * type must be "GET", "POST" or "JSON". Any other value sends nothing and returns an empty
     * string, and a null type throws when the switch runs. progressbar must be non-null because it
     * is unboxed, and when true, activity must be able to host a dialog.
     */
    public AsyncHttp(String type, HashMap<String, String> data,Context activity,Boolean progressbar)
    {
        mData = data;
        mType = type;
        mprogressbar = progressbar;
        if(progressbar){
            progress = new ProgressDialog(activity);
            // setContentView comes after show() because the dialog builds its own layout when
            // first shown and would replace an earlier one. The transparent background leaves only
            // the custom layout visible.
            progress.show();
            progress.setContentView(R.layout.show_dialog);
            progress.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    /**
     * Must be set before onPostExecute runs; with no listener the result is dropped.
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... uri) {

        String output = "";
        HttpParams my_httpParams = new BasicHttpParams();
        // Connect timeout is 3000 ms and read timeout is 2000 ms. Exceeding them ends in the
        // "Connection Timeout" or "Socket Timeout" outputs below.
        HttpConnectionParams.setConnectionTimeout(my_httpParams, 3000);
        HttpConnectionParams.setSoTimeout(my_httpParams, 2000);
        HttpClient client = new DefaultHttpClient(my_httpParams);

        switch (mType) {
            case "GET":
                // Only uri[0] is used, so the task must be executed with at least one URL.
                HttpGet get = new HttpGet(uri[0]);
                try {
                    HttpResponse response = client.execute(get);
                    StatusLine statusLine = response.getStatusLine();
                    // A status other than 200 leaves output empty, so the listener cannot tell it
                    // apart from an empty body.
                    if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                        byte[] bytes = EntityUtils.toByteArray(response.getEntity());
                        // The body is decoded as UTF-8 whatever charset the response declares.
                        output = new String(bytes,"UTF-8");
                    }
                } catch (UnsupportedEncodingException er) {
                    er.printStackTrace();
                    output = "Első hiba";
                } catch (SocketTimeoutException er) {
                    // Both timeout exceptions are caught before the general Exception clause,
                    // which would otherwise take them. Every failure becomes a fixed text, never
                    // null.
                    output = "Socket Timeout";
                } catch (ConnectTimeoutException er) {
                    output = "Connection Timeout";
                } catch (Exception bug) {
                    output = "Egyéb hiba";
                    bug.printStackTrace();
                }
                break;

            case "POST":
                HttpPost post = new HttpPost(uri[0]);
                try {
                    List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();

                    // Each map entry becomes one form field, e.g. {"json": "{...}"} is sent as
                    // json=%7B...%7D with UTF-8 percent-encoding; this is how the screens shown
                    // send their JSON text.
                    Iterator it = mData.keySet().iterator();
                    while (it.hasNext()) {
                        String key = (String)it.next();
                        nameValuePair.add(new BasicNameValuePair(key,mData.get(key)));
                    }

                    post.setEntity(new UrlEncodedFormEntity(nameValuePair,"UTF-8"));
                    HttpResponse response = client.execute(post);
                    StatusLine statusLine = response.getStatusLine();
                    if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                        byte[] bytes = EntityUtils.toByteArray(response.getEntity());
                        output = new String(bytes,"UTF-8");
                    }
                } catch (UnsupportedEncodingException er) {
                    er.printStackTrace();
                    output = "Első hiba";
                } catch (SocketTimeoutException er) {
                    output = "Socket Timeout";
                } catch (ConnectTimeoutException er) {
                    output = "Connection Timeout";
                } catch (Exception bug) {
                    output = "Egyéb hiba";
                    bug.printStackTrace();
                }
                break;

            case "JSON":
                HttpPost json = new HttpPost(uri[0]);
                try {
                    // Requires a "json" entry in the map; a missing one makes StringEntity throw,
                    // and the output becomes "Egyéb hiba". No charset is passed, so the library
                    // default applies, unlike the explicit UTF-8 of the form case.
                    StringEntity entity = new StringEntity(mData.get("json"));
                    json.setEntity(entity);
                    json.setHeader("Content-type", "application/json");
                    HttpResponse response = client.execute(json);
                    StatusLine statusLine = response.getStatusLine();
                    if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                        byte[] bytes = EntityUtils.toByteArray(response.getEntity());
                        output = new String(bytes,"UTF-8");
                    }
                } catch (UnsupportedEncodingException er) {
                    er.printStackTrace();
                    output = "Első hiba";
                } catch (SocketTimeoutException er) {
                    output = "Socket Timeout";
                } catch (ConnectTimeoutException er) {
                    output = "Connection Timeout";
                } catch (Exception bug) {
                    output = "Egyéb hiba";
                    bug.printStackTrace();
                }
                break;
        }
        return output;
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the main thread, so the listener may touch views. The listener is called before
        // the dialog is dismissed.
        if (mListener != null)
            mListener.onResult(result);
        // mprogressbar is checked first, so progress is never dereferenced when no dialog was
        // created.
        if (mprogressbar && progress.isShowing()) {
            progress.dismiss();
        }
    }

    /**
     * Package-private, so only classes in this package can implement it. res is the body on status
     * 200, an empty string otherwise, or one of the fixed error texts.
     */
    interface Listener{
        void onResult(String res);
    }

}
