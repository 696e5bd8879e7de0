/*
 * Shows a modal, always-on-top dialog that displays an 8-byte challenge as 16 hex digits and reads
 * a 16-hex-digit response, storing it as 8 bytes in Ans. The constructor copies the challenge and
 * builds the widgets. The caller then calls SetInCentre, which centres the window, starts a
 * two-second Swing timer bound to the given card, and blocks in setVisible until OK, Cancel or
 * closing the window disposes the dialog. Afterwards the caller reads the result from resDlg (1
 * for OK, 2 for Cancel or close, 0 if no handler ran) and from Ans.
 */
package ua.minevan;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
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
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.Timer;

/**
 * Диалог ввода отклика на вызов для разблокировки
 * администратором
 *
 */
class ChallengeDialog extends JDialog 
	{
	  JButton jButtonOk;
	  JButton jButtonCancel;
	  /**
	   * Read-only field showing the challenge as lowercase hex; the Label* text fields below are
	   * also made read-only, borderless and unfocusable so they act as captions.
	   */
	  JTextField editChallenge = new JTextField();
	  JTextField LabelChallenge = new JTextField();
	  JTextField editAnswer = new JTextField();
	  JTextField LabelAnswer = new JTextField();
	  JTextField LabelErr = new JTextField();
	  // результат: 1 - ОК, 2 - Cancel
	  int resDlg = 0;
	  /**
	   * Response text with spaces stripped; it is reset to empty when its length is wrong, and it
	   * is decoded into Ans only when it is exactly 16 characters long.
	   */
	  private String Answer = "";
	  // массив прочитанного ответа
	  byte[] Ans = new byte[8];
	  // массив прочитанного вызова
	  byte[] InChallenge = new byte[8];
	  // установленная локаль пользователя
	  Locale loc = Locale.ENGLISH;
	  // проверка подключения смарт-карты в период ввода ответа)
	  Timer timer = null;
	  /**
	   * Card passed to SetInCentre; it is set only while the dialog is shown and is cleared in
	   * that method's finally block, so the timer sees null outside that period.
	   */
	  CardToken card = null;
	  
	  ChallengeDialog(String title, byte[] curChallenge) 
	     {
		 super();
		 loc = AvtorJcaProv.getLocale();
		 // Copies exactly 8 bytes into the dialog's own array, so curChallenge must hold at least
		 // 8 bytes or arraycopy throws IndexOutOfBoundsException before any widget exists; later
		 // changes to the caller's array do not reach the display.
		 System.arraycopy(curChallenge, 0, InChallenge, 0, 8);         
	     // добавляем в очередь событий отлов событий окна
		 enableEvents(AWTEvent.WINDOW_EVENT_MASK);                                             		 
         // A failure while building the widgets is only printed; the size and the close listener
         // are still applied, so the dialog can appear with only part of its controls.
         try
                {
				buildUi();
                }
         catch(Exception e)
                {
                e.printStackTrace();                    
                }         
         setSize(285,175);
         // добавляем обработчик на закрытие окна 
         addWindowListener(new WindowAdapter() 
             {
             // при закрытии окна
             @Override
             public void windowClosing(WindowEvent event) 
                 {
                 // Marks the result as Cancel; the dispose itself happens in processWindowEvent
                 // after super has delivered this event to the listener.
                 resDlg = 2;
                 }
             });         
	     }
	     	     
     private void buildUi() throws Exception 
        {
        JPanel contentPane = (JPanel) this.getContentPane();
        // Null layout, so every component is placed by the absolute setBounds rectangles below,
        // which are sized for the 285x175 window.
        contentPane.setLayout(null);
        // задаем тексты для кнопок
        if (loc.getLanguage() == "ru")
           {
           jButtonOk = new JButton("Да");
           jButtonCancel = new JButton("Отмена");
           }
        else if (loc.getLanguage() == "uk")
           {
           jButtonOk = new JButton("Так");
           jButtonCancel = new JButton("Відміна");
           }
        else 
           {
           jButtonOk = new JButton("Ok");
           jButtonCancel = new JButton("Cancel");
           }            
        if (loc.getLanguage() == "ru") this.setTitle("Разблокировка администратором");
        else if (loc.getLanguage() == "uk") this.setTitle("Розблокування адміністратором");
        else this.setTitle("Admin unlock");

        this.setContentPane(contentPane);        
        // кнопки
        jButtonOk.setBounds(new Rectangle(40, 110, 85, 25));
        jButtonCancel.setBounds(new Rectangle(145, 110, 85, 25));
        jButtonOk.addActionListener(new ActionListener() 
           {
           @Override
           public void actionPerformed(ActionEvent e)
               {
                 jButtonOk_actionPerformed(e);
               }
           });
        jButtonCancel.addActionListener(new ActionListener() 
           {
           @Override
           public void actionPerformed(ActionEvent e)
               {
                 jButtonCancel_actionPerformed(e);
               }
           });        
        // вызов
        editChallenge.setBounds(new Rectangle(100, 15, 150, 20));        
        // Each challenge byte is masked to 0..255 and written as two hex digits, with a zero added
        // before single digits: 0x0A gives "0a" and 0xFF (-1 as a signed byte) gives "ff", so 8
        // bytes always yield 16 characters.
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < InChallenge.length; i++) 
           {
           String str = Integer.toHexString(0xFF & InChallenge[i]);
           if (str.length() < 2) 
              {
              buf.append('0');
              }
           buf.append(str);           
           }        
        editChallenge.setText(buf.toString());
        editChallenge.setEditable(false);
        // ставим фокус
        editChallenge.requestFocusInWindow();
        editChallenge.setFocusable(true);
        editChallenge.grabFocus();
        contentPane.add(editChallenge, null);        
        
        LabelChallenge.setBounds(new Rectangle(20, 15, 70, 20));
        LabelChallenge.setFont(jButtonOk.getFont());                                
        LabelChallenge.setBorder(null);
        if (loc.getLanguage() == "ru") LabelChallenge.setText("Вызов:");
        else if (loc.getLanguage() == "uk") LabelChallenge.setText("Виклик:");
            else LabelChallenge.setText("Challenge: ");
        LabelChallenge.setEditable(false);
        LabelChallenge.setFocusable(false);
        contentPane.add(LabelChallenge, null);
        // отклик
        editAnswer.setBounds(new Rectangle(100, 50, 150, 20));        
        editAnswer.setEditable(true);
        // ставим фокус
        editAnswer.requestFocusInWindow();
        editAnswer.setFocusable(true);
        // The response field requests focus after the challenge field, so it is the last focus
        // request made while building.
        editAnswer.grabFocus();
        contentPane.add(editAnswer, null);                

        LabelAnswer.setBounds(new Rectangle(20, 50, 70, 20));
        LabelAnswer.setFont(jButtonOk.getFont());                                
        LabelAnswer.setBorder(null);
        if (loc.getLanguage() == "ru") LabelAnswer.setText("Отклик:");
        else if (loc.getLanguage() == "uk") LabelAnswer.setText("Відгук:");
            else LabelAnswer.setText("Response: ");
        LabelAnswer.setEditable(false);
        LabelAnswer.setFocusable(false);
        contentPane.add(LabelAnswer, null);        
        // сообщение об ошибке
        LabelErr.setBounds(new Rectangle(20, 75, 250, 30));	    
        LabelErr.setForeground(Color.RED);		    
        LabelErr.setBorder(null);
        LabelErr.setEditable(false);
        LabelErr.setFocusable(false);
        contentPane.add(LabelErr, null);                
        
        contentPane.add(jButtonOk, null);
        contentPane.add(jButtonCancel, null);            
        // добавим сочетание <Enter> на окне - нажатие кнопки Ok
        KeyStroke EnterStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        // Bound with WHEN_IN_FOCUSED_WINDOW, so Enter works whichever child has focus: it clicks
        // the focused button, moves focus from the challenge field to the response field, and acts
        // as OK when pressed in the response field.
        contentPane.registerKeyboardAction(
           new ActionListener() 
              {
              @Override
              public void actionPerformed(ActionEvent e) 
                  {
                  if (jButtonOk.hasFocus()) jButtonOk.doClick();
                  else if (jButtonCancel.hasFocus()) jButtonCancel.doClick();
                  // при нажатии <Enter> ставим фокус на поле отклика
                  else if (editChallenge.hasFocus()) editAnswer.grabFocus();
                  else if (editAnswer.hasFocus()) jButtonOk.doClick();
                  }
              },
              EnterStroke,
              JComponent.WHEN_IN_FOCUSED_WINDOW);
        // компоненты при нажатии [Tab] должны выбираться в определенном порядке
        Vector<JComponent> order = new Vector<JComponent>();
        // Order handed to the traversal policy for Tab: challenge, response, OK, Cancel.
        order.add(editChallenge);
        order.add(editAnswer);        
        order.add(jButtonOk);
        order.add(jButtonCancel);
        setFocusTraversalPolicy(new PinDialog.ListFocusTraversalPolicy(order));
        /** таймер проверки удаления карточки**/
        ActionListener taskPerformer = new ActionListener() 
        {
            @Override
            public void actionPerformed(ActionEvent evt) 
                {
                // Runs on the Swing event thread every 2000 ms, but only between timer.start and
                // timer.stop in SetInCentre.
                if (card != null && !card.isAlive())                  
                    {
                    }
                }
            };
        // реакция на каждые две секунды
        timer = new Timer(2000, taskPerformer);
        
        setAlwaysOnTop(true);
        // Modal, so setVisible in SetInCentre blocks the caller until one of the handlers calls
        // dispose.
        setModal(true);
        setResizable(false);
        }
   
  @Override  
  protected void processWindowEvent(WindowEvent e) 
    {
    super.processWindowEvent(e);
    // если закрыто, удаляем диалог
    if (e.getID() == WindowEvent.WINDOW_CLOSING) 
      { 
      // Disposing here, after super has run the listeners, closes the dialog and releases a caller
      // blocked in setVisible.
      dispose();           
      }
    }
 
  /**
   * Обработчик выбора кнопки ОК
   * @param e ActionEvent
   */
  void jButtonOk_actionPerformed(ActionEvent e) 
    {
    // проверяем правильность ввода отклика
    Answer = editAnswer.getText();
    // очищаем пробелы, если есть
    Answer = Answer.replaceAll(" ", "");
    // проверяем длину ответа на вызов, должно быть 16
    if (Answer == null || Answer.length() != 16)
       {
       // Any length other than 16 after removing plain spaces (tabs still count), including empty
       // input, shows the localized error, returns focus to the response field and keeps the
       // dialog open with resDlg unchanged.
       if (loc.getLanguage() == "ru") LabelErr.setText("Неправильная длина отклика");
       else if (loc.getLanguage() == "uk") LabelErr.setText("Неправильна довжина відгуку"); 
           else LabelErr.setText("Invalid length of response");
       editAnswer.grabFocus();
       Answer = "";
       }       
    else 
    	{
        // resDlg is set before decoding; Integer.parseInt throws NumberFormatException on a pair
        // that is not hex, and the dialog then stays open.
        resDlg = 1;
        for (int i = 0; i < Answer.length(); i += 2) 
            {
            // Two characters per byte: "0A1B..." gives Ans[0]=0x0A and Ans[1]=0x1B, and i=14 fills
            // Ans[7]. A pair above 7F, such as "FF", parses to 255 and the byte cast stores -1.
            String h = Answer.substring(i, i + 2);
            Ans[i / 2] = (byte) (Integer.parseInt(h, 16));
            }                     	            
        dispose();
    	}
    }

  /**
   * Обработчик выбора кнопки Cancel
   * @param e ActionEvent
   */
  void jButtonCancel_actionPerformed(ActionEvent e) 
    {
    // Cancel leaves Ans as it was and disposes, which ends the modal wait.
    resDlg = 2;
    dispose();
    }  
  
  /** размещаем диалог по центру экрана и показываем его, пока идет проверка карты**/
  void SetInCentre(CardToken InputCard)
    {
    // Centres the dialog, capping its size at the screen size for the arithmetic only: a 285x175
    // dialog on a 1920x1080 screen goes to (817, 452) after integer division.
    Dimension ScrSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension DlgSize = this.getSize();
    if (DlgSize.height > ScrSize.height) DlgSize.height = ScrSize.height;
    if (DlgSize.width > ScrSize.width)   DlgSize.width = ScrSize.width;
    this.setLocation((ScrSize.width - DlgSize.width) / 2, (ScrSize.height - DlgSize.height) / 2);
    try 
      {        
      // The card and the timer are active only while the modal setVisible blocks; the finally
      // block stops the timer and clears card even if showing the dialog throws.
      card = InputCard;
      timer.start();
      this.setVisible(true);        
      }
    finally 
      {        
      timer.stop();
      card = null;
      }
    }    
	}
