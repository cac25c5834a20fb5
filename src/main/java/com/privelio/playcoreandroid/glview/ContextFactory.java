/*
 * Creates and destroys the GL view's EGL context, requesting an OpenGL ES 1 context and logging
 * any EGL errors raised around its creation.
 */
package com.privelio.playcoreandroid.glview;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class ContextFactory implements GLSurfaceView.EGLContextFactory
{
    /**
     * EGL_CONTEXT_CLIENT_VERSION; paired with glesVersion in the attribute list, it asks for an ES
     * 1.x context.
     */
    private static int clientVersionAttr = 0x3098;
    private static int glesVersion = 1;
    
    @Override
    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig)
    {
        // Clears and logs errors left by earlier calls, so the check after creation reports only
        // errors from eglCreateContext.
        checkEglError("Before eglCreateContext", egl);
        int[] attrib_list = {clientVersionAttr, glesVersion, EGL10.EGL_NONE };
        
        EGLContext context = egl.eglCreateContext( display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list );
        
        checkEglError("After eglCreateContext", egl);
        
        return context;
    }

    @Override
    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context)
    {
        egl.eglDestroyContext( display, context );
    }
    
    private static void checkEglError(String prompt, EGL10 egl)
    {
        int error;

        // Logs each error returned. eglGetError resets to EGL_SUCCESS after reporting, which ends
        // the loop.
        while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS)
        {
            Log.e("EGLContextFactory", String.format("%s: EGL error: 0x%x", prompt, error));
        }
    }
}
