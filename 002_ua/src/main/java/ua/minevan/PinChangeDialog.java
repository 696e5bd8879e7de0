/*
 * Modal Swing dialog that collects a current code and a new code typed twice, plus a radio choice
 * of operation, and leaves the outcome in fields the caller reads after it closes. The constructor
 * stores the flags and builds the layout; the caller then calls SetInCentre, whose
 * setVisible(true) blocks because the dialog is modal. The button handlers and the window-close
 * path each set resDlg, and Ok and Unlock also set Pin and NewPin; the radio buttons set opCh and
 * relabel the fields. All visible text is chosen by the locale language: "ru", "uk", or English
 * for anything else.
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

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

class PinChangeDialog extends JDialog {
		JButton jButtonOk = new JButton("Ok"),
			jButtonCancel = new JButton("Cancel"),
			jButtonAdminUnlock = new JButton("Unlock");
		JPasswordField editPin = new JPasswordField();
		JTextField LabelPin = new JTextField();
		JPasswordField editNewPin = new JPasswordField();
		JTextField LabelNewPin = new JTextField();
		JPasswordField editNewPin2 = new JPasswordField();
		JTextField LabelNewPin2 = new JTextField();
		ButtonGroup bg = new ButtonGroup();
		JTextField LabelErr = new JTextField();
		JRadioButton rb1,rb2,rb3;
		/**
		 * Outcome code: stays 0 until closed, 1 after Ok passes validation or after Unlock, 2
		 * after Cancel or the window close button.
		 */
		int resDlg=0;
		/**
		 * Filled only on acceptance; callers should check resDlg == 1 before using these.
		 */
		String Pin="", NewPin="";
		/**
		 * Operation chosen: 1, 2 and 3 come from rb1, rb2 and rb3, and 4 from the Unlock button;
		 * it starts at 1 to match rb1 being selected.
		 */
		int opCh=1;
		boolean withAdmin=false,withPUK=false;

		Locale loc = Locale.ENGLISH;
		
		PinChangeDialog(String title,boolean withAdm, boolean withKeyPUK) {
loc = AvtorJcaProv.getLocale();
			withAdmin=withAdm;
			withPUK = withKeyPUK;
			// Enabling window events makes processWindowEvent receive the closing event, which
			// disposes the dialog.
			enableEvents(AWTEvent.WINDOW_EVENT_MASK);
			// A failure while building components is only printed, so the dialog still opens at
			// the size below, possibly incomplete.
			try {initComponents();}
			catch (Exception ex) {ex.printStackTrace();}
			setSize(350, 210);
			// Runs when the close button is pressed, so closing counts as a cancel (resDlg 2).
			addWindowListener(new WindowAdapter()
				{public void windowClosing(WindowEvent e) {resDlg=2;}});
		}//end of PinChangeDialog()

    private void initComponents() throws Exception 
    { 
				// The panel uses absolute positioning, so every component below needs explicit
				// bounds or it will not show.
				JPanel panel1=(JPanel)getContentPane();
        panel1.setLayout(null);
			if(loc.getLanguage()=="ru") {
				jButtonOk = new JButton("Да");
				jButtonCancel = new JButton("Отмена");
				jButtonAdminUnlock = new JButton("Разблокировка");
				setTitle("Введите новый ПИН-код(код разблокировки)");
			} else if(loc.getLanguage()=="uk") {
				jButtonOk = new JButton("Так");
				jButtonCancel = new JButton("Відміна");
				jButtonAdminUnlock = new JButton("Розблокування");
				setTitle("Введіть новий ПІН-код(код разблокування)");
			} else {
				jButtonOk = new JButton("Ok");
				jButtonCancel = new JButton("Cancel");
				jButtonAdminUnlock =  new JButton("Unlock");
				setTitle("Enter new PIN/PUK");
			}

        setContentPane(panel1);
			if(loc.getLanguage()=="ru") {
				rb1=new JRadioButton("Сменить ПИН",true);
				rb2=new JRadioButton("Разблокировать",false);
				rb3=new JRadioButton("Сменить PUK",false);
			} else if(loc.getLanguage()=="uk") {
				rb1=new JRadioButton("Змінити ПІН",true);
				rb2=new JRadioButton("Разблокувати",false);
				rb3=new JRadioButton("Змінити PUK",false);
			} else {
				rb1=new JRadioButton("Change PIN",true);
				rb2=new JRadioButton("Unlock",false);
				rb3=new JRadioButton("Change PUK",false);
			}
			// With admin enabled, three buttons share the 350-pixel row; otherwise the two
			// remaining buttons are spread further apart.
			if (withAdmin) {
				jButtonOk.setBounds(new Rectangle(20, 150, 90, 25));
				jButtonCancel.setBounds(new Rectangle(125, 150, 90, 25));
				jButtonAdminUnlock .setBounds(new Rectangle(230, 150, 95, 25));
				jButtonAdminUnlock .addActionListener(new ActionListener()
					{public void actionPerformed(ActionEvent e) {jButtonAdmin_actionPerformed(e);}});
			} else {
				jButtonOk.setBounds(new Rectangle(80, 150, 85, 25));
				jButtonCancel.setBounds(new Rectangle(185, 150, 85, 25));
			}
			jButtonOk.addActionListener(new ActionListener()
				{public void actionPerformed(ActionEvent e) {jButtonOk_actionPerformed(e);}});
			jButtonCancel.addActionListener(new ActionListener()
				{public void actionPerformed(ActionEvent e) {jButtonCancel_actionPerformed(e);}});
			
        LabelPin.setBounds(new Rectangle(20, 15, 55, 20)); 
        LabelPin.setFont(jButtonOk.getFont());
        LabelPin.setBorder(null);
			if(loc.getLanguage()=="ru") {
				LabelPin.setText("ПИН-код:");
			} else if(loc.getLanguage()=="uk") {
				LabelPin.setText("ПІН-код:");
			} else {
				LabelPin.setText("PIN: ");
			}
		LabelPin.setEditable(false);
		LabelPin.setFocusable(false);
        // The label width grows 7 pixels per character plus 5; for "PIN: " (5 characters) that is
        // 40 pixels.
        LabelPin.setBounds(new Rectangle(20, 15, 5+(LabelPin.getText()).length()*7, 20));
			panel1.add(LabelPin,null);

        LabelNewPin.setBounds(new Rectangle(20, 50, 55, 20)); 
        LabelNewPin.setFont(jButtonOk.getFont());
        LabelNewPin.setBorder(null);
			if(loc.getLanguage()=="ru") {
				LabelNewPin.setText("Новый ПИН:");
			} else if(loc.getLanguage()=="uk") {
				LabelNewPin.setText("Новий ПІН:");
			} else {
				LabelNewPin.setText("New PIN: ");
			}
		LabelNewPin.setEditable(false);
		LabelNewPin.setFocusable(false);
        LabelNewPin.setBounds(new Rectangle(20, 50, 5+(LabelNewPin.getText()).length()*7, 20));
			panel1.add(LabelNewPin,null);
			
        LabelNewPin2.setBounds(new Rectangle(20, 85, 55, 20)); 
        LabelNewPin2.setFont(jButtonOk.getFont());
        LabelNewPin2.setBorder(null);
			if(loc.getLanguage()=="ru") {
				LabelNewPin2.setText("Новый ПИН:");
			} else if(loc.getLanguage()=="uk") {
				LabelNewPin2.setText("Новий ПІН:");
			} else {
				LabelNewPin2.setText("New PIN: ");
			}
			LabelNewPin2.setEditable(false);
			LabelNewPin2.setFocusable(false);
        LabelNewPin2.setBounds(new Rectangle(20, 85, 5+(LabelNewPin2.getText()).length()*7, 20));
			panel1.add(LabelNewPin2,null);
			
			// The three password fields are aligned on the widest label text, and their right edge
			// always ends at 215 (25+190), just before the radio buttons at x 220. With "New PIN:
			// " (9 characters), x is 88 and the width is 127.
			editPin.setBounds(new Rectangle(25+(LabelNewPin2.getText()).length()*7,15,190-(LabelNewPin2.getText()).length()*7,20));
			editPin.setEditable(true);
			// Each field asks for focus in turn, so the last request, made by editNewPin2, is the
			// one still pending when the dialog opens.
			editPin.requestFocusInWindow();
			editPin.setFocusable(true);
			editPin.grabFocus();
			panel1.add(editPin,null);

			editNewPin.setBounds(new Rectangle(25+(LabelNewPin2.getText()).length()*7,50,190-(LabelNewPin2.getText()).length()*7,20));
			editNewPin.setEditable(true);
			editNewPin.requestFocusInWindow();
			editNewPin.setFocusable(true);
			editNewPin.grabFocus();
			panel1.add(editNewPin,null);
			
			editNewPin2.setBounds(new Rectangle(25+(LabelNewPin2.getText()).length()*7,85,190-(LabelNewPin2.getText()).length()*7,20));
			editNewPin2.setEditable(true);
			editNewPin2.requestFocusInWindow();
			editNewPin2.setFocusable(true);
			editNewPin2.grabFocus();
			panel1.add(editNewPin2,null);

        // Shows validation messages in red; Ok writes to it, and it starts empty.
        LabelErr.setBounds(new Rectangle(10, 110, 330, 30)); 
        LabelErr.setForeground(Color.RED);
        LabelErr.setBorder(null);
			LabelErr.setEditable(false);
			LabelErr.setFocusable(false);
			LabelErr.setAlignmentX(Component.CENTER_ALIGNMENT);
			panel1.add(LabelErr,null);

        // Putting the three buttons in one ButtonGroup keeps exactly one selected, so opCh always
        // names a single operation.
        rb1.setBounds(220, 15, 130, 20); bg.add(rb1);
			panel1.add(rb1,null);
        rb1.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent e) {rb1_actionPerformed(e);}});
        rb2.setBounds(220, 50, 130, 20); bg.add(rb2);
			panel1.add(rb2,null);
        rb2.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent e) {rb2_actionPerformed(e);}});
        rb3.setBounds(220, 85, 130, 20); bg.add(rb3);
			panel1.add(rb3,null);
        rb3.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent e) {rb3_actionPerformed(e);}});

			panel1.add(jButtonOk,null);
			panel1.add(jButtonCancel,null);
			if (withAdmin) 
				panel1.add(jButtonAdminUnlock,null);
			// Enter moves focus from the current code to the new code, then to the repeat; on the
			// repeat field, or on a focused button, it presses that control, so Ok is reached
			// without the mouse.
			KeyStroke ks = KeyStroke.getKeyStroke(
				KeyEvent.VK_ENTER, 0, false);
			panel1.registerKeyboardAction(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (jButtonOk.hasFocus()) jButtonOk.doClick();
					else if (jButtonCancel.hasFocus()) jButtonCancel.doClick();
					else if (editPin.hasFocus()) editNewPin.grabFocus();
					else if (editNewPin.hasFocus()) editNewPin2.grabFocus();
					else if (editNewPin2.hasFocus()) jButtonOk.doClick();
					else if (rb1.hasFocus()) rb1.doClick();
					else if (rb2.hasFocus()) rb2.doClick();
					else if (rb3.hasFocus()) rb3.doClick();
				}
				}, ks, JComponent.WHEN_IN_FOCUSED_WINDOW);

			// The focus order list includes the Unlock button only when it is on the panel.
			Vector<Component> CompVect=new Vector<Component>();
			CompVect.add(editPin);
			CompVect.add(editNewPin);
			CompVect.add(editNewPin2);
			CompVect.add(jButtonOk);
			CompVect.add(jButtonCancel);
			if(withAdmin) CompVect.add(jButtonAdminUnlock);
			CompVect.add(rb1);
			CompVect.add(rb2);
			CompVect.add(rb3);
			// The list goes to PinDialog.ListFocusTraversalPolicy to define focus traversal for
			// this dialog.
			setFocusTraversalPolicy(new PinDialog.ListFocusTraversalPolicy(CompVect));
    	
			setAlwaysOnTop(true);
	  	this.setModal(true);
    	this.setResizable(false);
			// Without PUK support only rb1 can be chosen, so opCh stays 1 unless Unlock sets it to
			// 4.
			if(!withPUK) {
				rb2.setEnabled(false);
				rb3.setEnabled(false);
			}
		}//end of private void initComponents()
