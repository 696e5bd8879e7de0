/*
 * Keeps the desktop app to a single instance: main probes an HTTPS endpoint on local port 14555
 * and exits if another copy answers with 200. Otherwise it shows mainFrame and, where a system
 * tray exists, adds a tray icon whose menu and click restore or quit the app. The static form
 * field is shared by main, setVisibleMain and exitMain, so both helpers work only after main has
 * assigned it.
 */
package ua.ELNEBEX;

import java.awt.AWTException;
import java.awt.Frame;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.swing.ImageIcon;

public class BITeWebCrypt {

    static mainFrame form = null;

    public static void setVisibleMain() {
        form.setVisible(true);
        // setVisible alone would leave a minimised frame iconified, so the state is reset to
        // NORMAL after the tray listener hid it.
        form.setState(Frame.NORMAL);
    }

    public static void exitMain() {
        // ServerStop checks its own started flag, so this works whether or not the server was ever
        // started.
        BitHttpServer.ServerStop();
        form.dispose();
        System.exit(0);
    }

    // Asks an already running instance on the local port to come to the front
    private static boolean CheckIsRunning() {
        // These HTTPS defaults are process-wide, so the current ones are saved here and restored
        // in finally; otherwise every later HttpsURLConnection would keep the replacements
        // installed below.
        SSLSocketFactory sfDefault = HttpsURLConnection.getDefaultSSLSocketFactory();
        HostnameVerifier hvDefault = HttpsURLConnection.getDefaultHostnameVerifier();
        HttpsURLConnection connection = null;
        try {
            TrustManager[] trustAllCerts = new TrustManager[]{
                new X509TrustManager() {
                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                        return null;
                    }

                    public void checkClientTrusted(X509Certificate[] certs, String authType) {
                    }

                    public void checkServerTrusted(X509Certificate[] certs, String authType) {
                    }
                }
            };
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, trustAllCerts, new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            // Create all-trusting host name verifier
            HostnameVerifier allHostsValid = new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            };
            // Install the all-trusting host verifier
            HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid);
            // Matches the loopback address, port and /Focus context that BitHttpServer registers.
            URL url = new URL("https://localhost:14555/Focus");
            connection = (HttpsURLConnection) url.openConnection();
            connection.setDoInput(true);
            // If nothing listens on the port, this throws, the catch returns false and main starts
            // normally; a non-200 code falls through to the final return false.
            int responsecode = connection.getResponseCode();
            if (responsecode == 200) {
                InputStream is = connection.getInputStream();
                is.close();
                return true;
            }

        } catch (Exception ex) {
            return false;
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(sfDefault);
            HttpsURLConnection.setDefaultHostnameVerifier(hvDefault);
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception ex) {
                }
            }
        }
        return false;
    }

    public static void main(String[] args) throws AWTException {
        // True means another instance replied, so this process quits before creating any window.
        if (CheckIsRunning()) {
            System.exit(0);
            return;
        }

        form = new mainFrame();
        form.setVisible(true);
        if (SystemTray.isSupported()) {
            URL iconUrl = BITeWebCrypt.class.getResource("favicon.png");
            ImageIcon img = new ImageIcon(iconUrl);
            TrayIcon ti = new TrayIcon(img.getImage(), "BITeWebCrypt");
            ti.setImageAutoSize(true);
            PopupMenu popup = new PopupMenu();
            java.awt.MenuItem showItem = new java.awt.MenuItem("Показати");
            showItem.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    setVisibleMain();
                }
            });
            popup.add(showItem);
            java.awt.MenuItem exitItem = new java.awt.MenuItem("Закрити");
            exitItem.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    exitMain();
                 }
            });
            popup.add(exitItem);
            
            ti.setPopupMenu(popup);
            final SystemTray tray = SystemTray.getSystemTray();
            // With a tray, minimising also hides the frame; it comes back only through the Show
            // menu item or the icon, both of which call setVisibleMain.
            form.addWindowStateListener(new WindowStateListener() {
                public void windowStateChanged(WindowEvent arg) {
                    if (arg.getNewState() == Frame.ICONIFIED) {
                        form.setExtendedState(Frame.ICONIFIED);
                        form.setVisible(false);
                    }
                }
            });
            form.addWindowListener(new WindowAdapter() {

                @Override
                public void windowClosing(WindowEvent e) {
                    tray.remove(ti);
                }
            });
            ti.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    setVisibleMain();
                }
            });
            // tray.add can throw AWTException, which main declares rather than catches, so a
            // failure here leaves main after the frame is already shown.
            tray.add(ti);
        }

    }

}
