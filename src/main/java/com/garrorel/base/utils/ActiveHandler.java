/*
 * Holds runnables back while paused. postActive appends them in order to the buffer instead of
 * posting, and resume clears the flag and posts the buffered runnables first in, first out,
 * emptying the buffer.
 */
package com.garrorel.base.utils;

import android.os.Handler;

import java.util.Vector;

public class ActiveHandler extends Handler {
	private boolean paused;
	
	final Vector<Runnable> runnablesQueueBuffer=new Vector<Runnable>();
	
	public final void pause(){
		paused=true;
	}

    public final void resume(){
		paused=false;
		while(runnablesQueueBuffer.size()>0){
            Runnable runnable= runnablesQueueBuffer.elementAt(0);
            runnablesQueueBuffer.removeElementAt(0);
			post(runnable);
		}
	}

    public boolean postActive(Runnable r) {
        if (paused) {
            runnablesQueueBuffer.add(r);
        }
        else return super.post(r);
        // False here means the runnable was buffered rather than posted.
        return false;
    }
}
