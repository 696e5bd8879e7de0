/*
 * Builds the window while starting the signing service in its constructor, so the label's text is
 * fixed once by how that start went; a start that throws is noted in the shared error record that
 * GetLastErrors hands to clients.
 */
package ua.ELNEBEX;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

// The main window: starts the HTTPS service and shows its state; closing it ends the program as
// the tray's "Закрити" does.
public class mainFrame extends JFrame {

    public mainFrame() {
        super("BITeWebCrypt");
        setIconImage(new ImageIcon(mainFrame.class.getResource("favicon.png")).getImage());
        String state;
        try {
            BitHttpServer.ServerStart();
            // ServerStart returning without an exception is not taken as success: IsStarted is
            // asked, and a false answer is shown as port 14555 being taken, with no error
            // recorded.
            state = BitHttpServer.IsStarted() ? "Сервіс підпису працює: https://127.0.0.1:14555"
                    : "Сервіс підпису не запущено: порт 14555 зайнятий";
        } catch (Exception ex) {
            state = "Сервіс підпису не запущено: " + ex.getMessage();
            BIT_PKCS11CL3.SetError(ex.toString(), "ServerStart");
        }
        JLabel label = new JLabel(state, SwingConstants.CENTER);
        getContentPane().add(label, BorderLayout.CENTER);
        // Without DO_NOTHING_ON_CLOSE Swing would hide the window itself; this way only the
        // listener below acts on closing.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                BITeWebCrypt.exitMain();
            }
        });
        setSize(460, 120);
        setLocationRelativeTo(null);
    }
}
