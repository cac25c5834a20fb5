package com.privelio.playcoreandroid.glview;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.privelio.pizzaboy.PizzaBoyNative;

public class GLView extends GLSurfaceView
{
    private ContextFactory contextFactory;
    private ConfigChooser configChooser;
    private GLViewRenderer renderer;
    
    public GLView(Context context)
    {
    	super(context);
    	init();
    }
    
	private void init()
	{
		// Sets up the context factory.
        contextFactory = new ContextFactory();
        
        // Give opengl a chance to decide which config to use
		configChooser = new ConfigChooser();
               
       // Sets up the renderer
        renderer = new GLViewRenderer();
        
        // Attach the interfaces to the GL View
        setEGLContextFactory( contextFactory );
        // GLSurfaceView requires the config chooser and context factory to be set before
        // setRenderer.
        setEGLConfigChooser( configChooser );
        setRenderer( renderer );
                
        // So that frames are updated automatically
		setRenderMode( GLSurfaceView.RENDERMODE_CONTINUOUSLY );
	}
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
    	// Ignores the parent's measure specs and always sizes the view to the native LCD width and
    	// height.
    	setMeasuredDimension( PizzaBoyNative.lcdWidth, PizzaBoyNative.lcdHeight );
    }
	
}
