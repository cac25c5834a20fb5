package com.privelio.playcoreandroid.glview;

import android.opengl.GLSurfaceView;

import com.privelio.pizzaboy.PizzaBoyNative;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLViewRenderer implements GLSurfaceView.Renderer
{
	/**
	 * frameEndTime starts at 0, so the first frame's gap is huge and no sleep happens.
	 */
	private long frameStartTime = 0;
	private long frameEndTime = 0;
	
    @Override
    public void onDrawFrame(GL10 gl)
    {
    	PizzaBoyNative.update();
    	
		frameStartTime = System.nanoTime();
		
		// Only lock to 60fps if the framerate goes higher than that.
		// Otherwise use the devices specific frame rate which is already locked.
		long frameTime = frameStartTime - frameEndTime;
		// The target is 15666666 ns, about 1 ms under 1/60 s. For example, 10 ms elapsed gives a
		// sleep of 5 ms plus 666666 ns.
		if( frameTime < 15666666 )
		{
			frameTime = 15666666 - frameTime;
						
			// Split the remaining time into milliseconds and leftover nanoseconds for Thread.sleep.
			long milliSeconds = 0;
			int nanoSeconds = 0;
			
			// Thread.sleep accepts nanos only in 0–999999, so the time is split into whole
			// milliseconds and a remainder.
			if( frameTime >= 1000000 )
			{
				milliSeconds = frameTime / 1000000;
				nanoSeconds = (int) (frameTime - ( 1000000 * milliSeconds ));				
			}
			else
			{
				nanoSeconds = (int) frameTime;
			}
			
			try
			{
				Thread.sleep( milliSeconds, nanoSeconds );
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		frameEndTime = System.nanoTime();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        // Reinitializes native code with the LCD size on every surface change. The width and
        // height passed in are not used.
        PizzaBoyNative.init( PizzaBoyNative.lcdWidth, PizzaBoyNative.lcdHeight );
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
    }
}
