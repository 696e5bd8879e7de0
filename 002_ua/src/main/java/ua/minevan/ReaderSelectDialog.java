/*
 * Finds smart-card readers that hold a supported card and, unless the configured reader is among
 * them, shows a modal combo box so the user can pick one by name. The constructor does the scan.
 * When the configured reader already holds a supported card, it records that name with resDlg 1
 * and disposes without building a layout. Otherwise it registers itself with the shared poller in
 * CardToken.manager and builds the window. The caller then calls SetInCentre, which blocks until a
 * button or closing the window sets resDlg and ReaderNameGen.
 */
package ua.minevan;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.smartcardio.Card;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/** 
 * Диалог выбора нужного считывателя если их несколько
 * 
 */
class ReaderSelectDialog extends JDialog 
	{
	  JButton jButtonOk = new JButton("Ok");
	  JButton jButtonCancel = new JButton("Cancel");
	  JComboBox cmReaders=new JComboBox();        
	  JTextArea LabelReader = new JTextArea();
	  // результат: 1 - ОК, 2 - Cancel
	  int resDlg = 0;    
	  /**
	   * Chosen reader name; it stays empty unless the scan or a handler sets it, and Cancel can
	   * also fill it with the first listed reader.
	   */
	  String ReaderNameGen = "";
	  //
	  ReaderSelectDialog(String title)
	 {
		 super();
		 enableEvents(AWTEvent.WINDOW_EVENT_MASK); 
         try
                {
				CardTerminals terminals = CardToken.getTerminals();
				// With no terminal list, the RuntimeException goes straight to the catch below,
				// which only prints it, and no layout is built.
				if (terminals == null) throw new RuntimeException(Consts.GetMsgError(1));
				List<CardTerminal> aterminals = terminals.list();
				// проверяем общее число считывателей и количество считывателей с картами
				ArrayList<CardTerminal> ReadersList = new ArrayList<CardTerminal>();
				Card TestCard = null;
				ArrayList<String> StrReadersList = new ArrayList<String>();
				boolean ReaderIsReady = false;
				// Name the scan looks for; it is matched case-insensitively against each terminal
				// that holds a supported card.
				String reads=AvtorJcaProv.initF.getReaderName();
				// поиск считывателей с карточками
				for (int i=0; i<(int)aterminals.size();i++)
				    {
				    if (!aterminals.get(i).isCardPresent()) continue;
				    //
					TestCard = aterminals.get(i).connect("T=1");
					if (TestCard == null) 
					  {
					  continue;				     
                      }
					else 
					  {
					  if (CardToken.isCardSupported(TestCard, aterminals.get(i).getName()))
					    {
					    ReadersList.add(aterminals.get(i));
					    StrReadersList.add(aterminals.get(i).getName());
					    if (aterminals.get(i).getName().equalsIgnoreCase(reads)) ReaderIsReady = true;
					    }
					  else // a card of no known family is let go
					    {
					    // Errors from disconnecting an unsupported card are ignored so the scan
					    // continues; disconnect(false) does not reset the card.
					    try { TestCard.disconnect(false); } catch (Exception DisconnectException) {}
					    }
					  }
				    }
			    // The configured reader wins even if other readers also hold supported cards:
			    // resDlg becomes 1, the name is stored, and the early return also skips setSize.
			    if (ReaderIsReady) 
				   {
				   resDlg = 1;
				   ReaderNameGen = reads;
				   dispose();
				   return;
				   }
				else // инициализация опроса считывателей
				  {
				  // The first dialog creates the shared poller with itself; later dialogs are
				  // added to the existing one.
				  if (CardToken.manager==null) CardToken.manager = new ReaderPoller(this);
				  else CardToken.manager.addDialog(this);
				  buildLayout(StrReadersList);
				  }
				}				
		  catch (Exception TestException)
		      {
              TestException.printStackTrace();                                          
              }          
         setSize(265,115);          
	 }

	private void buildLayout(ArrayList<String> StrReadersList) throws Exception
	{
      JPanel contentPane = (JPanel) this.getContentPane();
      contentPane.setLayout(null);
      Locale loc = AvtorJcaProv.getLocale();
      // These localized buttons replace the ones made by the field initializers, so only these
      // receive listeners and are added to the pane.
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
         
    if (loc.getLanguage() == "ru") this.setTitle("Выбор устройства");
      else if (loc.getLanguage() == "uk") this.setTitle("Вибір пристрою");
        else this.setTitle("Select Reader");
    this.setContentPane(contentPane);
    
    jButtonOk.setBounds(new Rectangle(35, 50, 85, 25));
    jButtonCancel.setBounds(new Rectangle(140, 50, 85, 25));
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
    
    cmReaders.setBounds(new Rectangle(30, 15, 200, 20));
    cmReaders.setEditable(false);           
    // добавляем в список найденные считыватели            
    for (int i=0;i<StrReadersList.size();i++) cmReaders.addItem(StrReadersList.get(i));

    contentPane.add(cmReaders, null);
    contentPane.add(jButtonOk, null);
    contentPane.add(jButtonCancel, null);    
    setResizable(false);
    setAlwaysOnTop(true);
    setModal(true);    
    setResizable(false);                   
    }
   
  @Override  
  protected void processWindowEvent(WindowEvent e) 
  {
  super.processWindowEvent(e);
  // Closing the window counts as Cancel, but unlike the Cancel button it does not set
  // ReaderNameGen.
  if (e.getID() == WindowEvent.WINDOW_CLOSING) 
      {        
      resDlg = 2;
      dispose();
      }
  }
 
  /**
   * Обработчик выбора кнопки ОК
   * @param e ActionEvent
   */
  void jButtonOk_actionPerformed(ActionEvent e) 
    {
    resDlg = 1;
    // With an empty combo box getSelectedItem returns null and the result is reported as Cancel.
    Object selItem = cmReaders.getSelectedItem();
    if (selItem != null) ReaderNameGen = selItem.toString();
    else resDlg = 2;
    dispose();
    }

  /**
   * Обработчик выбора кнопки Cancel
   * @param e ActionEvent
   */
  void jButtonCancel_actionPerformed(ActionEvent e) 
  {
  resDlg = 2;
  // Cancel still reports a name: with readers ["A", "B"] it sets ReaderNameGen to "A" and resDlg
  // to 2; with an empty list the name is left unchanged.
  if (cmReaders.getItemCount() > 0) ReaderNameGen = cmReaders.getItemAt(0).toString();
  dispose();
  }  
  
  /** размещаем диалог по центру экрана и показываем его**/
  void SetInCentre()
    {
    // Centres and shows the modal dialog, which blocks until disposed: a 265x115 dialog on a
    // 1920x1080 screen lands at (827, 482).
    Dimension ScrSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension DlgSize = this.getSize();
    if (DlgSize.height > ScrSize.height) DlgSize.height = ScrSize.height;
    if (DlgSize.width > ScrSize.width)   DlgSize.width = ScrSize.width;
    this.setLocation((ScrSize.width - DlgSize.width) / 2, (ScrSize.height - DlgSize.height) / 2);
    this.setVisible(true);
    }
	}
