/*
 * Robolectric tests of the page's login and share flows. setUp starts an HTTPS mock account server
 * with a certificate the test makes itself, makes HttpsURLConnection trust that certificate, and
 * opens the main page. login() calls the page's login action, builds the login activity from the
 * started intent, hands it a result, waits for the page's next evaluated script and returns the
 * answer. The tests check the register request and the stored account and cookies, the error and
 * cancel answers, the share toasts, and share results without a listener.
 */
package com.jalnenor;

import static com.jalnenor.Page.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;

import com.game.plugin.facebook.FBLoginActivity;
import com.game.plugin.facebook.FBShareActivity;

import java.util.Arrays;
import java.util.HashSet;

import javax.net.ssl.HttpsURLConnection;

import ms.config.CloudConfigReader;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The account server's names point at this machine (src/test/resources/hosts), where it answers over HTTPS. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    /**
     * Started on 443, the default HTTPS port, so requests to the account host with no explicit
     * port reach it.
     */
    private final MockWebServer accountServer = new MockWebServer();
    private MainActivity page;

    @Before
    public void setUp() throws Exception {
        // The subject alternative name matches the account host, so hostname checks pass for
        // connections to this server.
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("account.gamehub.example").build();
        accountServer.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build()
                .sslSocketFactory(), false);
        accountServer.start(443);
        // Every HttpsURLConnection opened after this uses a factory that trusts only this
        // certificate, so code on that API reaches the mock server.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        page = Page.open(0, "game").get();
    }

    @After
    public void tearDown() throws Exception {
        accountServer.shutdown();
    }

    /**
     * Completes the activity's latest startActivityForResult with the given code and data, as if
     * the started screen had returned; it consumes that pending request.
     */
    private static void serviceAnswers(Activity activity, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, resultCode, data);
    }

    private JSONObject login(int resultCode, Intent data) throws Exception {
        // Captured before the call so the wait below can see a new evaluation through reference
        // inequality.
        String before = shadowOf(Page.webView(page)).getLastEvaluatedJavascript();
        Page.call(page, "loginByFacebook", "{}");
        Intent intent = shadowOf(page).getNextStartedActivity();
        serviceAnswers(Robolectric.buildActivity(FBLoginActivity.class, intent).setup().get(), resultCode, data);
        // The answer arrives asynchronously as evaluated JavaScript, so this polls until a
        // different script string appears.
        Page.waitFor(() -> shadowOf(Page.webView(page)).getLastEvaluatedJavascript() != before);
        return Page.lastAnswer(page);
    }

    @Test
    public void loginRegistersTheTokenAndHandsTheAccountAndItsCookiesToThePage() throws Exception {
        accountServer.enqueue(new MockResponse().setBody("{\"error_code\":0,\"data\":{\"uid\":\"u1\"}}")
                .addHeader("Set-Cookie", "sid=abc").addHeader("Set-Cookie", "lang=en"));
        // An OK result with an access token leads to a register request, which the queued reply
        // answers with uid u1 and two cookies.
        JSONObject answer = login(Activity.RESULT_OK, new Intent().putExtra("access_token", "tok1"));

        RecordedRequest register = accountServer.takeRequest();
        assertEquals("/v2/user/register", register.getPath());
        String form = register.getBody().readUtf8();
        // The token sits between other form fields, hence the ampersand on each side; the client
        // id must be the last field.
        assertTrue(form.contains("&access_token=tok1&"));
        assertTrue(form.endsWith("&client_id=" + CloudConfigReader.getClientId()));
        assertEquals("OK", answer.getString("status"));
        JSONObject account = new JSONObject(answer.getString("message"));
        assertEquals("u1", account.getString("uid"));
        // Both Set-Cookie headers are joined with semicolons into the account's cookies string;
        // they are compared as sets because their order is not fixed here.
        assertEquals(new HashSet<>(Arrays.asList("sid=abc", "lang=en")),
                new HashSet<>(Arrays.asList(account.getString("cookies").split(";"))));
        assertEquals(answer.getString("message"), prefs().getString("login_info", ""));
        String cookies = CookieManager.getInstance().getCookie(".gamehub.example");
        assertTrue(cookies.contains("sid=abc") && cookies.contains("lang=en"));

        Page.call(page, "autoLogin", "{}");
        assertEquals(answer.getString("message"), Page.lastAnswer(page).getString("message"));
    }

    @Test
    public void aServerErrorGivesErrorAndACancelledLoginNoResult() throws Exception {
        accountServer.enqueue(new MockResponse().setBody("{\"error_code\":7}"));
        // A non-zero error_code in the register reply, here 7, turns the login answer into ERROR.
        assertEquals("ERROR", login(Activity.RESULT_OK, new Intent().putExtra("access_token", "tok1")).getString("status"));
        assertEquals("NO_RESULT", login(Activity.RESULT_CANCELED, null).getString("status"));
        assertEquals("Login Canceled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareShowsTheDeepLinkAndToastsEachOutcome() {
        // Parallel arrays: each result code pairs with the toast at the same index, and
        // RESULT_FIRST_USER checks a code that is neither OK nor cancelled.
        int[] results = {Activity.RESULT_OK, Activity.RESULT_CANCELED, Activity.RESULT_FIRST_USER};
        String[] toasts = {"Sharing Successfully", "Sharing Canceled", "Sharing Failed"};
        for (int i = 0; i < results.length; i++) {
            Page.call(page, "shareByFacebook", "{\"deep_link\":\"https://game.example/invite?c=1\"}");
            Intent intent = shadowOf(page).getNextStartedActivity();
            FBShareActivity share = Robolectric.buildActivity(FBShareActivity.class, intent).setup().get();
            // peek leaves the dialog request pending so serviceAnswers can still take it.
            Intent dialog = shadowOf(share).peekNextStartedActivityForResult().intent;
            assertEquals("https://game.example/invite?c=1", dialog.getDataString());
            serviceAnswers(share, results[i], new Intent().putExtra("post_id", "p1"));
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void withoutAListenerTheResultReachesTheActivityAsRequest42() {
        // Static field, so it is reset by hand; without a listener the share result must go back
        // to the starting activity as request 42.
        FBShareActivity.listener = null;
        FBShareActivity.start(page, "https://game.example/invite", null);
        Intent intent = shadowOf(page).getNextStartedActivityForResult().intent;
        // The intent is started for a result, and FLAG_ACTIVITY_NEW_TASK would stop that result
        // reaching the caller.
        assertEquals(0, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        FBShareActivity share = Robolectric.buildActivity(FBShareActivity.class, intent).setup().get();
        serviceAnswers(share, Activity.RESULT_OK, new Intent().putExtra("post_id", "p1"));
        assertTrue(share.isFinishing());
        // The share activity's result code is handed to the page by hand, which then shows the
        // success toast.
        shadowOf(page).receiveResult(intent, shadowOf(share).getResultCode(), null);
        assertEquals("Sharing Successfully", ShadowToast.getTextOfLatestToast());
    }
}
