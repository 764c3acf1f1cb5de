/*
 * Timer task that counts its runs in i and calls CHandler.PtHandler.OnTimer on each run.
 */
package com.zallator.whisplib;

import java.util.TimerTask;

class TimerMessage extends TimerTask {
    int i=0;
      
    public TimerMessage() {
        super();
        
        
    }
  
    public void run() 
    {
        i++; 
        CHandler.PtHandler.OnTimer();
    }

}
