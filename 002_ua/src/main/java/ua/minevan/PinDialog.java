/*
 * Shows a modal dialog that asks for a PIN and lets the user switch, through the ">>" button, to a
 * PinChangeDialog. The chosen outcome is left in resDlg, Pin, NewPin and opCh. The caller calls
 * SetInCentre with a card and reads those fields once it returns. A timer polls the card every 2
 * seconds while the dialog is visible. Texts follow the locale as in NewPinDialog, and the nested
 * ListFocusTraversalPolicy gives the fixed Tab order used by both dialogs.
 */
package ua.minevan;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FocusTraversalPolicy;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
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
class PinDialog
    extends JDialog
{
  JButton jButtonOk;
  JButton jButtonCancel;
  JButton jButtonChange = new JButton(">>");
  JPasswordField editPin = new JPasswordField(8);
  JTextField LabelPin = new JTextField();
  JTextField LabelErr = new JTextField();
  /**
   * Initialised when the object is constructed. initComponents declares a local variable of the
   * same name that refers to the same content pane.
   */
  JPanel contentPane = (JPanel) this.getContentPane();

  /**
   * Uses the same codes as NewPinDialog: 0 while open, 1 for accepted, 2 for Cancel or close.
   */
  int resDlg = 0;
  String Pin = "";
  String NewPin = "";
  /**
   * Copied from the change dialog when it succeeds. It is reset to 0 when that dialog is
   * cancelled, so 0 means plain PIN entry.
   */
  int opCh = 0; // operation change
  /**
   * withAdmin and withPUK are not used here except to pass them unchanged to PinChangeDialog.
   */
  boolean withAdmin = false;
  boolean withPUK = false;
  Locale loc = Locale.ENGLISH;
  Timer timer = null;
  CardToken card = null;

  //----------------------------------------------------------------------------------------
  //Construct the dialog
  PinDialog(String title, boolean withAdmin, boolean withPUK)
  {
    loc = AvtorJcaProv.getLocale();
    this.withAdmin = withAdmin;
    this.withPUK = withPUK;
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try {
      initComponents();
    }
    catch (Exception e) {
        e.printStackTrace();
    }
    setSize(280,135);
    addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        resDlg = 2;
      }
    });
  }
  //----------------------------------------------------------------------------------------
  //Component initialization
  private void initComponents() throws Exception
  {
    JPanel contentPane = (JPanel) this.getContentPane();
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
      	this.setTitle("Введите ПИН-код");
      }
      else if (loc.getLanguage().equals("uk")) {
      	this.setTitle("Введіть ПІН-код");
      }
      else {
        this.setTitle("Enter PIN");
      }
    }

    this.setContentPane(contentPane);
    jButtonOk.setBounds(new Rectangle(47, 70, 80, 25));
    jButtonCancel.setBounds(new Rectangle(137, 70, 80, 25));
    jButtonChange.setBounds(new Rectangle(215, 15, 40, 20));
    jButtonOk.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        jButtonOk_actionPerformed(e);
      }
    });

    // Enter presses whichever button has focus, and pressing it in the PIN field means Ok. The
    // handler is registered with WHEN_IN_FOCUSED_WINDOW, so it fires from any control in the
    // dialog.
    KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
    contentPane.registerKeyboardAction(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        if(jButtonOk.hasFocus()) { jButtonOk.doClick(); }
        else if(jButtonChange.hasFocus()) { jButtonChange.doClick(); }
        else if(jButtonCancel.hasFocus()) { jButtonCancel.doClick(); }
        else if(editPin.hasFocus()) { jButtonOk.doClick(); }
      }
    }
    , keyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

    jButtonCancel.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        jButtonCancel_actionPerformed(e);
      }
    });

    jButtonChange.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        jButtonChange_actionPerformed(e);
      }
    });

    LabelPin.setBorder(null);
    LabelPin.setFont(jButtonOk.getFont());
    if(loc.getLanguage().equals("ru"))
      LabelPin.setText("ПИН-код:");
    else if(loc.getLanguage().equals("uk"))
      LabelPin.setText("ПІН-код:");
    else
      LabelPin.setText("PIN: ");
    LabelPin.setEditable(false);
    LabelPin.setFocusable(false);
    // The caption width is estimated at 7 pixels per character, and the field fills the rest up to
    // x=210, just left of the ">>" button at x=215. Example: "PIN: " is 5 characters, giving width
    // 35, so the field sits at x=55 with width 155. "ПИН-код:" is 8 characters, giving width 56,
    // so the field sits at x=76 with width 134.
    LabelPin.setBounds(new Rectangle(20, 15, LabelPin.getText().length()*7, 20));
    contentPane.add(LabelPin, null);
    editPin.setBounds(new Rectangle(20+LabelPin.getText().length()*7, 15, 190-LabelPin.getText().length()*7, 20));
    editPin.setEditable(true);
    editPin.requestFocusInWindow();
    editPin.setFocusable(true);
    editPin.grabFocus();
    contentPane.add(editPin, null);
    LabelErr.setBounds(new Rectangle(20, 40, 250, 20));
    LabelErr.setBorder(null);
    LabelErr.setForeground(Color.RED);
    LabelErr.setEditable(false);
    LabelErr.setFocusable(false);
    contentPane.add(LabelErr, null);

    contentPane.add(jButtonOk, null);
    contentPane.add(jButtonCancel, null);
    contentPane.add(jButtonChange, null);
    // Tab order: PIN field, Ok, Cancel, ">>", then back to the PIN field.
    Vector<Component> controls = new Vector<>();
    controls.add(editPin);
    controls.add(jButtonOk);
    controls.add(jButtonCancel);
    controls.add(jButtonChange);

    setFocusTraversalPolicy(new ListFocusTraversalPolicy(controls));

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
    timer = new Timer(2000, taskPerformer);
    setAlwaysOnTop(true);
    setModal(true);
    setResizable(false);
  }

  //----------------------------------------------------------------------------------------
  //Overridden so the dialog is disposed when the window is closing
  protected void processWindowEvent(WindowEvent e)
  {
    super.processWindowEvent(e);
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      dispose();
    }
  }

  //----------------------------------------------------------------------------------------
  //Ok
  void jButtonOk_actionPerformed(ActionEvent e)
  {
    Pin = new String(editPin.getPassword());
    // The limit counts bytes in the platform default charset, not characters. Under UTF-8, "1234"
    // is 4 bytes and passes, while five Cyrillic letters are 10 bytes and are rejected. An empty
    // PIN passes.
    if((Pin.getBytes().length > 8)) {
      if(loc.getLanguage().equals("ru")) {
      	LabelErr.setText("Длина ПИН-кода превышает 8 символов");
      }
      else if(loc.getLanguage().equals("uk")) {
      	LabelErr.setText("Довжина ПІН-коду перевищує 8 символів");
      }
      else {
        LabelErr.setText("Length of PIN can not exceed 8 characters");
      }
      editPin.grabFocus();
    }
    else {
      // Pin keeps the value read above, and NewPin stays "" on this path.
      resDlg = 1;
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
    
  //Open the PIN change dialog
  void jButtonChange_actionPerformed(ActionEvent e)
  {
  	int x = this.getLocation().x;
    int y = this.getLocation().y;
    // The dialog is moved above the top of the screen while the change dialog is open, and its old
    // position is restored if the change is not accepted.
    this.setLocation(0,-200);
  	PinChangeDialog dlg = new PinChangeDialog("Change PIN", withAdmin, withPUK);
  	dlg.SetInCentre();
  	// The change dialog's fields are read as soon as its SetInCentre returns.
  	if (dlg.resDlg == 1)
  	{
  	  // On success, the change dialog's Pin replaces whatever was typed here. Setting resDlg to 1
  	  // and disposing ends this dialog's own SetInCentre call.
  	  Pin = dlg.Pin;
  	  NewPin = dlg.NewPin;
  	  opCh = dlg.opCh;
  	  resDlg = 1;
  	  dispose();
  	}
  	else {
  	  this.setLocation(x,y);
  	  opCh = 0;
  	}
  }
  
  //----------------------------------------------------------------------------------------
    
  // center pin window
  void SetInCentre(CardToken card)
  {
    Dimension dlgSize;
    Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
    dlgSize   = this.getSize();
    if(dlgSize.height > scrSize.height) {
      dlgSize.height = scrSize.height;
    }
    if(dlgSize.width > scrSize.width) {
      dlgSize.width = scrSize.width;
    }
    // The same centring as in NewPinDialog. Example: on a 1920x1080 screen the 280x135 dialog goes
    // to (820, 472).
    this.setLocation((scrSize.width - dlgSize.width)/2,(scrSize.height - dlgSize.height)/2);
    // finally stops the timer and clears card even if setVisible throws.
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
     
  static class ListFocusTraversalPolicy extends FocusTraversalPolicy {
    Vector<Component> components;

    public ListFocusTraversalPolicy(Vector<? extends Component> comp) {
      super();
      // The list is copied, so later changes to the caller's vector do not affect the order.
      components = new Vector<Component>(comp.size());
      components.addAll(comp);
    }

    @Override
    public Component getComponentAfter(Container aContainer, Component aComponent) {
      // Going forward from the last element wraps to index 0. A component not in the list gives
      // indexOf -1, so it also moves to the first element. An empty list would throw from % 0.
      int idx = (components.indexOf(aComponent) + 1) % components.size();
      return components.get(idx);
    }

    @Override
    public Component getComponentBefore(Container aContainer, Component aComponent) {
      // Going back from the first element gives -1 and wraps to the last. A component not in the
      // list gives -2 and also goes to the last.
      int idx = components.indexOf(aComponent) - 1;
      if (idx < 0) {
        idx = components.size() - 1;
      }
      return components.get(idx);
    }

    @Override
    public Component getDefaultComponent(Container aContainer) {
      // Also used as the initial focus when the window is first shown.
      return components.get(0);
    }

    @Override
    public Component getLastComponent(Container aContainer) {
      return components.lastElement();
    }

    @Override
    public Component getFirstComponent(Container aContainer) {
      return components.get(0);
    }

  }
     
  //----------------------------------------------------------------------------------------
     
}
//----------------------------------------------------------------------------------------
