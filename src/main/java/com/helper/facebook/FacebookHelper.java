/*
 * Connects a native game engine to the Facebook Android SDK and to a few Android UI actions, all
 * through static methods and shared static state. initFacebookHelper must run first: it stores the
 * Activity used for intents, dialogs, connectivity checks and session opening, and it builds the
 * permission list that loginToFacebook requests. Login, user details, friends, scores and wall
 * posts check the active Session, send Graph requests asynchronously, and report results back by
 * queuing native callbacks on the Cocos2dx GL thread. A successful fetchUserDetails fills the
 * static name, id and email fields that the getters return.
 */
package com.helper.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphMultiResult;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookHelper {
  private static final String TAG = "FB_HELPER";

  private static final String PERMISSION_PUBLISH = "publish_actions";
  private static final String PERMISIION_EMAIL = "email";
  private static final String MY_FEED = "me/feed";
  private static final String MY_SCORE = "me/scores";

  /**
   * Null until initFacebookHelper runs, and nearly every method dereferences it without a check,
   * so init must come before them.
   */
  static Activity m_context;
  /**
   * Set only by a successful fetchUserDetails, with spaces removed, so it stays null until then.
   */
  static String m_userName;
  static String m_userFbId;
  /**
   * Holds the Graph email when present, otherwise an address built from the spaceless user name.
   */
  static String m_userEmailId;

  /**
   * Rebuilt on each initFacebookHelper call and holds only the email permission, which is both
   * what login requests and what its callback checks for.
   */
  static ArrayList<String> permissions;

  public static void initFacebookHelper(Activity act) {
    m_context = act;

    permissions = new ArrayList<String>();
    permissions.add(PERMISIION_EMAIL);
  }

  public static String getUserName() {
    return m_userName;
  }

  public static String getUserFBID() {
    return m_userFbId;
  }

  public static String getUserEmailID() {
    return m_userEmailId;
  }

  /**
   * Only reports on the cached active session; it never opens or refreshes one.
   */
  public static boolean isSessionValid() {
    Session session = Session.getActiveSession();
    return (session != null && session.isOpened());
  }

  /**
   * Returns false when there is no active network. It reads m_context, so calling it before init
   * throws.
   */
  public static boolean isConnected() {
    ConnectivityManager cm = (ConnectivityManager) m_context
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = cm.getActiveNetworkInfo();
    return info != null && info.isConnected();
  }

  /**
   * The bare "sms:" URI has no recipient, so the messaging app opens with the text filled in and
   * the user picks the contact.
   */
  public static void challengeContact(final String msg) {
    Log.d(FacebookHelper.TAG, "Challenge Contact");

    m_context.runOnUiThread(new Runnable() {
      public void run() {
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.setData(Uri.parse("sms:"));
        sendIntent.putExtra("sms_body", msg);
        m_context.startActivity(sendIntent);
      }
    });
  }

  /**
   * This never reports success itself: success reaches native code only through fetchUserDetails,
   * after the user fields are stored.
   */
  public static void loginToFacebook() {
    // allowLoginUI is true, so this may show the login screen, which asks for the permissions set in
    // initFacebookHelper. The callback can fire several times as the session state changes.
    Session.openActiveSession(m_context, true, permissions, new Session.StatusCallback() {
      @Override
      public void call(Session session, SessionState state, Exception exception) {
        // There is no return after reporting failure, so the open or closed checks below still run
        // for the same callback.
        if (exception != null) {
          Log.d(FacebookHelper.TAG, "exception in login = "
              + exception.toString());
          Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            public void run() {
              FacebookHelper.nativeFBLoginCallback(false);
            }
          });
        }
        if (session.isOpened()) {
          Log.d(FacebookHelper.TAG, "session is open");
          // The check is against the list set in initFacebookHelper, which holds only "email", not
          // publish_actions. If the user declined that permission, this path gives native code no
          // login callback at all.
          if (session.getPermissions().containsAll(permissions)) {
            Log.d(FacebookHelper.TAG, "you have publish permission");
            fetchUserDetails();
          }
          else {
            Log.d(FacebookHelper.TAG, "request for publish permission");
          }
        }
        else {
          Log.d(FacebookHelper.TAG, "session is closed");
        }
      }
    });
  }

  /**
   * allowLoginUI is false, so this only reopens a session from a cached token and never shows a
   * login screen; with no cached token the session stays closed.
   */
  public static void openActiveSession() {
    Session.openActiveSession(m_context, false, new Session.StatusCallback() {
      @Override
      public void call(Session session, SessionState state, Exception exception) {
        if (exception != null) {
          Log.d(FacebookHelper.TAG, "exception in open session = "
              + exception.toString());
          Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            public void run() {
              FacebookHelper.nativeFBLoginCallback(false);
            }
          });
        }
        if (session.isOpened()) {
          Log.d(FacebookHelper.TAG, "session is open");
          // This skips fetchUserDetails, so the name, id and email getters keep earlier values, or
          // null if details were never fetched.
          Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            public void run() {
              FacebookHelper.nativeFBLoginCallback(true);
            }
          });
        }
        else {
          Log.d(FacebookHelper.TAG, "session is closed");
        }
      }
    });
  }

  /**
   * Clears the cached token, not just the in-memory session, so a later openActiveSession cannot
   * reopen silently. Native code always gets a success callback, even when no session existed.
   */
  public static void logoutFromFacebook() {
    Session session = Session.getActiveSession();
    if (session != null) {
      session.closeAndClearTokenInformation();
    }
    // Dropping the active session makes isSessionValid return false right away.
    Session.setActiveSession(null);

    Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
      public void run() {
        FacebookHelper.nativeFBLogoutCallback(true);
      }
    });
  }

  /**
   * Fetches the "me" Graph user. With no open session it returns without any callback to native
   * code.
   */
  public static void fetchUserDetails() {
    Log.d(FacebookHelper.TAG, "fetchUserInformationAndLogin");
    Session session = Session.getActiveSession();
    if (session != null && session.isOpened()) {
      Log.d(FacebookHelper.TAG, "fetch session is open");
      // Kept so the response can be checked against whichever session is active when it arrives.
      final Session fSession = session;
      Request meRequest = Request.newMeRequest(fSession,
          new Request.GraphUserCallback() {

            public void onCompleted(GraphUser user, Response response) {
              Log.d(FacebookHelper.TAG, "user details completed");
              FacebookRequestError error = response.getError();
              // On error, failure is reported. Otherwise the result is used only if the requesting
              // session is still the active one, so a response that arrives after a logout or
              // re-login is dropped with no callback.
              if (error != null) {
                Log.d(FacebookHelper.TAG, "error = " + error.toString());
                Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                  public void run() {
                    FacebookHelper.nativeFBLoginCallback(false);
                  }
                });

              }
              else if (fSession == Session.getActiveSession()) {
                Log.d(FacebookHelper.TAG, "user name = " + user.getName());
                Log.d(FacebookHelper.TAG, "user id = " + user.getId());
                Log.d(FacebookHelper.TAG,
                    "user first name = " + user.getFirstName());
                Log.d(FacebookHelper.TAG, "username = " + user.getUsername());
                Log.d(FacebookHelper.TAG,
                    "user Location = " + user.getLocation());
                Log.d(FacebookHelper.TAG,
                    "user email = " + user.getProperty("email"));

                Log.d(FacebookHelper.TAG, "email success");
                // Spaces are stripped: a name "A B" is stored as "AB".
                m_userName = user.getName().replaceAll(" ", "");
                Log.d(FacebookHelper.TAG, "m_userName = " + m_userName);
                m_userFbId = user.getId();
                if (user.getProperty("email") != null) {
                  m_userEmailId = user.getProperty("email").toString();
                }
                else {
                  m_userEmailId = m_userName + "@gmail.com";
                }

                // Queued after all three fields are set, so native code can read them through the
                // getters as soon as it sees success.
                Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                  public void run() {
                    FacebookHelper.nativeFBLoginCallback(true);
                  }
                });
              }
            }
          });
      meRequest.executeAsync();
    }
  }

  /**
   * Reports a list of the friends that have the installed property, as names without spaces, each
   * ending in ";". Friends "A B" (installed) and "C D" (not) give "AB;". No qualifying friends
   * gives "" with success true. Without an open session, nothing is reported.
   */
  public static void getFriendList() {

    Session session = Session.getActiveSession();
    if (session != null && session.isOpened()) {
      final Session fSession = session;
      Request friendsRequest = createRequest(fSession);
      // The same stale-session rule as fetchUserDetails applies: a response for a session that is
      // no longer active is ignored silently.
      friendsRequest.setCallback(new Request.Callback() {
        public void onCompleted(Response response) {
          Log.d(FacebookHelper.TAG, "frnd list request completed");
          FacebookRequestError error = response.getError();
          if (error != null) {
            Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
              public void run() {
                FacebookHelper.nativeFriendListCallback(false, null);
              }
            });
          }

          else if (fSession == Session.getActiveSession()) {
            List<GraphUser> users = getResults(response);
            String frndList = "";
            for (int i = 0; i < users.size(); i++) {
              GraphUser user = users.get(i);
              Log.d(FacebookHelper.TAG, "frnd name = " + user.getName());
              Log.d(FacebookHelper.TAG, "frnd id = " + user.getId());
              Log.d(FacebookHelper.TAG, "frnd first name = "
                  + user.getFirstName());
              Log.d(FacebookHelper.TAG,
                  "frnd installed = " + user.getProperty("installed"));
              // Any non-null value counts as installed; the value itself is never read.
              Object installed = user.getProperty("installed");
              if (installed != null) {
                String frndName = user.getName().replaceAll(" ", "");
                frndList = frndList + frndName + ";";
              }
            }
            // A final copy is needed so the GL-thread Runnable can capture the string.
            final String installedFrndList = frndList;
            Log.d(FacebookHelper.TAG, "installedFrndList" + installedFrndList);
            Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
              public void run() {
                FacebookHelper.nativeFriendListCallback(true,
                    installedFrndList);
              }
            });
          }
        }
      });
      friendsRequest.executeAsync();
    }
  }

  /**
   * Builds a "me/friends" Graph request limited to the listed fields. The HashSet gives no fixed
   * order, so the joined value can be, for example, "name,id,installed,picture".
   */
  private static Request createRequest(Session session) {
    Request request = Request.newGraphPathRequest(session, "me/friends", null);

    Set<String> fields = new HashSet<String>();
    String[] requiredFields = new String[] { "id", "name", "picture",
        "installed" };
    fields.addAll(Arrays.asList(requiredFields));

    // The request's parameter bundle is read, extended and set back, so any parameters the SDK
    // already placed in it are kept.
    Bundle parameters = request.getParameters();
    parameters.putString("fields", TextUtils.join(",", fields));
    request.setParameters(parameters);

    return request;
  }

  /**
   * Reads the response's "data" array and views each entry as a GraphUser.
   */
  static List<GraphUser> getResults(Response response) {
    GraphMultiResult multiResult = response
        .getGraphObjectAs(GraphMultiResult.class);
    GraphObjectList<GraphObject> data = multiResult.getData();
    return data.castToListOf(GraphUser.class);
  }

  public static void postMessageDialog(String score) {
    String link = "https://www.facebook.com/example.page";
    String name = "Pitstop With Pals!";
    String caption = "Beat that!";
    String description = "I just ran a " + score 
        + " second pit stop on the Pit Crew Combine app!  Bet you can't beat me. https://play.google.com/store/apps/details?id=com.example.app";
    String picture = "http://s4.postimg.org/xegq3saeh/Icon_76_2x.png";

    Session session = Session.getActiveSession();
    if (session != null && session.isOpened()) {
      Bundle fbParams = new Bundle();
      fbParams.putString("link", link);
      fbParams.putString("name", name);
      fbParams.putString("caption", caption);
      fbParams.putString("description", description);
      fbParams.putString("picture", picture);

      showDialogWithoutNotificationBar("feed", fbParams,0);
    }
  }

  /**
   * Posts fixed text straight to the feed with a Graph POST, with no dialog, and reports success
   * or failure through nativePostMessageOnWallCallback. Without an open session, no callback is
   * made.
   */
  public static void postMessageOnWall() {
    String link = "https://developers.facebook.com/docs/android/games/feed/";
    String name = "Checkout my Friend Smash greatness!";
    String caption = "Come smash me back!";
    String description = "I just smashed 320 friends! Can you beat my score?";
    String picture = "http://www.friendsmash.com/images/logo_large.jpg";

    Session session = Session.getActiveSession();
    if (session != null && session.isOpened()) {
      Bundle fbParams = new Bundle();
      fbParams.putString("link", link);
      fbParams.putString("name", name);
      fbParams.putString("caption", caption);
      fbParams.putString("description", description);
      fbParams.putString("picture", picture);

      Request postScoreRequest = new Request(session, MY_FEED, fbParams,
          HttpMethod.POST, new Request.Callback() {
            public void onCompleted(Response response) {
              FacebookRequestError error = response.getError();
              if (error != null) {
                Log.d(FacebookHelper.TAG,
                    "Posting message to Facebook failed: "
                        + error.getErrorMessage());
                Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                  public void run() {
                    FacebookHelper.nativePostMessageOnWallCallback(false);
                  }
                });

              }
              else {
                Log.d(FacebookHelper.TAG, "Message posted successfully on Wall");
                Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                  public void run() {
                    FacebookHelper.nativePostMessageOnWallCallback(true);
                  }
                });
              }
            }
          });
      postScoreRequest.executeAsync();
    }
  }

  /**
   * Opens the app-requests dialog. As with the feed dialog, its outcome is only logged.
   */
  public static void inviteFreind() {
    Session session = Session.getActiveSession();
    if (session != null && session.isOpened()) {
      Bundle fbParams = new Bundle();
      fbParams.putString("title", "Onle One Level");
      fbParams.putString("message", "Check out this exciting game - Only One Level!");

      showDialogWithoutNotificationBar("apprequests", fbParams,0);
    }
  }

  /**
   * Sends the literal score value "122" to "me/scores" and reports the outcome through
   * nativePostScoreCallback; without an open session there is no callback.
   */
  public static void postScore() {
    Session session = Session.getActiveSession();
    if (session != null && session.isOpened()) {

      Bundle fbParams = new Bundle();
      fbParams.putString("score", "122");

      final Request postScoreRequest = new Request(Session.getActiveSession(),
          MY_SCORE, fbParams, HttpMethod.POST, new Request.Callback() {
            public void onCompleted(Response response) {
              FacebookRequestError error = response.getError();
              if (error != null) {
                Log.d(FacebookHelper.TAG,
                    "Posting Score to Facebook failed: "
                        + error.getErrorMessage());
                Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                  public void run() {
                    FacebookHelper.nativePostScoreCallback(false);
                  }
                });

              }
              else {
                Log.d(FacebookHelper.TAG, "Score posted successfully to Facebook");
                Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                  public void run() {
                    FacebookHelper.nativePostScoreCallback(true);
                  }
                });
              }
            }
          });
      postScoreRequest.executeAsync();

    }
  }

  /**
   * Runs a raw HTTP GET on AsyncTask's background executor, using the current access token, and
   * logs each entry that has an id, a first name and a non-negative high score. Nothing is passed
   * back to native code. Any network, JSON or number-parsing exception ends the loop and is only
   * logged.
   */
  public static void getAllScores() {
    Session session = Session.getActiveSession();
    if (session != null && session.isOpened()) {
      AsyncTask.execute(new Runnable() {
        @Override
        public void run() {
          try {
            final String currentUserAccessToken = Session.getActiveSession()
                .getAccessToken();
            HttpClient client = new DefaultHttpClient();
            String getURL = "https://graph.facebook.com/2131230773/scores?access_token="
                + currentUserAccessToken;
            HttpGet get = new HttpGet(getURL);
            HttpResponse responseGet = client.execute(get);
            HttpEntity responseEntity = responseGet.getEntity();

            String response = EntityUtils.toString(responseEntity);
            if (!(response.equals(null))) {
              Log.d(FacebookHelper.TAG, "got response = " + response);
              // A body that is not a JSON array makes this constructor throw, which lands in the
              // catch below.
              JSONArray responseJSONArray = new JSONArray(response);
              if (responseJSONArray != null && responseJSONArray.length() > 0) {
                for (int i = 0; i < responseJSONArray.length(); i++) {
                  // The -1 start value makes an entry fail the >= 0 test unless a score was
                  // parsed.
                  int userScore = -1;
                  JSONObject currentUser = responseJSONArray.optJSONObject(i);
                  if (currentUser != null) {
                    String userID = currentUser.optString("fbid");
                    String userName = currentUser.optString("first_name");
                    String fetchedScoreAsString = currentUser
                        .optString("highscore");
                    if (fetchedScoreAsString != null) {
                      userScore = Integer.parseInt(fetchedScoreAsString);
                    }
                    if (userID != null && userName != null && userScore >= 0) {
                      Log.d(FacebookHelper.TAG, "score usr d = " + userID);
                      Log.d(FacebookHelper.TAG, "score usr name = " + userName);
                      Log.d(FacebookHelper.TAG, "score usr score = " + userScore);
                    }
                  }
                }
              }

            }
          }
          catch (Exception e) {
            Log.d(FacebookHelper.TAG, e.toString());
          }
        }
      });
    }

  }

  // Shows a Facebook web dialog (feed, app requests) in fullscreen
  // =============================================================================================
  private static void showDialogWithoutNotificationBar(final String action,
      final Bundle params, final int callback_address) {

    m_context.runOnUiThread(new Runnable() {

      @Override
      public void run() {

        WebDialog dialog = (new WebDialog.Builder(m_context,
            Session.getActiveSession(), action, params))
            .setOnCompleteListener(new WebDialog.OnCompleteListener() {

              @Override
              public void onComplete(Bundle values, FacebookException error) {

                // A cancel arrives as a FacebookException subclass, so it is excluded from the
                // first branch and handled by the second.
                if (error != null
                    && !(error instanceof FacebookOperationCanceledException)) {
                  Log.d(FacebookHelper.TAG, "Error in posting message = "
                      + error.toString());
                  return;
                }
                else if (error instanceof FacebookOperationCanceledException) {
                  Log.d(FacebookHelper.TAG, "User cancelled post message");
                  return;
                }
                else {
                  // With no error, an empty result bundle means the dialog was closed without
                  // posting.
                  if (values.isEmpty()) {
                    Log.d(FacebookHelper.TAG, "User cancelled message");
                  }
                  else {
                    Log.d(FacebookHelper.TAG, "Posted successfully");
                  }
                }
              }

            }).build();
        // The fullscreen flag is set before show() so the dialog opens without the status bar.
        Window dialog_window = dialog.getWindow();
        dialog_window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
              WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.show();
      }
    });
  }

  /**
   * Hands the URL to whichever app handles its scheme through an ACTION_VIEW intent.
   */
  public static void openURL(final String strUrl) {
    Log.d(FacebookHelper.TAG, "open url");

    m_context.runOnUiThread(new Runnable() {

      @Override
      public void run() {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
        m_context.startActivity(i);
      }
    });
  }

  /**
   * The code value is passed back unchanged, so native code can tell which prompt was answered.
   * Each button dismisses the dialog before queuing the callback on the GL thread. The dialog
   * stays cancelable with Back, and that path sends no callback.
   */
  public static void showYesNoDialog(final String msg, final String title,
      final int code) {

    m_context.runOnUiThread(new Runnable() {
      public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(m_context);

        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton("YES",
            new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                  public void run() {
                    FacebookHelper.yesNoDialogCallback(true, code);
                  }
                });
              }
            });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
              public void run() {
                FacebookHelper.yesNoDialogCallback(false, code);
              }
            });
          }
        });

        AlertDialog alert = builder.create();
        alert.show();
      }
    });
  }

  /**
   * The host Activity must forward its onActivityResult here so the SDK can finish a login flow
   * that started another activity. Nothing is forwarded before init or while there is no active
   * session.
   */
  public static void onActivityResult(int requestCode, int resultCode,
      Intent data) {
    Log.d(FacebookHelper.TAG, "onActivityResult request code : " + requestCode);
    Session session = Session.getActiveSession();
    if (m_context != null && session != null) {
      session.onActivityResult(m_context, requestCode,
          resultCode, data);
    }
  }

  // Declaring Native Functions -------------------------
  native static void yesNoDialogCallback(boolean isYes, int code);
  /**
   * These bodies live in the native library. Every Java caller invokes them through
   * Cocos2dxGLSurfaceView.queueEvent, so they run on the GL thread.
   */
  native static void nativeFriendListCallback(boolean isSuccessfull,
      String frndList);
  native static void nativeFBLoginCallback(boolean sucess);
  /**
   * Private because only logoutFromFacebook calls it, and always with true.
   */
  private native static void nativeFBLogoutCallback(boolean sucess);
  native static void nativePostScoreCallback(boolean isSuccessfull);
  native static void nativePostMessageOnWallCallback(boolean isSuccessfull);
}
