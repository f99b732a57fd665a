/*
 * Downloads one URL over HTTP GET on a background thread, streams the body into a local file, and
 * hands the resulting path to the caller on the UI thread. onPreExecute shows a cancelable
 * progress dialog: a horizontal bar when a positive content length was given, a spinner otherwise.
 * doInBackground runs downloadFile, whose response handler fills in a missing MIME type from
 * Content-Type, rejects non-200 responses and publishes percentages as bytes arrive. onPostExecute
 * dismisses the dialog and, if the Context implements Downloader, passes it the URL, MIME type and
 * path. Subclasses supply the texts, the message display and optionally the target file.
 */
package com.norsatix.exgate.lib.api.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.webkit.CookieManager;

import com.norsatix.log.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/**
 * 文件下载器，支持任何文件下载，下载过程显示进度条，下载完成提交给客户端处理。
 * 要传递目标文件的mime type、文件长度，这两个参数大部分时候可以从上层获得，
 * 如果这两个参数均没有的话，则只能根据http header里的content type处理。
 */
public abstract class AbstractURLDownloader extends AsyncTask<String, Integer, String> implements DialogInterface.OnCancelListener {

    /**
     * Used for the dialog, for the files directory, and as the Downloader that receives the
     * result.
     */
    protected Context context = null;

    private ProgressDialog progressDialog = null;

    private String url = null;
    private String mimeType = null;
    /**
     * -1 marks an unknown length; any value below 1 is treated as unknown by
     * isContentLengthInvalid.
     */
    private long contentLength = -1;
    private String userAgent;

    /**
     * Last published percentage, so a newly built dialog starts from it.
     */
    private int progress = 0;

    public AbstractURLDownloader(Context context, String url, String userAgent) {
        this.context = context;
        this.url = url;
        this.userAgent = userAgent;
    }

    public AbstractURLDownloader(Context context, String url, String mimeType,
                                 long contentLength, String userAgent) {
        this.context = context;
        this.url = url;
        this.mimeType = mimeType;
        this.contentLength = contentLength;
        this.userAgent = userAgent;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // cancel(true) interrupts the worker thread, and the read loop also stops when isCancelled
        // returns true.
        cancel(true);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // progressDialog was created in onPreExecute, which always runs before cancellation can be
        // delivered here.
        progressDialog.dismiss();
    }

    @Override
    protected void onPostExecute(String fileLocalUri) {
        super.onPostExecute(fileLocalUri);

        progressDialog.dismiss();

        // Null means doInBackground already reported the failure through showMessage.
        if (fileLocalUri == null) {
            return;
        }

        if (context instanceof Downloader) {
            ((Downloader) context).onDownloadFinish(url, mimeType, fileLocalUri);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        showProgressDialog();
    }

    private void showProgressDialog() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(getProgressDialogTitle());
        progressDialog.setMessage(getProgressDialogMessage());
        if (isContentLengthInvalid()) {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        } else {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(this);
        progressDialog.setMax(100);
        progressDialog.setProgress(progress);
        progressDialog.show();
    }

    private boolean isContentLengthInvalid() {
        // A length of 0 or -1 gives a spinner, and no percentages are published.
        return contentLength < 1;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // values[0] is the percentage computed in the read loop.
        progress = values[0];
        progressDialog.setProgress(progress);
    }

    @Override
    protected String doInBackground(String... params) {
        Log.d("EXGATE_LIB", "Download URL is: " + url);
        Log.d("EXGATE_LIB", "Download file mime type is: " + mimeType);
        Log.d("EXGATE_LIB", "Download file content length is: " + contentLength);

        String localPath = null;
        try {
            // The execute params are ignored; the URL comes from the constructor.
            localPath = downloadFile(url);
        } catch (Exception e) {
            String errMsg = getFileDownloadErrorMessage();
            Log.e("EXGATE_LIB", errMsg, e);
            // For an unknown host, the full stack trace is logged again as a single string.
            if (e instanceof UnknownHostException) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                Log.e("EXGATE_LIB", sw.toString());
            }
            // Both this call and the one below run on the worker thread, not the UI thread.
            showMessage(errMsg);
            return null;
        }

        Log.d("EXGATE_LIB", "Download file path is: " + localPath);

        if (localPath == null) {
            showMessage(getFileDownloadErrorMessage());
            return null;
        }

        return localPath;
    }

