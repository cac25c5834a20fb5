package com.privelio.playcoreandroid.glview.pc;

import android.content.Context;

import com.privelio.playcoreandroid.glview.GLView;

/**
 * The GL view used where the EGL context can't be kept across pauses: the same view, whose
 * renderer reinitialises the native core on each new surface.
 */
public class PCGLView extends GLView
{
	public PCGLView(Context context)
	{
		super(context);
	}
}
