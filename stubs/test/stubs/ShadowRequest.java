/*
 * Host adaptation for the real Facebook SDK on the JVM: Android's HttpURLConnection takes the SDK's
 * setChunkedStreamingMode(0) on a GET, the JDK's then refuses to read. This opens the connection
 * without it.
 */
package stubs;

import com.facebook.Request;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Request.class)
public class ShadowRequest {
  @Implementation
  protected static HttpURLConnection createConnection(URL url) throws IOException {
    return (HttpURLConnection) url.openConnection();
  }
}
