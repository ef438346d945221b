/*
 * Signs in to SharePoint Online through the given authenticator and holds the returned cookies for
 * one client. setSharePointOnlineCookies signs in only when no cookies are held or the refresh
 * period has passed, and writeHeadersToRequest copies the held cookies onto each HTTP request. The
 * FedAuth value is also stored in the wrapper, where SoapService's interceptor reads it for SOAP
 * calls. Sign-ins are serialized by the lock, while readers see the latest map through the
 * volatile field.
 */
package crawler.common.sharepoint.util;

import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.ixsadex.connectors.anda.SharepointOnlineAuthenticator;

import crawler.common.sharepoint.Retryer;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;

import io.netty.handler.codec.http.cookie.DefaultCookie;

import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.asynchttpclient.BoundRequestBuilder;

/** Holds the SharePoint Online sign-in cookies of one client, renewed when older than loginCookieRefreshRateMs. */
public class SharepointOnlineHeaderUtil {

    /**
     * Replaced as a whole and never changed in place, so a reader always sees one complete set.
     */
    private volatile Map<String, String> cookies;
    /**
     * Read and written only under the lock.
     */
    private long signedInAt;

    public synchronized void setSharePointOnlineCookies(SharepointOnlineAuthenticator authenticator, SharepointPropertiesWrapper wrapper,
                                                        String siteUrl) throws ExecutionException, RetryException {
        // With no refresh period, a sign-in happens once. E.g. with 3600000 ms and a sign-in ten
        // minutes ago, nothing happens.
        if (cookies != null && (wrapper.loginCookieRefreshRateMs == null
                || System.currentTimeMillis() - signedInAt < wrapper.loginCookieRefreshRateMs)) {
            return;
        }
        // With retries disabled there is a single attempt.
        int attempts = wrapper.enableRetry ? wrapper.retryAttempts : 1;
        // When every attempt fails, the exception propagates and the held cookies and sign-in time
        // stay as they were.
        Map<String, String> signedIn = new Retryer().newRetryerBuilder(RetryerBuilder.<Map<String, String>>newBuilder())
                .withStopStrategy(StopStrategies.stopAfterAttempt(attempts)).build()
                .call(() -> authenticator.signIn(siteUrl, wrapper.username, wrapper.password));
        signedInAt = System.currentTimeMillis();
        // Null when the reply has no FedAuth cookie, in which case SOAP requests go out without
        // one.
        wrapper.firstLoginFedAuthCookieValue = signedIn.get("FedAuth");
        cookies = Map.copyOf(signedIn);
    }

    public void writeHeadersToRequest(BoundRequestBuilder requestBuilder) {
        // Read once, so the loop works on a single map even if a sign-in replaces it meanwhile;
        // before any sign-in, nothing is added.
        Map<String, String> held = cookies;
        if (held != null) held.forEach((name, value) -> requestBuilder.addOrReplaceCookie(new DefaultCookie(name, value)));
    }
}
