package com.mivorio.dev712412.app997895;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second, from start until stop.
 */
public final class BlinkTimer implements Runnable {
	private static final long PERIOD = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	public BlinkTimer( Runnable tick ){
		this.tick = tick;
	}

	/**
	 * Starting a running timer changes nothing.
	 */
	public void start(){
		if( !running ){
			running = true;
			handler.postDelayed(this, PERIOD);
		}
	}

	public void stop(){
		running = false;
		handler.removeCallbacks(this);
	}

	@Override
	public void run(){
		tick.run();
		if( running ){
			handler.postDelayed(this, PERIOD);
		}
	}
}
