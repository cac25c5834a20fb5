package com.privelio.playcoreandroid.glview;

import android.opengl.GLSurfaceView;
import android.os.Build;

/**
 * Keeping the EGL context across pauses needs GLSurfaceView.setPreserveEGLContextOnPause, which
 * the platform has from Honeycomb (API 11) on.
 */
public class GLutil
{
	public static boolean canPreserveEGLContext()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
	
	public static void preserveEGLContext(GLSurfaceView view)
	{
		view.setPreserveEGLContextOnPause(true);
	}
}