//-----------------------------------------------------------------------
protected void processWindowEvent(WindowEvent e)    
{
  // The superclass call dispatches to the window listener first, so resDlg is already 2 when
  // dispose runs.
  super.processWindowEvent(e);
  if (e.getID() == WindowEvent.WINDOW_CLOSING)
		dispose();
}// end of protected void processWindowEvent(WindowEvent e)
//-----------------------------------------------------------------------
void jButtonOk_actionPerformed(ActionEvent e) {
			// Reads all three fields on each press; nothing is stored until both checks below
			// pass.
			char[] NewPin=editNewPin.getPassword(),
				NewPinRepeat = editNewPin2.getPassword(),
				Pin= editPin.getPassword();
			// The current code and the repeat are limited by character count, but the new code by
			// its byte count in the platform default charset. As a result, a non-ASCII character
			// in the new code can count as more than one, and the check fails on the first of the
			// three that exceeds 8.
			if((Pin.length>8) || (new String(NewPin).getBytes().length>8) || (NewPinRepeat.length>8)) {
				if(loc.getLanguage()=="ru") {
					LabelErr.setText("Длина ПИН-кода не должна превышать 8 символов");
				} else if(loc.getLanguage()=="uk") {
					LabelErr.setText("Довжина ПІН-коду не повинна перевищувати 8 символів");
				} else {
						LabelErr.setText("Length of PIN can not exceed 8 characters");
				}
				editPin.grabFocus();
				return;
				}

			// Two empty entries are equal and pass this check; on a mismatch the dialog stays open
			// with resDlg still 0.
			if(!Arrays.equals(NewPin,NewPinRepeat)) {
				if(loc.getLanguage()=="ru") {
					LabelErr.setText("Введенные коды не совпадают");
				} else if(loc.getLanguage()=="uk") {
					LabelErr.setText("Введені коди не співпадають");
				} else {
						LabelErr.setText("New PIN/PUK and reentry are different");
				}
				editNewPin.grabFocus();
				}
			else {
				resDlg=1;
				// Only here, after both checks, are the entered codes turned into Strings kept for
				// the caller.
				this.Pin = new String(Pin);
				this.NewPin = new String(NewPin);
				dispose();
				}
}//end of void jButtonOk_actionPerformed(ActionEvent e) {

