/*
 * Stand-in for the Cocos2d-x engine's view, which is not rebuilt here. The game makes one; queueEvent
 * runs the event at once, in place of the engine's GL thread.
 */
package org.cocos2dx.lib;

import android.content.Context;

public class Cocos2dxGLSurfaceView {
  private static Cocos2dxGLSurfaceView instance;

  public Cocos2dxGLSurfaceView(Context context) {
    instance = this;
  }

  public static Cocos2dxGLSurfaceView getInstance() {
    return instance;
  }

  public void queueEvent(Runnable event) {
    event.run();
  }
}
