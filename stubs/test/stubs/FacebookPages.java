/*
 * Stand-in for Facebook's login page and web dialogs, which load no page under Robolectric: plays the
 * user by handing a dialog's WebViewClient the redirect that the page would send.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.facebook.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class FacebookPages {
  /** The SDK's request code for its login screen. */
  public static final int LOGIN_REQUEST = 64206;

  /**
   * Runs the login screen that the game started for result, logs in as the user of the token who
   * grants the given scopes, and hands the screen's result back to the game. Gives the scopes that
   * the page asked for.
   */
  public static String logIn(Activity game, String token, String grantedScopes) {
    ShadowActivity.IntentForResult login = shadowOf(game).getNextStartedActivityForResult();
    if (login == null || login.requestCode != LOGIN_REQUEST) {
      throw new AssertionError("the login screen was not started");
    }
    ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class, login.intent);
    shadowOf(screen.get()).setCallingPackage(game.getPackageName());
    screen.setup();
    WebView page = page(ShadowDialog.getLatestDialog());
    String asked = Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("scope");
    redirect(page, "fbconnect://success#access_token=" + token
        + "&expires_in=3600&granted_scopes=" + grantedScopes);
    ShadowActivity result = shadowOf(screen.get());
    shadowOf(game).receiveResult(login.intent, result.getResultCode(), result.getResultIntent());
    return asked;
  }

  /** The web view of a Facebook web dialog. */
  public static WebView page(Dialog dialog) {
    return ReflectionHelpers.getField(dialog, "webView");
  }

  /** The page sends the redirect that ends its dialog. */
  public static void redirect(WebView page, String url) {
    shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
    shadowOf(Looper.getMainLooper()).idle();
  }
}
