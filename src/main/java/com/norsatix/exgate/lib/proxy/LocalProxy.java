/*
 * Construction builds a Jetty server with one connector on an ephemeral loopback port. startNew
 * and stop run the blocking server start and stop on fresh threads and report the outcome through
 * broadcasts. Each broadcast carries the instance's hash code and bound port and needs the static
 * context from setContext. The error page and the connector-type flag are static, so every
 * instance shares them.
 */
package com.norsatix.exgate.lib.proxy;

import android.content.Context;
import android.content.Intent;

import com.norsatix.log.Log;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.bio.SocketConnector;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * WebView が経由するローカル HTTP プロキシ。127.0.0.1 の空きポートで Jetty を起動し、
 * すべてのリクエストを MITMProxyServlet に渡す。起動・停止の結果はブロードキャストで通知する。
 */
public class LocalProxy {

    public interface ErrorPage {
        String getContent();
    }

    private static final String ACTION_START = "jp.co.solsalix.exgate.proxy.start";
    private static final String ACTION_STOP = "jp.co.solsalix.exgate.proxy.stop";
    private static final String FAILURE_SUFFIX = ".failure";

    /** true の間は SelectChannelConnector の代わりに SocketConnector で待ち受ける */
    public static boolean isSSLConnectorTypeSwitched = false;

    private static Context context;
    private static ErrorPage errorPage;

    private Server server;
    private Connector connector;

    private LocalProxy(Config config) {
        // Routes Jetty's logging through ProxyLogger; the setting is static, so each construction
        // sets it again.
        org.eclipse.jetty.util.log.Log.setLog(new ProxyLogger());
        // The flag is read only here, so switching it affects proxies created afterwards and not
        // running ones.
        connector = isSSLConnectorTypeSwitched ? new SocketConnector() : new SelectChannelConnector();
        connector.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port, and the real port is known through getLocalPort
        // only once the server has started.
        connector.setPort(0);
        server = new Server();
        server.addConnector(connector);
        ServletContextHandler handler = new ServletContextHandler();
        handler.setContextPath("/");
        // Every path under the root context goes to a single MITMProxyServlet built from the
        // config.
        handler.addServlet(new ServletHolder(new MITMProxyServlet(config)), "/*");
        server.setHandler(handler);
    }

    public static void setContext(Context context) {
        LocalProxy.context = context;
    }

    public static void setErrorPage(ErrorPage errorPage) {
        LocalProxy.errorPage = errorPage;
    }

    public static String getErrorPageContent() {
        // Returns empty text when no error page has been set.
        return errorPage == null ? "" : errorPage.getContent();
    }

    public static void switchSSLConnectorType() {
        isSSLConnectorTypeSwitched = true;
    }

    public static void resetSSLConnectorType() {
        isSSLConnectorTypeSwitched = false;
    }

    /**
     * 新しいローカルプロキシを別スレッドで起動する。
     */
    public static LocalProxy startNew(Config config) {
        final LocalProxy localProxy = new LocalProxy(config);
        // server.start blocks while it binds, so it runs off the calling thread. The caller gets
        // the instance before the proxy listens and learns the outcome from the broadcast.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    localProxy.server.start();
                    Log.i("EXGATE_LIB_PROXY", "LocalProxy started on port " + localProxy.connector.getLocalPort());
                    localProxy.sendBroadcast(ACTION_START);
                } catch (Exception e) {
                    Log.e("EXGATE_LIB_PROXY", "LocalProxy start failure", e);
                    // A failure is reported under the same action with the failure suffix, so
                    // listeners can tell the outcome from the action name alone.
                    localProxy.sendBroadcast(ACTION_START + FAILURE_SUFFIX);
                }
            }
        }).start();
        return localProxy;
    }

    public void stop() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    server.stop();
                    sendBroadcast(ACTION_STOP);
                } catch (Exception e) {
                    Log.e("EXGATE_LIB_PROXY", "LocalProxy stop failure", e);
                    sendBroadcast(ACTION_STOP + FAILURE_SUFFIX);
                }
            }
        }).start();
    }

    private void sendBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory("default");
        // Setting the package limits delivery to this app, and hashCode lets a receiver tell which
        // instance sent the broadcast.
        intent.setPackage(context.getPackageName());
        intent.putExtra("hashCode", hashCode());
        intent.putExtra("localProxyPort", connector.getLocalPort());
        context.sendBroadcast(intent);
    }
}
