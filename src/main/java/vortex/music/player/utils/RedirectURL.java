package vortex.music.player.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class RedirectURL {
    private String resultUrl=null;
    private Future longRunningTaskFuture;

    public void exec(final Context context, final String strUrl) {
        final ExecutorService threadPoolExecutor = Executors.newSingleThreadExecutor();
        final Runnable longRunningTask = new Runnable() {
            @Override
            public void run() {
                // Starts as the input, so with no redirect or an early failure the result is the
                // original URL.
                resultUrl = strUrl;
                try {
                    URL url = new URL(strUrl);
                    HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                    httpURLConnection.setInstanceFollowRedirects(false);
                    httpURLConnection.connect();

                    while (httpURLConnection != null && httpURLConnection.getHeaderField("Location") != null) {
                        final String rightUrl = httpURLConnection.getHeaderField("Location");
                        resultUrl=rightUrl;
                        if(!rightUrl.contains("market://")){
                            URL redirectUrl = new URL(rightUrl);
                            httpURLConnection = (HttpURLConnection) redirectUrl.openConnection();
                            httpURLConnection.setInstanceFollowRedirects(false);
                            httpURLConnection.connect();
                        }
                        else{httpURLConnection=null;}

                    }
                } catch (Exception ex) {
                    Log.getStackTraceString(ex);
                }
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the UI thread after the lookup ends, which requires context to
                        // be an Activity; by then the task has already finished its work.
                        longRunningTaskFuture.cancel(true);
                    }
                });
            }
        };
        longRunningTaskFuture = threadPoolExecutor.submit(longRunningTask);
        // Shutdown lets the submitted task finish and then releases the worker thread.
        threadPoolExecutor.shutdown();
    }

    public String getResultUrl(){
        return resultUrl;
    }

    public void setResultUrl(String url){
        resultUrl=url;
    }

    public void destroyThread(){
        // exec must have been called first, because the future is null until then.
        longRunningTaskFuture.cancel(true);
    }
}