/**
 * Leaves Pin and NewPin as they were, so a caller must rely on resDlg 2 rather than on empty
 * strings.
 */
void jButtonCancel_actionPerformed(ActionEvent e) {
	resDlg=2;
	dispose();
}//end of void jButtonCancel_actionPerformed(ActionEvent e) {

/**
 * Accepts without reading or validating the fields: it stores a fixed eight-character string in
 * both codes and reports operation 4 with resDlg 1.
 */
void jButtonAdmin_actionPerformed(ActionEvent e) {
	Pin="????????";
	NewPin="????????";
	opCh=4;
	resDlg=1;
	dispose();
}//end of void jButtonAdmin_actionPerformed(ActionEvent e) {

/**
 * Relabels the fields without touching their bounds, so the widths set at build time remain; the
 * same holds for the other two radio handlers.
 */
void rb1_actionPerformed(ActionEvent e) {
			if(loc.getLanguage()=="ru") {
				LabelPin.setText("ПИН-код:");
				LabelNewPin.setText("Новый ПИН:");
				LabelNewPin2.setText("Новый ПИН:");
			} else if(loc.getLanguage()=="uk") {
				LabelPin.setText("ПІН-код:");
				LabelNewPin.setText("Новий ПІН:");
				LabelNewPin2.setText("Новий ПІН:");
			} else {
				LabelPin.setText("PIN:");
				LabelNewPin.setText("New PIN:");
				LabelNewPin2.setText("New PIN:");
			}
	opCh=1;
}//end of void rb1_actionPerformed(ActionEvent e) {

