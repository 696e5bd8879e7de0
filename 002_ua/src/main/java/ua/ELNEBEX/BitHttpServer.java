package ua.ELNEBEX;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

public class BitHttpServer {

    static HttpsServer server = null;
    /**
     * Set only after server.start() returns and cleared by ServerStop.
     */
    static boolean isStarted = false;
    static ExecutorService threadPool = null;

    public static void ServerStart() throws NoSuchAlgorithmException, KeyStoreException, CertificateException, UnrecoverableKeyException, KeyManagementException, NoSuchProviderException {
        if (!isStarted) {
            try {
                server = HttpsServer.create();
                // Binding to loopback means only local processes can connect; backlog 0 leaves the
                // queue length to the system default.
                server.bind(new InetSocketAddress("127.0.0.1", 14555), 0);
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // initialise the keystore
                char[] password = "12345678".toCharArray();
                KeyStore ks = KeyStore.getInstance("pkcs12", "SunJSSE");
                InputStream is = BitHttpServer.class.getResourceAsStream("/localhost.pfx");
                // Loaded from the classpath root; the same password unlocks the store here and its
                // private key in kmf.init.
                ks.load(is, password);
                // setup the key manager factory
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
                kmf.init(ks, password);
                TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
                tmf.init(ks);
                sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
                server.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
                    // Called for each connection being set up; an exception is only printed,
                    // leaving whatever parameters were already set.
                    public void configure(HttpsParameters params) {
                        try {
                            // take cipher suites and protocols from the default SSL context
                            SSLContext c = SSLContext.getDefault();
                            SSLEngine engine = c.createSSLEngine();
                            params.setNeedClientAuth(false);
                            params.setCipherSuites(engine.getEnabledCipherSuites());
                            params.setProtocols(engine.getEnabledProtocols());

                            // get the default parameters
                            SSLParameters defaultSSLParameters = c.getDefaultSSLParameters();
                            params.setSSLParameters(defaultSSLParameters);

                        } catch (Exception ex) {
                            System.out.println("Failed to create HTTPS port\r\n" + ex.getMessage());
                        }
                    }
                });
                server.createContext("/GetSignMessage", new BitHttpHandlers.GetSignMessageHandler());
                server.createContext("/GetCertificateList", new BitHttpHandlers.GetCertificateListHandler());
                server.createContext("/CheckPin", new BitHttpHandlers.CheckPinHandler());
                server.createContext("/GetLastErrors", new BitHttpHandlers.GetLastErrorsHandler());
                server.createContext("/GetVersion", new BitHttpHandlers.GetVersionHandler());
                // /Focus is the path BITeWebCrypt.CheckIsRunning probes to detect a running
                // instance.
                server.createContext("/Focus", new BitHttpHandlers.FocusHandler());
                // A cached pool adds threads as requests arrive and reuses idle ones, so one slow
                // handler does not hold up others.
                threadPool = Executors.newCachedThreadPool();
                server.setExecutor(threadPool);
                server.start();
                isStarted = true;
            } catch (IOException ex) {
                // Bind or key store read failures are only logged and isStarted stays false, so a
                // later call tries again; other checked exceptions reach the caller.
                Logger.getLogger(BitHttpServer.class.getName()).log(Level.SEVERE, null, ex);
            }

        }

    }

    public static void ServerStop() {
        if (isStarted) {
            // A delay of 0 closes without waiting for open exchanges, and shutdownNow interrupts
            // handler threads still running.
            server.stop(0);
            threadPool.shutdownNow();
            isStarted = false;
        }

    }

    public static boolean IsStarted() {
        return isStarted;
    }
}
