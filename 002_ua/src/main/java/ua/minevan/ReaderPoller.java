/*
 * Runs a daemon thread that, about every 100 ms, lists the card terminals and connects over T=1 to
 * each one holding a card. It gathers the names of readers whose card CardToken.isCardSupported
 * accepts and pushes that list into every registered ReaderSelectDialog's cmReaders combo box. The
 * loop ends once no open dialogs remain, then sets CardToken.manager to null.
 */
package ua.minevan;

import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;

class ReaderPoller implements Runnable {
  Thread thread;
  ArrayList<ReaderSelectDialog> dialogs = new ArrayList<ReaderSelectDialog>();

  /**
   * The thread starts at once, so the first dialog is registered before polling begins.
   */
  ReaderPoller ( ReaderSelectDialog dlg ) {
    dialogs.add( dlg );
    thread = new Thread( this );
    thread.setDaemon( true );
    thread.start();
  }

  public void addDialog ( ReaderSelectDialog dlg ) {
    dialogs.add(dlg);
  }

  @Override
  public void run(){
    try {
      ArrayList<String> oldReaders = new ArrayList<String>();
      do {
        synchronized ( this ) {
          wait( 100 );
        }
        ArrayList<String> actualReaders = new ArrayList<String>();
        try {
          CardTerminals terminals = null;
          // Any exception while listing or probing is swallowed, and the dialogs then get whatever
          // names were gathered before it, possibly none.
          terminals = CardToken.getTerminals();
          if ( terminals == null )
            throw new RuntimeException( Consts.GetMsgError( 1 ) );

          List <CardTerminal>terminalsList = ( List <CardTerminal>)terminals.list();
          List <CardTerminal>suitableTerminals = new ArrayList <CardTerminal>();
          Card card = null;
          for(int i = 0; i < terminalsList.size(); i++) {
            CardTerminal term = terminalsList.get(i);
            if (term.isCardPresent()) {
              try {
                // A reader whose connect fails is skipped. Connections to supported cards are kept
                // open, and only unsupported ones are disconnected.
                card = term.connect("T=1");
              }
              catch ( Exception ex ) {
                continue;
              }
              if ( card != null ) {
                if (CardToken.isCardSupported( card, term.getName()) ) {
                  suitableTerminals.add(term);
                  actualReaders.add(term.getName());
                }
                else { // a card of no known family is let go
                  try { card.disconnect(false); } catch ( Exception ex ) {}
                }
              }
            }
          }

        }
        catch ( Exception ex ) {
        }

        // refresh open dialogs, drop closed ones
        for(int i = 0; i < dialogs.size(); i++) {
          ReaderSelectDialog dlg = dialogs.get(i);
          // A dialog with resDlg <= 0 counts as open. Its combo box is rebuilt only when the name
          // list differs from the last pass, and the comparison is order-sensitive.
          if (dlg != null && dlg.resDlg <= 0) {
            if ( !oldReaders.equals(actualReaders) ) {
              dlg.cmReaders.removeAllItems();
              for (int j = 0; j < actualReaders.size(); j++)
                dlg.cmReaders.addItem(actualReaders.get(j));
            }
          }
          else {
            dialogs.remove(i);
            // Steps back because removal shifts the next dialog into index i.
            i--;
          }
        }
        // The snapshot is taken after the dialogs are updated, so change detection compares
        // consecutive passes.
        oldReaders = (ArrayList<String>)actualReaders.clone();
      } while (dialogs.size() != 0);
    }
    catch ( Exception ex ) {
    }
    CardToken.manager = null;
  }

}
