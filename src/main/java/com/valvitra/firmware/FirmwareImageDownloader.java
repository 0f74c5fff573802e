/*
 * Fetches firmware in two chained background stages: a release-info JSON document from a given
 * URL, then the binary image at the URL that document names. download() starts a
 * ReleaseInfoDownloadTask with the URL and completion handler. When it finishes, it starts an
 * ImageDownloadTask with the parsed ReleaseInfo and the same handler, and that task finally passes
 * the FirmwareImage to the handler. Both tasks extend TimeoutTask, which starts a separate timer
 * thread for each run; if the timer fires first, the handler gets null and the task is cancelled.
 * Each task stores the handler from its params in a field, so params must arrive as the URL or
 * ReleaseInfo first and the handler second.
 */
package com.valvitra.firmware;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.valvitra.common.DLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Class used to institute controlled, timeout-able downloads for firmware
 */
class FirmwareImageDownloader
{

    /**
     * Singleton instance used to start downloads
     */
    private static FirmwareImageDownloader instance;

    static
    {
        // Created eagerly when the class loads; it keeps no per-download state, because every call
        // builds fresh task objects.
        instance = new FirmwareImageDownloader();
    }

    /**
     * Begins the download process
     */
    public static void download(URL url, FirmwareImageDownloaderOperationCompleteHandler handler)
    {

        // Returns at once; the handler is called later on the main thread, or from the timer
        // thread on timeout, with null on any failure.
        instance.startDownload(url, handler);

    }

