package ua.minevan;

import java.util.concurrent.atomic.AtomicInteger;

/** рекурсивная блокировка (мьютекс)*/
class RecursiveLock 
    {
    // ссылка на мьютексе - нить, захватившую его
    private Thread owner = null;
    // счетчик захватов семафора в данной нити    
    private AtomicInteger holdCount = new AtomicInteger(0);
    // порог уровня команды, начиная с которого последний захват не снимается
    private static int minReleaseLevel = 0;
    
    public final synchronized void lock() throws InterruptedException
        {
        // A pending interrupt is consumed and reported before any waiting starts.
        if (Thread.interrupted()) 
            throw new InterruptedException();
        // Reentrant: the owning thread only raises the count and never waits on itself.
        if (owner == Thread.currentThread()) 
            {
            holdCount.incrementAndGet();
            return;
            }
        // Looping guards against spurious wakeups and against another thread taking the lock
        // first.
        while (owner != null) 
            wait();
        owner = Thread.currentThread();
        holdCount.incrementAndGet();
        }

    /** 
     * снятие одного захвата; возвращает true без снятия, если захват последний
     * и уровень команды не ниже порога
     **/
    public final synchronized boolean tryUnlock(int command)
        {
        if (owner == Thread.currentThread()) 
            {
            // The last hold is kept when command is at or above the threshold; with the threshold
            // at 0, any non-negative command keeps it, so only a negative command can fully
            // release the lock.
            if((holdCount.get() == 1) && (command >= minReleaseLevel)) 
                return true;
            holdCount.decrementAndGet();
            if (holdCount.get() == 0) 
                {
                owner = null;
                // notify wakes a single waiter, which is enough because only one thread can become
                // owner.
                notify();
                }            
            }
        else 
            {
            // A thread that does not own the lock may not unlock it, even to drop a hold.
            throw new IllegalStateException("mx: not the owner");
            }
        return false;
        }
    
    public final int getHoldCount()
        {
        // Read without synchronization; the value can change straight after, so it only informs
        // and does not prove ownership.
        return holdCount.get();
        }    
    
    }
