/*
 * Polls CardToken.openTokens on a daemon thread every pollIntervalMs and sets closed on any open
 * token idle for longer than maxAgeMs. The thread ends once the list is empty or every token in it
 * is closed, or when it is interrupted.
 */
package ua.minevan;

//performs periodical token-check to control timeout
//works until no open tokens exist

class TimeoutWatcher implements Runnable {
  long pollIntervalMs = 50;
  long maxAgeMs = 500; //may be overridden by the provider's init parameters
  Thread worker;

  TimeoutWatcher() {
    worker = new Thread(this);
    worker.setDaemon(true);
    worker.start();
    // maxAgeMs is replaced after the thread has started. The loop reads it only after its first
    // sleep.
    if (AvtorJcaProv.initF != null) {
      maxAgeMs = AvtorJcaProv.initF.getTimeout();
    }
  }

  @Override
  public void run() {
    try {
      while (true) {
        Thread.sleep(pollIntervalMs);
        
        if (CardToken.openTokens.size() == 0) {
          break;
        }
        boolean allClosed = true;
        for (int i=0; i<CardToken.openTokens.size(); i++) {
          if (!CardToken.openTokens.get(i).closed) {
            allClosed = false;
            break;
          }
        }
        if (allClosed) {
          break;
        }
        // check all tokens
        for (int i=0; i<CardToken.openTokens.size(); i++) {
          CardToken session = CardToken.openTokens.get(i);
          if (session == null || session.closed) {
            continue;
          }
  
          // A token with no recorded activity never expires here; instead its retryCount grows by
          // one per poll.
          if (session.lastActivity == 0) {
            session.retryCount++;
            continue;
          }
  
          // With maxAgeMs at 500, a token last active 520 ms ago is closed on this poll. Closing
          // can lag the limit by up to one poll interval.
          if ((System.currentTimeMillis() - session.lastActivity) > maxAgeMs) {
            session.closed = true;
          }
        }
      } // while
    } catch (InterruptedException inte) {
    } // just exit
  }
}
