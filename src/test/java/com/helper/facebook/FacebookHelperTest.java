/*
 * Robolectric tests of FacebookHelper that run against the local GraphServer and the FacebookPages
 * playback of login and dialogs. Native code is replaced by ShadowFacebookHelper, whose static
 * calls list records each callback in order. setUp clears the active Session and its static
 * context so each test starts logged out, then builds a GameActivity, which initialises the
 * helper. Tests that need a login first open a session from a saved token, then drive one helper
 * call and await its recorded callback. Posted results are read back from GraphServer's static
 * maps.
 */
package com.helper.facebook;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.ShadowFacebookHelper.await;
import static stubs.ShadowFacebookHelper.calls;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebView;

import com.facebook.Session;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import stubs.FacebookPages;
import stubs.GameActivity;
import stubs.GraphServer;

@RunWith(RobolectricTestRunner.class)
public class FacebookHelperTest {
  private GameActivity game;

  @Before
  public void setUp() throws Exception {
    // start returns at once if the server is already running, so every test shares one server, and
    // its posted scores and feed carry over between tests.
    GraphServer.start();
    // Clearing the active session and the SDK's static context keeps anything left by an earlier
    // test's activity out of this one.
    Session.setActiveSession(null);
    ReflectionHelpers.setStaticField(Session.class, "staticContext", null);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
    // calls is static and shared by all tests, so it is emptied before the activity is built.
    calls.clear();
    // setupActivity runs onCreate, which makes the engine view and passes the game to
    // FacebookHelper.initFacebookHelper.
    game = Robolectric.setupActivity(GameActivity.class);
  }

  /**
   * Writes a token that is valid for one hour (3600000 ms) into the SDK's shared-preferences token
   * cache, where openActiveSession finds it without a login screen.
   */
  private void saveToken(String token) {
    Bundle bundle = new Bundle();
    TokenCachingStrategy.putToken(bundle, token);
    TokenCachingStrategy.putExpirationMilliseconds(bundle, System.currentTimeMillis() + 3600000);
    TokenCachingStrategy.putLastRefreshDate(bundle, new Date());
    new SharedPreferencesTokenCachingStrategy(game).save(bundle);
  }

  /**
   * Opens a session from a saved token and waits for up to one recorded callback (await gives up
   * after about 5 s). It then empties calls so the test's own assertions see only later callbacks.
   */
  private void openSession(String token) throws InterruptedException {
    saveToken(token);
    // Emptied before opening, so await(1) counts only the callbacks of this opening.
    calls.clear();
    FacebookHelper.openActiveSession();
    await(1);
    calls.clear();
  }

  /**
   * Starts the helper's login, plays the login screen through FacebookPages and gives the scope
   * that the login page asked for.
   */
  private String loginThroughScreen(String token, String grantedScopes) {
    FacebookHelper.loginToFacebook();
    return FacebookPages.logIn(game, token, grantedScopes);
  }

  /**
   * Checks that the newest dialog is showing full screen and that its web view loaded a path
   * ending in /dialog/ plus the action, then gives that web view.
   */
  private WebView dialogPage(String action) {
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    // Masking with FLAG_FULLSCREEN tests only that bit, whatever other window flags are set.
    assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        dialog.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    WebView page = FacebookPages.page(dialog);
    // The loaded URL is the assertion message, so a failure shows what was loaded.
    assertTrue(shadowOf(page).getLastLoadedUrl(), Uri.parse(shadowOf(page).getLastLoadedUrl())
        .getPath().endsWith("/dialog/" + action));
    return page;
  }

  /** Plays the dialog's page sending the redirect, and gives what FacebookHelper logged of it. */
  private String redirect(WebView page, String url) {
    // Clearing first makes the last FB_HELPER entry afterwards the one written for this redirect.
    ShadowLog.clear();
    FacebookPages.redirect(page, url);
    List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FB_HELPER");
    // Throws IndexOutOfBoundsException if nothing was logged under the tag.
    return logs.get(logs.size() - 1).msg;
  }

  @Test
  public void loginToFacebookThroughLoginScreenFetchesUserDetails() throws Exception {
    // The page asked only for email, even though the user grants both email and public_profile.
    assertEquals("email", loginThroughScreen("ANN_TOKEN", "email,public_profile"));
    assertEquals(singletonList("nativeFBLoginCallback(true)"), await(1));
    assertEquals("AnnLee", FacebookHelper.getUserName());
    assertEquals("1001", FacebookHelper.getUserFBID());
    assertEquals("ann.lee@example.com", FacebookHelper.getUserEmailID());
  }

