/*
 * Chooses the EGL framebuffer config for the GL view: the RGBA 8888 config with the deepest depth
 * buffer among those EGL reports. chooseConfig asks EGL for matching configs in two passes and
 * reads each config's sizes through getConfigAttrib. It then has logConfig write every attribute
 * of the chosen config as warnings.
 */
package com.privelio.playcoreandroid.glview;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class ConfigChooser implements GLSurfaceView.EGLConfigChooser
{
    private static int glesVersion = 1;
    private static int depthSize = 4;
    
    /**
     * These are minimum sizes for EGL's own filtering. The loop in chooseConfig then keeps only
     * exact 8-bit channels, so the 4s just widen the list it scans.
     */
    private static int[] configAttribs =
    {
        EGL10.EGL_RED_SIZE, 4,
        EGL10.EGL_GREEN_SIZE, 4,
        EGL10.EGL_BLUE_SIZE, 4,
        EGL10.EGL_RENDERABLE_TYPE, ConfigChooser.glesVersion,
        EGL10.EGL_NONE
    };

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
    {
        // Get the number of EGL configs available
        int[] num_config = new int[1];
        // The first call passes no array and only fills num_config with the count, which sizes the
        // array for the second call.
        egl.eglChooseConfig(display, ConfigChooser.configAttribs, null, 0, num_config);
                
        int numConfigs = num_config[0];

        EGLConfig[] configs = new EGLConfig[numConfigs];

        egl.eglChooseConfig(display, ConfigChooser.configAttribs, configs, numConfigs, num_config);

        
        EGLConfig bestConfig = null;
        int bestDepth = 0;
                
        // Only configs with exactly 8 bits per channel count, and only a strictly larger depth
        // replaces the pick. With depths 16 and 24 the 24 config wins, and a tie keeps the earlier
        // one. A depth of 0 is never picked, so the result can be null.
        for (EGLConfig config : configs)
        {
            int d = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
            int r = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
            int g = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
            int b = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
            int a = getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);

            if ( r == 8 && g == 8 && b == 8 && a == 8 && d > bestDepth)
            {
                bestDepth = d;
                bestConfig = config;
            }
        }
        
        logConfig( egl, display, bestConfig );
        
        return bestConfig;
    }
    
    /**
     * A scratch buffer reused by every attribute query on this instance.
     */
    private int[] attribValue = new int[1];
    private int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attrib, int defaultVal)
    {
        // A failed query reads as 0, which the 8-bit channel checks reject.
        if (egl.eglGetConfigAttrib(display, config, attrib, attribValue))
        {
            return attribValue[0];
        }
        return 0;
    }
    
    private void logConfig( EGL10 egl, EGLDisplay display, EGLConfig config )
    {
    	// Each attribute is paired by index with its name in xlat, so both arrays must keep the
    	// same order and length.
    	int[] attributes =
    	{        
    		EGL10.EGL_BUFFER_SIZE,
    		EGL10.EGL_ALPHA_SIZE,
    		EGL10.EGL_BLUE_SIZE,
    		EGL10.EGL_GREEN_SIZE,
    		EGL10.EGL_RED_SIZE,
    		EGL10.EGL_DEPTH_SIZE,
    		EGL10.EGL_STENCIL_SIZE,
    		EGL10.EGL_CONFIG_CAVEAT,
    		EGL10.EGL_CONFIG_ID,
    		EGL10.EGL_LEVEL,
    		EGL10.EGL_MAX_PBUFFER_HEIGHT,
    		EGL10.EGL_MAX_PBUFFER_PIXELS,
    		EGL10.EGL_MAX_PBUFFER_WIDTH,
    		EGL10.EGL_NATIVE_RENDERABLE,
    		EGL10.EGL_NATIVE_VISUAL_ID,
    		EGL10.EGL_NATIVE_VISUAL_TYPE,
    		0x3030, // EGL_PRESERVED_RESOURCES
    		EGL10.EGL_SAMPLES,
    		EGL10.EGL_SAMPLE_BUFFERS,
    		EGL10.EGL_SURFACE_TYPE,
    		EGL10.EGL_TRANSPARENT_TYPE,
    		EGL10.EGL_TRANSPARENT_RED_VALUE,
    		EGL10.EGL_TRANSPARENT_GREEN_VALUE,
    		EGL10.EGL_TRANSPARENT_BLUE_VALUE,
    		EGL14.EGL_BIND_TO_TEXTURE_RGB,
    		EGL14.EGL_BIND_TO_TEXTURE_RGBA,
    		EGL14.EGL_MIN_SWAP_INTERVAL,
    		EGL14.EGL_MAX_SWAP_INTERVAL,
    		EGL10.EGL_LUMINANCE_SIZE,
    		EGL10.EGL_ALPHA_MASK_SIZE,
    		EGL10.EGL_COLOR_BUFFER_TYPE,
    		EGL10.EGL_RENDERABLE_TYPE,
    		EGL14.EGL_CONFORMANT
    		};

    	  // Here's an array of the same length with the printable strings for each attribute
    	String[] xlat =
    	{        
    		"EGL_BUFFER_SIZE",
    		"EGL_ALPHA_SIZE",
    		"EGL_BLUE_SIZE",
    		"EGL_GREEN_SIZE",
    		"EGL_RED_SIZE",
    		"EGL_DEPTH_SIZE",
    		"EGL_STENCIL_SIZE",
    		"EGL_CONFIG_CAVEAT",
    		"EGL_CONFIG_ID",
    		"EGL_LEVEL",
    		"EGL_MAX_PBUFFER_HEIGHT",
    		"EGL_MAX_PBUFFER_PIXELS",
    		"EGL_MAX_PBUFFER_WIDTH",
    		"EGL_NATIVE_RENDERABLE",
    		"EGL_NATIVE_VISUAL_ID",
    		"EGL_NATIVE_VISUAL_TYPE",
    		"EGL_PRESERVED_RESOURCES",
    		"EGL_SAMPLES",
    		"EGL_SAMPLE_BUFFERS",
    		"EGL_SURFACE_TYPE",
    		"EGL_TRANSPARENT_TYPE",
    		"EGL_TRANSPARENT_RED_VALUE",
    		"EGL_TRANSPARENT_GREEN_VALUE",
    		"EGL_TRANSPARENT_BLUE_VALUE",
    		"EGL_BIND_TO_TEXTURE_RGB",
    		"EGL_BIND_TO_TEXTURE_RGBA",
    		"EGL_MIN_SWAP_INTERVAL",
    		"EGL_MAX_SWAP_INTERVAL",
    		"EGL_LUMINANCE_SIZE",
    		"EGL_ALPHA_MASK_SIZE",
    		"EGL_COLOR_BUFFER_TYPE",
    		"EGL_RENDERABLE_TYPE",
    		"EGL_CONFORMANT"
    		};
    	
    	int[] result = new int[1];
    	  
   		for (int i = 0; i < attributes.length; i++)
   		{
   			int attribute = attributes[i];
   			String name = xlat[i];
   			
   			if ( egl.eglGetConfigAttrib( display, config, attribute, result) )
   			{
   				// Logged at warning level under the EGLConfigChooser tag, one line per attribute.
   				Log.w("EGLConfigChooser", String.format("  %s: %d\n", name, result[0]));
   			}
   			else
   			{
	   			while (egl.eglGetError() != EGL10.EGL_SUCCESS);
   			}
   		}
    }
}
