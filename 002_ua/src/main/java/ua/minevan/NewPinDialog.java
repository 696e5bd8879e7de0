/*
 * Shows a modal dialog that asks for a new PIN twice and keeps it only when both entries match and
 * neither is longer than 8 characters. The caller builds the dialog, calls SetInCentre with a
 * card, and is blocked inside setVisible until Ok or Cancel disposes the window. Then it reads
 * resDlg and NewPin. While the dialog is showing, a Swing timer polls the card every 2 seconds.
 * Every visible text is picked from the locale's language: Russian for "ru", Ukrainian for "uk",
 * and English for any other language.
 */
package ua.minevan;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.Timer;

//----------------------------------------------------------------------------------------
class NewPinDialog
    extends JDialog
{
  JButton jButtonOk;
  JButton jButtonCancel;
  /**
   * editChallenge takes the first entry and editAnswer the repeat, and the Ok handler compares the
   * two. The Label* fields are read-only, borderless text fields used as captions.
   */
  JPasswordField editChallenge = new JPasswordField();
  JTextField LabelChallenge = new JTextField();
  JPasswordField editAnswer = new JPasswordField();
  JTextField LabelAnswer = new JTextField();
  JTextField LabelErr = new JTextField();

  /**
   * Replaced in the constructor, before initComponents runs, because every caption is chosen there
   * from loc.getLanguage().
   */
  Locale loc = Locale.ENGLISH;
  Timer timer = null;
  CardToken card = null;
  
  /**
   * Result code: 0 while the dialog is open, 1 after a valid Ok, 2 after Cancel or closing the
   * window. Callers read it after SetInCentre returns.
   */
  int resDlg = 0;
  /**
   * Set only on result 1, so it stays "" after Cancel or close.
   */
  String NewPin = "";

  //----------------------------------------------------------------------------------------
  //Construct the dialog
  NewPinDialog(String title)
  {
    loc = AvtorJcaProv.getLocale();
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    // If building the components fails, the stack trace is printed and the dialog is still sized
    // and returned, possibly without all its controls.
    try {
      initComponents();
    }
    catch (Exception e) {
        e.printStackTrace();
    }
    setSize(285,175);
    addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        // Closing from the title bar counts as Cancel. processWindowEvent then disposes the
        // window.
        resDlg = 2;
      }
    });
  }
  //----------------------------------------------------------------------------------------
  //Component initialization
  private void initComponents() throws Exception
  {
    JPanel contentPane = (JPanel) this.getContentPane();
    // A null layout means every component is placed by its setBounds rectangle. The rectangles are
    // sized to fit the fixed 285x175 window.
    contentPane.setLayout(null);

    if(loc.getLanguage().equals("ru")) {
      jButtonOk = new JButton("Да");
      jButtonCancel = new JButton("Отмена");
    }
    else if (loc.getLanguage().equals("uk")) {
      jButtonOk = new JButton("Так");
      jButtonCancel = new JButton("Відміна");
    }
    else {
      jButtonOk = new JButton("Ok");
      jButtonCancel = new JButton("Cancel");
    }
    {
      if(loc.getLanguage().equals("ru")) {
      	this.setTitle("Новый ПИН-код");
      }
      else if (loc.getLanguage().equals("uk")) {
      	this.setTitle("Новий ПІН-код");
      }
      else {
        this.setTitle("New PIN");
      }
    }
    this.setContentPane(contentPane);
    jButtonOk.setBounds(new Rectangle(40, 110, 85, 25));
    jButtonCancel.setBounds(new Rectangle(145, 110, 85, 25));
    jButtonOk.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        jButtonOk_actionPerformed(e);
      }
    });
    jButtonCancel.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        jButtonCancel_actionPerformed(e);
      }
    });

    editChallenge.setBounds(new Rectangle(100, 15, 150, 20));
    editChallenge.setEditable(true);
    // When the dialog is shown, initial focus comes from the traversal policy set below, whose
    // default is the first listed control, editChallenge.
    editChallenge.requestFocusInWindow();
    editChallenge.setFocusable(true);
    editChallenge.grabFocus();
    contentPane.add(editChallenge, null);
    LabelChallenge.setBounds(new Rectangle(20, 15, 70, 20));
    LabelChallenge.setFont(jButtonOk.getFont());
    LabelChallenge.setBorder(null);
    if(loc.getLanguage().equals("ru"))
      LabelChallenge.setText("Новый ПИН:");
    else if(loc.getLanguage().equals("uk"))
      LabelChallenge.setText("Новий ПІН:");
    else
      LabelChallenge.setText("New PIN: ");
    LabelChallenge.setEditable(false);
    LabelChallenge.setFocusable(false);
    contentPane.add(LabelChallenge, null);
    editAnswer.setBounds(new Rectangle(100, 50, 150, 20));
    editAnswer.setEditable(true);
    editAnswer.requestFocusInWindow();
    editAnswer.setFocusable(true);
    editAnswer.grabFocus();
    contentPane.add(editAnswer, null);
    LabelAnswer.setBounds(new Rectangle(20, 50, 70, 20));
    LabelAnswer.setFont(jButtonOk.getFont());
    LabelAnswer.setBorder(null);
    if(loc.getLanguage().equals("ru"))
      LabelAnswer.setText("Новый ПИН:");
    else if(loc.getLanguage().equals("uk"))
      LabelAnswer.setText("Новий ПІН:");
    else
      LabelAnswer.setText("New PIN: ");
    LabelAnswer.setEditable(false);
    LabelAnswer.setFocusable(false);
    contentPane.add(LabelAnswer, null);
    LabelErr.setBounds(new Rectangle(20, 75, 250, 30));
    LabelErr.setForeground(Color.RED);
    LabelErr.setBorder(null);
    LabelErr.setEditable(false);
    LabelErr.setFocusable(false);
    contentPane.add(LabelErr, null);
    contentPane.add(jButtonOk, null);
    contentPane.add(jButtonCancel, null);

    // Enter is registered for the whole window. On the first field it only moves focus to the
    // repeat field, so a single Enter cannot submit a half-filled form. On the repeat field it
    // presses Ok.
    KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
    contentPane.registerKeyboardAction(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        if(jButtonOk.hasFocus()) { jButtonOk.doClick(); }
        else if(jButtonCancel.hasFocus()) { jButtonCancel.doClick(); }
        else if(editChallenge.hasFocus()) { editAnswer.grabFocus(); }
        else if(editAnswer.hasFocus()) { jButtonOk.doClick(); }
      }
    }
    , keyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

    // The order of this list is the Tab and Shift+Tab order, and it wraps at both ends.
    Vector<Component> controls = new Vector<>();
    controls.add(editChallenge);
    controls.add(editAnswer);
    controls.add(jButtonOk);
    controls.add(jButtonCancel);

    setFocusTraversalPolicy(new PinDialog.ListFocusTraversalPolicy(controls));

    // polls the card while the dialog is shown; the result is not used
    ActionListener taskPerformer = new ActionListener()
    {
      public void actionPerformed(ActionEvent arg0)
      {
        if(card!=null) {
          if(!card.isAlive()) {
          }
        }
      }
    };
    // The timer is created stopped. SetInCentre starts it just before showing the dialog and stops
    // it after.
    timer = new Timer(2000, taskPerformer);
    setAlwaysOnTop(true);
    // Because the dialog is modal, setVisible(true) in SetInCentre does not return until dispose
    // is called.
    setModal(true);
    setResizable(false);
  }

  //----------------------------------------------------------------------------------------
  //Overridden so the dialog is disposed when the window is closing
  protected void processWindowEvent(WindowEvent e)
  {
    super.processWindowEvent(e);
    // super dispatches the event to the listeners first, so resDlg is already 2 when dispose runs.
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      dispose();
    }
  }

  //----------------------------------------------------------------------------------------
  //Ok
  void jButtonOk_actionPerformed(ActionEvent e)
  {
    char [] ans = editAnswer.getPassword();
    char [] cha = editChallenge.getPassword();
    // The length check comes before the match check. For example, two identical 9-character
    // entries report the length error, not a mismatch.
    if((ans.length > 8) | (cha.length > 8)) {
      if(loc.getLanguage().equals("ru")) {
        LabelErr.setText("Длина ПИН-кода не должна превышать 8 символов");
      }
      else if(loc.getLanguage().equals("uk")) {
        LabelErr.setText("Довжина ПІН-коду не повинна перевищувати 8 символів");
      }
      else {
        LabelErr.setText("Length of PIN can not exceed 8 characters");
      }
      editAnswer.grabFocus();
    }
    else if(!Arrays.equals(ans, cha)){
      if(loc.getLanguage().equals("ru")) {
        LabelErr.setText("Введенные коды не совпадают");
      }
      else if(loc.getLanguage().equals("uk")) {
        LabelErr.setText("Введені коди не співпадають");
      }
      else {
        LabelErr.setText("New PIN/PUK and reentry are different");
      }
      editAnswer.grabFocus();
    }
    else  {
      resDlg = 1;
      NewPin = new String(ans);
      dispose();
    }
  }
  //----------------------------------------------------------------------------------------
  //Cancel
  void jButtonCancel_actionPerformed(ActionEvent e)
  {
    resDlg = 2;
    dispose();
  }

  //----------------------------------------------------------------------------------------
  // center pin window
  void SetInCentre(CardToken card)
  {
    // The size is clamped to the screen so a dialog larger than the screen is placed at 0 rather
    // than at a negative position. Example: on a 1920x1080 screen the 285x175 dialog goes to
    // ((1920-285)/2, (1080-175)/2) = (817, 452).
    Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension dlgSize = this.getSize();
    if(dlgSize.height > scrSize.height) {
      dlgSize.height = scrSize.height;
    }
    if(dlgSize.width > scrSize.width) {
      dlgSize.width = scrSize.width;
    }
    this.setLocation((scrSize.width - dlgSize.width)/2,(scrSize.height - dlgSize.height)/2);
    // finally stops the timer and clears card even if setVisible throws, so no polling outlives
    // the dialog.
    try {
      this.card = card;
      timer.start();
      this.setVisible(true);
    }
    finally {
      timer.stop();
      this.card = null;
    }
  }
  //----------------------------------------------------------------------------------------
}
//----------------------------------------------------------------------------------------
