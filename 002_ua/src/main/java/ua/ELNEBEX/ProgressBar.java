/*
 * Shows a small, fixed-size, always-on-top window containing a progress bar that runs from 0 to a
 * given item total. The caller constructs it, calls show to centre it, then calls updateProgress
 * once per finished item; the last call closes the window.
 */
package ua.ELNEBEX;

import java.awt.Container;
import java.awt.Event;

import javax.swing.JFrame;
import javax.swing.JProgressBar;

public class ProgressBar extends JFrame
{
    
    //******************************************************************************************************************
    private int Max, Count;
    private static final int FrameBottom = 32;
    private JProgressBar pb = null;

    //******************************************************************************************************************
    public ProgressBar(String Title, int TotalItems)
    {
        super(Title);
        pb = new JProgressBar();
        pb.setMinimum(0);
        pb.setMaximum(TotalItems);
        pb.setStringPainted(true);
        Container cp = getContentPane();
        cp.add(pb);

        Count=0;
        Max=TotalItems;
        setResizable(false);
        setAlwaysOnTop(true);
        // addNotify creates the native peer so that getInsets returns the real border sizes used
        // on the next line; before that, the insets are zero.
        addNotify();
        // The client area is 379 by FrameBottom (32) pixels, plus whatever the window borders take
        // up.
        setSize(getInsets().left+getInsets().right+379, getInsets().top+getInsets().bottom+FrameBottom);
        pb.setPreferredSize(getSize());
    }

    //******************************************************************************************************************
    public synchronized void show()
    { 
        // Passing null centres the window on the screen.
        setLocationRelativeTo(null);
        super.show();
    }
    
    //******************************************************************************************************************
    public void updateProgress()
    {
        if (pb==null) return;
        Count++;
        // The final item closes the window instead of painting a full bar. With 3 items, the first
        // two calls show 1 and 2, and the third call disposes the window.
        if (Count == Max)
        {
        	dispose();
        }
        else
        {
        	pb.setValue(Count);
        }
    }

    //******************************************************************************************************************
    public boolean handleEvent(Event event) 
    {
       // In the old AWT event hook, closing the window disposes it.
       if (event.id == Event.WINDOW_DESTROY) 
       {
            dispose();
            return true;
       } 
       else
       {
            return super.handleEvent(event);
       }
    } 

}