  @Test
  public void loginWithoutEmailPermissionOpensSessionWithoutCallback() throws Exception {
    // When only public_profile is granted, the session is still valid, but no login callback
    // arrives within await's wait.
    loginThroughScreen("ANN_TOKEN", "public_profile");
    assertTrue(FacebookHelper.isSessionValid());
    assertTrue(await(1).isEmpty());
  }

  @Test
  public void loginWithGraphErrorOnMeFails() throws Exception {
    // BAD_TOKEN is not in the server's data, so GraphServer answers with its OAuth error and login
    // reports false.
    loginThroughScreen("BAD_TOKEN", "email,public_profile");
    assertEquals(singletonList("nativeFBLoginCallback(false)"), await(1));
  }

  @Test
  public void userWithoutEmailGetsNameAtGmail() throws Exception {
    openSession("BO_TOKEN");
    FacebookHelper.fetchUserDetails();
    assertEquals(singletonList("nativeFBLoginCallback(true)"), await(1));
    assertEquals("BoTan@gmail.com", FacebookHelper.getUserEmailID());
  }

  @Test
  public void openActiveSessionReopensSavedTokenWithoutUi() throws Exception {
    List<Runnable> glEvents = new ArrayList<Runnable>();
    // This second view replaces the one GameActivity made as the stub's instance, and it keeps
    // queued events instead of running them. The test can then show that the login callback goes
    // only through the GL queue.
    new Cocos2dxGLSurfaceView(game) {
      @Override
      public void queueEvent(Runnable event) {
        glEvents.add(event);
      }
    };
    saveToken("ANN_TOKEN");
    FacebookHelper.openActiveSession();
    // Idling the main looper lets the session open from the cached token, with no login screen.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(FacebookHelper.isSessionValid());
    // Nothing is recorded yet, because the callback waits in glEvents until the events are run.
    assertTrue(calls.isEmpty());
    glEvents.forEach(Runnable::run);
    assertEquals(singletonList("nativeFBLoginCallback(true)"), calls);
  }

  @Test
  public void openActiveSessionWithoutSavedTokenStaysClosedWithoutUi() throws Exception {
    FacebookHelper.openActiveSession();
    shadowOf(Looper.getMainLooper()).idle();
    // Without a saved token, opening starts no activity, so no login screen appears.
    assertNull(shadowOf(game).getNextStartedActivity());
    assertFalse(FacebookHelper.isSessionValid());
    assertTrue(calls.isEmpty());
  }

  @Test
  public void logoutClearsTokenSoSessionCannotReopen() throws Exception {
    openSession("ANN_TOKEN");
    FacebookHelper.logoutFromFacebook();
    // The logout callback is already recorded when logoutFromFacebook returns, without any looper
    // idling.
    assertEquals(singletonList("nativeFBLogoutCallback(true)"), calls);
    assertFalse(FacebookHelper.isSessionValid());
    FacebookHelper.openActiveSession();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(FacebookHelper.isSessionValid());
    // Only the logout callback is recorded, because reopening after logout finds no token and
    // gives no login callback.
    assertEquals(1, calls.size());
  }

  @Test
  public void getFriendListGivesFriendsWhoHaveTheGame() throws Exception {
    openSession("ANN_TOKEN");
    FacebookHelper.getFriendList();
    // Each friend name is followed by a semicolon in the list passed to native code, so the one
    // friend BoTan gives "BoTan;".
    assertEquals(singletonList("nativeFriendListCallback(true, BoTan;)"), await(1));
  }

  @Test
  public void postScoreIsKeptByServer() throws Exception {
    openSession("ANN_TOKEN");
    FacebookHelper.postScore();
    assertEquals(singletonList("nativePostScoreCallback(true)"), await(1));
    // The server keys scores by user id, and 1001 is the id of the user behind ANN_TOKEN.
    assertEquals("122", GraphServer.scores.get("1001"));
  }

  @Test
  public void postMessageOnWallIsKeptByServer() throws Exception {
    openSession("ANN_TOKEN");
    // feed is static and kept across tests, so it is emptied to put this post at index 0.
    GraphServer.feed.clear();
    FacebookHelper.postMessageOnWall();
    assertEquals(singletonList("nativePostMessageOnWallCallback(true)"), await(1));
    assertEquals("1001", GraphServer.feed.get(0).get("from"));
    assertEquals("Checkout my Friend Smash greatness!", GraphServer.feed.get(0).get("name"));
  }

  @Test
  public void graphErrorsGiveFalseCallbacks() throws Exception {
    Runnable[] jobs = { FacebookHelper::getFriendList, FacebookHelper::postScore,
        FacebookHelper::postMessageOnWall };
    List<String> results = new ArrayList<String>();
    for (Runnable job : jobs) {
      // A new BAD_TOKEN session is opened before each job so every request gets the OAuth error.
      // Because openSession leaves calls empty, await(1) gives just that job's callback, and the
      // failed friend list passes null.
      openSession("BAD_TOKEN");
      job.run();
      results.addAll(await(1));
    }
    assertEquals(Arrays.asList("nativeFriendListCallback(false, null)", "nativePostScoreCallback(false)",
        "nativePostMessageOnWallCallback(false)"), results);
  }