/**
 * Operation 2 asks for the PUK in the first field and a new PIN in the other two.
 */
void rb2_actionPerformed(ActionEvent e) {
			if(loc.getLanguage()=="ru") {
				LabelPin.setText("PUK:");
				LabelNewPin.setText("Новый ПИН:");
				LabelNewPin2.setText("Новый ПИН:");
			} else if(loc.getLanguage()=="uk") {
				LabelPin.setText("PUK-код:");
				LabelNewPin.setText("Новий ПІН:");
				LabelNewPin2.setText("Новий ПІН:");
			} else {
				LabelPin.setText("PUK:");
				LabelNewPin.setText("New PIN:");
				LabelNewPin2.setText("New PIN:");
			}
	opCh=2;
}//end of void rb2_actionPerformed(ActionEvent e) {

/**
 * Operation 3 asks for the current PUK and a new PUK entered twice.
 */
void rb3_actionPerformed(ActionEvent e) {
			if(loc.getLanguage()=="ru") {
				LabelPin.setText("PUK:");
				LabelNewPin.setText("Новый PUK:");
				LabelNewPin2.setText("Новый PUK:");
			} else if(loc.getLanguage()=="uk") {
				LabelPin.setText("PUK-код:");
				LabelNewPin.setText("Новий PUK:");
				LabelNewPin2.setText("Новий PUK:");
			} else {
				LabelPin.setText("PUK:");
				LabelNewPin.setText("New PUK:");
				LabelNewPin2.setText("New PUK:");
			}
	opCh=3;
}//end of void rb3_actionPerformed(ActionEvent e) {
	
  /**
   * Clamps the dialog size to the screen so the computed offsets are never negative; for a
   * 1920x1080 screen and a 350x210 dialog, the top-left corner goes to (785, 435). It must be the
   * last call before reading results, because setVisible(true) returns only after the dialog is
   * disposed.
   */
  void SetInCentre(){
    Dimension scrDim = Toolkit.getDefaultToolkit().getScreenSize(),
    ownDim = getSize();
    if (ownDim.height > scrDim.height) ownDim.height = scrDim.height;
    if (ownDim.width  > scrDim.width)  ownDim.width  = scrDim.width;
    setLocation((scrDim.width - ownDim.width) / 2, ((scrDim.height - ownDim.height) / 2));
		setVisible(true);
	}//end of void SetInCentre()

}// end of class PinChangeDialog
