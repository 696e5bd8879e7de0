/*
 * Records one card terminal, its name, a copy of the given data and an owning CardToken, then
 * starts a daemon thread that sleeps in 200 ms steps until an exception such as interruption ends
 * it.
 */
package ua.minevan;

import javax.smartcardio.CardTerminal;

class TerminalWatcher implements Runnable {
  Thread thread;
  CardTerminal terminal = null;
  String terminalName = "";
  byte[] data = null;
  CardToken owner = null;
  static int pollIntervalMs = 200;

  TerminalWatcher ( final CardTerminal terminal, final byte[] data, CardToken owner ) {
    this.terminal = terminal;
    this.owner = owner;
    terminalName = this.terminal.getName();
    // A null data array throws NullPointerException here, before any thread starts.
    this.data = new byte[data.length];
    System.arraycopy( data, 0, this.data, 0, data.length );
    thread = new Thread( this );
    thread.setDaemon( true );
    thread.start();
  }

  @Override
  public void run () {
    try {
      while( true ) {
        Thread.sleep(200L);
      }
    }
    catch ( Exception ex ) {
    }
  }
}