  @Test
  public void withoutOpenSessionNothingIsSent() throws Exception {
    FacebookHelper.getFriendList();
    FacebookHelper.postScore();
    FacebookHelper.postMessageOnWall();
    FacebookHelper.postMessageDialog("12.5");
    FacebookHelper.inviteFreind();
    // await waits its full 5 s here and finds no callback, and no dialog is shown either.
    assertTrue(await(1).isEmpty());
    assertNull(ShadowDialog.getLatestDialog());
  }

  @Test
  public void getAllScoresLogsEachUsersScore() throws Exception {
    openSession("ANN_TOKEN");
    FacebookHelper.postScore();
    await(1);
    FacebookHelper.getAllScores();
    // getAllScores gives no native callback, so the test polls the log for up to 500 × 10 ms,
    // about 5 s, until the score line appears.
    for (int i = 0; i < 500 && !logged("score usr score = 122"); i++) {
      Thread.sleep(10);
    }
    assertTrue(logged("score usr d = 1001"));
    // Ann is the first_name that GraphServer returns with each posted score.
    assertTrue(logged("score usr name = Ann"));
    assertTrue(logged("score usr score = 122"));
  }

  /**
   * True when any FB_HELPER log entry equals msg exactly.
   */
  private static boolean logged(String msg) {
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FB_HELPER")) {
      if (item.msg.equals(msg)) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void postMessageDialogShowsFeedWithScoreAndLogsResult() throws Exception {
    openSession("ANN_TOKEN");
    String[][] results = { { "fbconnect://success?post_id=1001_1", "Posted successfully" },
        { "fbconnect://cancel", "User cancelled post message" },
        { "fbconnect://success", "User cancelled message" },
        { "fbconnect://success?error_code=100&error_msg=Invalid", "Error in posting message = " } };
    for (String[] result : results) {
      FacebookHelper.postMessageDialog("12.5");
      WebView page = dialogPage("feed");
      // The score string given to postMessageDialog ends up in the feed dialog's description
      // parameter.
      assertTrue(Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("description")
          .contains("I just ran a 12.5 second pit stop"));
      assertTrue(redirect(page, result[0]).startsWith(result[1]));
    }
  }

  @Test
  public void inviteFreindShowsAppRequestsAndLogsResult() throws Exception {
    openSession("ANN_TOKEN");
    FacebookHelper.inviteFreind();
    WebView page = dialogPage("apprequests");
    Uri url = Uri.parse(shadowOf(page).getLastLoadedUrl());
    assertEquals("Onle One Level", url.getQueryParameter("title"));
    assertEquals("Check out this exciting game - Only One Level!", url.getQueryParameter("message"));
    // A success redirect that carries a request id and recipients is logged as posted.
    assertEquals("Posted successfully", redirect(page, "fbconnect://success?request=7&to=1002"));
  }

  @Test
  public void challengeContactStartsSmsIntent() {
    FacebookHelper.challengeContact("Beat 12.5!");
    Intent sms = shadowOf(game).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, sms.getAction());
    // The intent names no recipient, only the sms: scheme, and the text goes in the sms_body
    // extra.
    assertEquals("sms:", sms.getDataString());
    assertEquals("Beat 12.5!", sms.getStringExtra("sms_body"));
  }

  @Test
  public void openURLStartsViewIntent() {
    FacebookHelper.openURL("https://example.com/x");
    Intent view = shadowOf(game).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://example.com/x", view.getDataString());
  }

  @Test
  public void showYesNoDialogGivesAnswerWithCode() {
    // Each pass shows a new dialog, clicks one button and idles the looper so the answer reaches
    // native code; the code 7 comes back unchanged with both answers.
    for (int button : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
      FacebookHelper.showYesNoDialog("Quit the race?", "Pit stop", 7);
      AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
      assertEquals("Pit stop", shadowOf(alert).getTitle());
      assertEquals("Quit the race?", shadowOf(alert).getMessage());
      alert.getButton(button).performClick();
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals(Arrays.asList("yesNoDialogCallback(true, 7)", "yesNoDialogCallback(false, 7)"),
        calls);
  }

  @Test
  public void isConnectedFollowsActiveNetwork() {
    assertTrue(FacebookHelper.isConnected());
    // The test environment starts with an active network, and setting it to null makes isConnected
    // false.
    shadowOf(game.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    assertFalse(FacebookHelper.isConnected());
  }
}