    private String downloadFile(String url) throws Exception {

        HttpRequestBase request = new HttpGet(url);
        // Cookies are taken from the WebView cookie store for this URL, so the request carries the
        // same session.
        request.setHeader("Cookie", CookieManager.getInstance().getCookie(url));
        request.setHeader("User-Agent", userAgent);

        // 用于存储写入的文件路径
        final List<String> filePath = new ArrayList<String>();

        // The handler can only capture final locals, so it reports the written path by adding it
        // to filePath, which is read after execute returns.
        ResponseHandler<Void> responseHandler = new ResponseHandler<Void>() {
            @Override
            public Void handleResponse(HttpResponse response)
                    throws ClientProtocolException, IOException {
                // 没有指定文件类型，则从返回的http的Content-Type中的读取
                if (mimeType == null) {
                    // The header is read before the status check, so even a rejected response's
                    // Content-Type ends up in the field.
                    Header header = response.getFirstHeader("Content-Type");
                    if (header != null) {
                        mimeType = header.getValue();
                    }
                }

                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    // 直接抛异常, try catch处理, 最后调用showMessage()
                    throw new RuntimeException(getMessageWhenInvalidResponse(response));
                }

                // The default target is always the same file in the app's files directory, so each
                // download replaces the previous one.
                File downloadFile = prepareDownloadFile(mimeType);
                // 写入本地
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = new BufferedInputStream(response.getEntity().getContent());
                    out = new BufferedOutputStream(new FileOutputStream(downloadFile));
                    // The buffer holds 1 MiB; read may fill less of it, and only length bytes are
                    // written.
                    final int BUFFER_SIZE = 1 * 1024 * 1024;
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int length = -1; // 读取流的大小
                    long total = 0; // 目前为止已经读取的大小

                    while (true) {
                        // 读取缓冲区，如果length为-1的话，表示流已读完
                        length = in.read(buffer);
                        // On cancellation the partial file is still flushed and its path recorded,
                        // but AsyncTask then calls onCancelled instead of onPostExecute.
                        if (-1 == length || isCancelled()) {
                            break;
                        }
                        out.write(buffer, 0, length);
                        total += length;

                        String logInfo = total + "bytes.";
                        if (!isContentLengthInvalid()) {
                            // For example, contentLength 2,000,000 and total 1,048,576 give rate
                            // 0.524, which the cast truncates to 52.
                            double rate = (total + 0.0) / contentLength;
                            int percentage = (int) (rate * 100);
                            logInfo += "(" + percentage + "%)";
                            publishProgress(percentage);
                        }
                        Log.d("EXGATE_LIB", "Downloaded " + logInfo);
                    }
                    out.flush();
                    // Reached only when the loop ends without an exception.
                    filePath.add(downloadFile.getPath());
                } finally {
                    if (null != in) {
                        in.close();
                    }
                    if (null != out) {
                        out.close();
                    }
                }

                return null;
            }
        };

        // A fresh client is built for each download, and the finally block shuts down its
        // connections whether or not the handler threw.
        DefaultHttpClient httpClient = createHttpClient();
        try {
            httpClient.execute(request, responseHandler);
        } finally {
            // 关闭连接
            httpClient.getConnectionManager().shutdown();
        }

        // An empty list means no path was recorded; doInBackground turns the resulting null into
        // the error message.
        if (filePath.size() == 0) {
            return null;
        } else {
            return filePath.get(0);
        }
    }
    
    private DefaultHttpClient createHttpClient() {

        HttpParams params = new BasicHttpParams();
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Plain HTTP goes to port 80 and HTTPS to port 443 with the default SSL socket factory,
        // pooled by a thread-safe connection manager.
        Scheme http = new Scheme("http",
                PlainSocketFactory.getSocketFactory(), 80);
        SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
        Scheme https = new Scheme("https", sslFactory, 443);
        schemeRegistry.register(http);
        schemeRegistry.register(https);
        ClientConnectionManager conMgr = new ThreadSafeClientConnManager(
                params, schemeRegistry);
        return new DefaultHttpClient(conMgr, params);
    }

    protected File prepareDownloadFile(String mimeType) {
        // The default implementation ignores mimeType.
        return new File(context.getFilesDir(), "downloadedFile");
    }

    /**
     * Builds the text of the exception thrown for any status other than 200; it is called on the
     * worker thread.
     */
    protected abstract String getMessageWhenInvalidResponse(HttpResponse response);

    protected abstract String getProgressDialogTitle();

    protected abstract String getProgressDialogMessage();

    protected abstract String getFileDownloadErrorMessage();

    /**
     * Called from doInBackground on the worker thread.
     */
    protected abstract void showMessage(final String msg);
}
