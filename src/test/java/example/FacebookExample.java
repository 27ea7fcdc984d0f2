/*
 * Runs the whole flow once against the local GraphServer and prints the fetched user details. The
 * await counts are cumulative, because calls is never cleared here: 1 after login, 2 after the
 * friend list and 3 after the score post.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.helper.facebook.FacebookHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.FacebookPages;
import stubs.GameActivity;
import stubs.GraphServer;
import stubs.ShadowFacebookHelper;

/** The game's part: logs in, gets the friends who play, posts the score and logs out. */
@RunWith(RobolectricTestRunner.class)
public class FacebookExample {
  @Test
  public void run() throws Exception {
    GraphServer.start();
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
    GameActivity game = Robolectric.setupActivity(GameActivity.class);

    FacebookHelper.loginToFacebook();
    FacebookPages.logIn(game, "ANN_TOKEN", "email,public_profile");
    ShadowFacebookHelper.await(1);
    System.out.println("user " + FacebookHelper.getUserName() + ", id " + FacebookHelper.getUserFBID()
        + ", email " + FacebookHelper.getUserEmailID());
    FacebookHelper.getFriendList();
    ShadowFacebookHelper.await(2);
    FacebookHelper.postScore();
    ShadowFacebookHelper.await(3);
    // Logout is not awaited, because its callback is recorded before logoutFromFacebook returns,
    // as FacebookHelperTest shows.
    FacebookHelper.logoutFromFacebook();
  }
}
