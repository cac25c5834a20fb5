/*
 * Turns an Android MotionEvent into per-pointer PizzaBoyNative.touchInput calls, each with the
 * pointer's coordinates and a state code. It then calls submitTouchInput once for every event,
 * including actions that no case handles. The first down and the last up report only the primary
 * pointer; moves and secondary-pointer changes resend every pointer.
 */
package com.privelio.playcoreandroid.touch;

import android.view.MotionEvent;

import com.privelio.pizzaboy.PizzaBoyNative;

public class TouchSystem {

    public static void onTouchEvent(MotionEvent event)
    {
        int pointerCount=event.getPointerCount();
        switch(event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                // First finger down: only the primary pointer is sent, with code 3.
                PizzaBoyNative.touchInput(event.getX(),event.getY(),3);
                break;
            case MotionEvent.ACTION_MOVE:
                // A move event carries all active pointers, so each one is sent with code 1.
                for(int i=0;i<pointerCount;i++)
                {
                    PizzaBoyNative.touchInput(event.getX(i),event.getY(i),1);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The pointer that just went down gets code 3 and the others get 1; with two
                // pointers and index 1 new, index 0 is sent with 1 and index 1 with 3.
                int downIndex=event.getActionIndex();
                for(int i=0;i<pointerCount;i++)
                {
                    if(downIndex==i)
                    {
                        PizzaBoyNative.touchInput(event.getX(i),event.getY(i),3);
                        continue;
                    }
                    PizzaBoyNative.touchInput(event.getX(i),event.getY(i),1);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The lifting pointer is still counted in this event, so it is sent with 0 and the
                // remaining pointers with 1.
                int upIndex=event.getActionIndex();
                for(int i=0;i<pointerCount;i++)
                {
                    if(upIndex==i)
                    {
                        PizzaBoyNative.touchInput(event.getX(i),event.getY(i),0);
                        continue;
                    }
                    PizzaBoyNative.touchInput(event.getX(i),event.getY(i),1);
                }
                break;
            case MotionEvent.ACTION_UP:
                PizzaBoyNative.touchInput(event.getX(),event.getY(),0);
                break;
        }
        // Also runs for cancel or other unmatched actions, which add no touchInput calls before
        // the submit.
        PizzaBoyNative.submitTouchInput();
    }
}
