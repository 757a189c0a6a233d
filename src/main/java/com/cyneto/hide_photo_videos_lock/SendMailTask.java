/*
 * Sends one HTTP GET in the background and shows the outcome as a toast on the UI thread.
 * onPreExecute shows a sending toast, doInBackground fetches the body of the first URL, and
 * onPostExecute passes the body to showResult.
 */
package com.cyneto.hide_photo_videos_lock;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

class SendMailTask extends AsyncTask {
    Activity context;

    @Override
    protected void onPreExecute() {
        Toast.makeText(this.context, "Sending mail..", Toast.LENGTH_LONG).show();
        super.onPreExecute();
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return requestServer((String[]) objects);
    }

    protected String requestServer(String... urls) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(urls[0]).openConnection();
            // Any non-2xx status returns null, just like a thrown exception, so showResult shows
            // the failure toast in both cases.
            if (conn.getResponseCode() / 100 != 2) return null;
            // The \\A delimiter makes next return the whole body as one token; an empty body gives
            // an empty string, which is toasted as-is.
            Scanner in = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
            return in.hasNext() ? in.next().trim() : "";
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        showResult((String) result);
    }

    public SendMailTask(Activity ctx) {
        this.context = ctx;
    }

    protected void showResult(String response) {
        super.onPostExecute(response);
        if (response == null) {
            Toast.makeText(this.context, "Failed. check your internet connection.", Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this.context, response, Toast.LENGTH_LONG).show();
    }
}
