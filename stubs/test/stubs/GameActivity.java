/*
 * Stand-in for the Cocos2d-x game's activity: it makes the engine's view, starts FacebookHelper and
 * forwards its activity results, as the game does.
 */
package stubs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.helper.facebook.FacebookHelper;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class GameActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    new Cocos2dxGLSurfaceView(this);
    FacebookHelper.initFacebookHelper(this);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    FacebookHelper.onActivityResult(requestCode, resultCode, data);
  }
}
