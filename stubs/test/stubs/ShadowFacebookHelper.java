/*
 * Stand-in for the game's native (C++) side: takes FacebookHelper's six native callbacks, prints
 * each one and records them in order.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.helper.facebook.FacebookHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FacebookHelper.class)
public class ShadowFacebookHelper {
  public static final List<String> calls = new CopyOnWriteArrayList<String>();

  /** Runs the main looper until native code has had the given number of calls, 5 s at most. */
  public static List<String> await(int count) throws InterruptedException {
    for (int i = 0; i < 500 && calls.size() < count; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    return calls;
  }

  private static void record(String call) {
    System.out.println("native " + call);
    calls.add(call);
  }

  @Implementation
  protected static void yesNoDialogCallback(boolean isYes, int code) {
    record("yesNoDialogCallback(" + isYes + ", " + code + ")");
  }

  @Implementation
  protected static void nativeFriendListCallback(boolean isSuccessfull, String frndList) {
    record("nativeFriendListCallback(" + isSuccessfull + ", " + frndList + ")");
  }

  @Implementation
  protected static void nativeFBLoginCallback(boolean sucess) {
    record("nativeFBLoginCallback(" + sucess + ")");
  }

  @Implementation
  protected static void nativeFBLogoutCallback(boolean sucess) {
    record("nativeFBLogoutCallback(" + sucess + ")");
  }

  @Implementation
  protected static void nativePostScoreCallback(boolean isSuccessfull) {
    record("nativePostScoreCallback(" + isSuccessfull + ")");
  }

  @Implementation
  protected static void nativePostMessageOnWallCallback(boolean isSuccessfull) {
    record("nativePostMessageOnWallCallback(" + isSuccessfull + ")");
  }
}