    private void startDownload(URL url, FirmwareImageDownloaderOperationCompleteHandler handler)
    {

        ReleaseInfoDownloadTask releaseInfoDownloadTask = new ReleaseInfoDownloadTask();

        // From Honeycomb on, plain execute() runs AsyncTasks one at a time, so the thread pool
        // lets this fetch run alongside other tasks; older versions already run them in parallel.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            releaseInfoDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, handler);
        } else
        {
            releaseInfoDownloadTask.execute(url, handler);
        }

    }

    /**
     * Timeout task to control async downloads and avoid indefinite download times.
     * @param <Params>
     * @param <Progress>
     * @param <Result>
     */
    private abstract class TimeoutTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
    {

        /**
         * Counted separately for each task from the start of its doInBackground, so the two stages
         * together can take about 6 s before both time out.
         */
        private static final int timeoutMillis = 3000; // Time out at 3 seconds

        @Override
        protected Result doInBackground(Params... params)
        {
            // The timer is armed before the work starts, so slow connects count against the limit
            // as well as slow reads.
            scheduleTimeout();

            return runInBackground(params);
        }

        /**
         * Schedule the timeout to be run in a thread.
         */
        private void scheduleTimeout()
        {

            Thread timeout = new Thread()
            {
                @Override
                public void run()
                {
                    // A Handler needs a Looper on its own thread; this gives the new thread one so
                    // postDelayed can run the check after timeoutMillis.
                    Looper.prepare();
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            // The status becomes FINISHED only after onPostExecute or onCancelled
                            // has run, so a task that is still downloading or still waiting to
                            // deliver counts as timed out.
                            if(getStatus() != Status.FINISHED)
                            {

                                onTimeout();
                                // cancel(true) interrupts the background thread, and AsyncTask
                                // then calls onCancelled instead of onPostExecute, so the normal
                                // delivery path does not run after the null from onTimeout.
                                cancel(true); // Cancel the read

                            }

                            handler.removeCallbacks(this);
                            // Quitting ends Looper.loop() below, so the timer thread exits after
                            // one check instead of living on.
                            Looper.myLooper().quit();
                        }
                    }, timeoutMillis);
                    Looper.loop();
                }
            };

            timeout.start();

        }

        /**
         * Only defers to AsyncTask; on timeout the handler has already been told through
         * onTimeout.
         */
        @Override
        protected void onCancelled()
        {
            super.onCancelled();
        }

        /**
         * Code that should be run in the background and will be timed out upon execution
         * @return Download result
         */
        abstract protected Result runInBackground(Params... params);

        /**
         * What to do upon timeout
         */
        abstract protected void onTimeout();

    }

    /**
     * Download task for downloading release info json file.
     */
    private class ReleaseInfoDownloadTask extends TimeoutTask<Object, Void, ReleaseInfo>
    {

        /**
         * Set in the background from params[1] and read on the main thread in deliverReleaseInfo
         * and from the timer thread in onTimeout.
         */
        private FirmwareImageDownloaderOperationCompleteHandler handler;

        @Override
        protected ReleaseInfo runInBackground(Object... params)
        {
            return downloadReleaseInfo(params);
        }

        @Override
        protected void onTimeout()
        {
            handler.handleRemoteImageReceived(null);
        }

        @Override
        protected void onPostExecute(ReleaseInfo releaseInfo)
        {
            deliverReleaseInfo(releaseInfo);
        }

        /**
         * A null result is still passed on; ImageDownloadTask then returns null at once, so the
         * handler sees the failure through the same path.
         */
        protected void deliverReleaseInfo(ReleaseInfo result)
        {

            super.onPostExecute(result);

            ImageDownloadTask imageDownloadTask = new ImageDownloadTask();
            // Called from onPostExecute on the main thread, so the second stage starts only after
            // the first has finished; its params keep the ReleaseInfo-then-handler order that
            // downloadImage reads.
            imageDownloadTask.execute(result, handler);
        }

        protected ReleaseInfo downloadReleaseInfo(Object...params)
        {

            ReleaseInfo info = null;

            URL url = (URL) params[0];
            handler = (FirmwareImageDownloaderOperationCompleteHandler) params[1];

            // Get the input stream provided by the connection to the url
            InputStream in = null;

            HttpURLConnection conn = null;
            try
            {
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();

                // Codes of 400 and above are only logged and info stays null; lower codes,
                // including redirects that were not followed, go on to read the body.
                final int response = conn.getResponseCode();
                if(response >= 400)
                {
                    DLog.e("Error getting response from url: " + url + " status code: " + response);
                } else
                {
                    in = conn.getInputStream();

                    BufferedReader reader = new BufferedReader( new InputStreamReader(in));
                    String line;
                    String json = "";

                    while((line = reader.readLine()) != null)
                    {
                        // readLine drops line terminators, so the lines are joined directly: a
                        // body of "{", "\"a\":1", "}" on three lines becomes {"a":1}.
                        json += line;
                    }

                    // Parse errors surface as ReleaseInfoParseException, caught below, leaving
                    // info null.
                    info = new ReleaseInfo(json);
                }

            } catch(MalformedURLException e)
            {
                DLog.e("Url is formatted improperly: " + url);
            } catch(ProtocolException e)
            {
                DLog.e("ProtocolException occurred: " + e.getMessage());
            } catch(IOException e)
            {
                DLog.e("IOException occurred: " + e.getMessage());
            } catch(ReleaseInfo.ReleaseInfoParseException e)
            {
                DLog.e("Could not create the ReleaseInfo: " + e.getMessage());
            } finally
            {
                // Runs whether or not reading succeeded; the stream is closed before the
                // connection is released.
                if(in != null)
                {
                    try
                    {
                        in.close();
                    } catch(IOException e)
                    {
                        DLog.e("IOException while closing stream: " + e.getMessage());
                    }
                }

                if(conn != null)
                {
                    conn.disconnect();
                }
            }

            // Null after any caught failure or error status; the value is still delivered through
            // onPostExecute.
            return info;
        }

    }

    /**
     * Download task for downloading firmware image
     */
    private class ImageDownloadTask extends TimeoutTask<Object, Void, FirmwareImage>
    {

        private FirmwareImageDownloaderOperationCompleteHandler handler;

        @Override
        protected FirmwareImage runInBackground(Object... params)
        {
            return downloadImage(params);
        }

        @Override
        protected void onTimeout()
        {
            handler.handleRemoteImageReceived(null);
        }

        @Override
        protected void onPostExecute(FirmwareImage firmwareImage)
        {
            deliverImage(firmwareImage);
        }

        protected void deliverImage(FirmwareImage result)
        {

            super.onPostExecute(result);


            handler.handleRemoteImageReceived(result);
        }

        protected FirmwareImage downloadImage(Object... params)
        {

            final ReleaseInfo releaseInfo = (ReleaseInfo) params[0];
            handler = (FirmwareImageDownloaderOperationCompleteHandler) params[1];

            // Null here means the first stage failed or returned nothing, so no request is made.
            if(releaseInfo == null)
            {
                DLog.w("No release info provided. Cannot download image");
                return null;
            }

            String urlString = releaseInfo.getImageUrl();

            URL url = null;
            InputStream in = null;

            HttpURLConnection conn = null;

            try
            {
                url = new URL(urlString);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                // Unlike the release-info fetch, there is no status check;
                // HttpURLConnection.getInputStream throws IOException for error responses, which
                // the catch below turns into a null result.
                conn.connect();

                in = conn.getInputStream();

                BufferedInputStream binaryInputStream = new BufferedInputStream(in);
                List<Byte> byteData = new ArrayList<Byte>();

                int r;
                while((r = binaryInputStream.read()) != -1)
                {
                    // read() returns 0 to 255 or -1 at end, and the cast keeps the low 8 bits, so
                    // 200 is stored as the byte -56.
                    byteData.add((byte) r);
                }

                // Copies the boxed list into a primitive array of exactly the bytes read; an empty
                // body gives a zero-length image.
                byte[] firmwareData = new byte[byteData.size()];
                for(int i = 0; i < byteData.size(); i++)
                {
                    firmwareData[i] = byteData.get(i).byteValue();
                }

                return new FirmwareImage(firmwareData, releaseInfo);

            } catch(MalformedURLException e)
            {
                DLog.e("Url is formatted improperly: " + urlString);
            } catch(ProtocolException e)
            {
                DLog.e("ProtocolException occurred: " + e.getMessage());
            } catch(IOException e)
            {
                DLog.e("IOException occurred: " + e.getMessage());
            } finally
            {
                if(in != null)
                {
                    try
                    {
                        in.close();
                    } catch(IOException e)
                    {
                        DLog.e("IOException while closing stream: " + e.getMessage());
                    }
                }

                if(conn != null)
                {
                    conn.disconnect();
                }
            }

                // Reached only after a caught exception, since the success path returns inside the
                // try.
                return null;
        }
    }


    /**
     * An interface that includes the method for delivering the result of the operations.
     */
    public static interface FirmwareImageDownloaderOperationCompleteHandler
    {

        /**
         A method that is to be called upon completion of the operation.

         @param image
         An object containing the image data. Can be null if the operation fails.
         */
        public void handleRemoteImageReceived(FirmwareImage image);

    }

}
