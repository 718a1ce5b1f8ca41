/*
 * JUnit rule that starts a ServiceStub server before each test, points Global.baseUrl and
 * RestfulClient at it, and puts both back afterwards. register and signIn call that server
 * synchronously through RestfulClient; signIn then writes the same preferences the sign-in screen
 * stores, so a test can begin already signed in. waitFor polls a condition while advancing the
 * main looper's clock.
 */
package com.zenvetia.worldcam;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.zenvetia.servicestub.ServiceStub;
import com.zenvetia.worldcam.activity.Global;
import com.zenvetia.worldcam.manager.RestManager;
import com.zenvetia.worldcam.manager.SharedPreferencesManager;
import com.zenvetia.worldcam.retrofit.RestfulClient;
import com.zenvetia.worldcam.retrofit.model.JwtModel;
import com.zenvetia.worldcam.retrofit.model.UserModel;
import com.zenvetia.worldcam.retrofit.result.JwtResult;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Test rule: the service stand-in on 127.0.0.1, with Global.baseUrl and RestfulClient pointed at it. */
public class TestServer extends ExternalResource {
    /**
     * Tests type this plain value into the form, while register and signIn send it through
     * RestManager.encodePassword.
     */
    public static final String PASSWORD = "secret";
    public final ServiceStub server = new ServiceStub();
    /**
     * A field initializer runs when the rule is built, before before() changes Global.baseUrl, so
     * this holds the app's own URL for after() to restore.
     */
    private final String mDefaultBaseUrl = Global.baseUrl;

    @Override
    protected void before() throws IOException {
        server.start();
        Global.baseUrl = server.baseUrl();
        RestfulClient.SetBaseUrl(Global.baseUrl);
    }

    @Override
    protected void after() {
        try {
            // A shutdown error is swallowed so that the base URL is still restored below.
            server.shutdown();
        } catch (IOException ignored) {
        }
        Global.baseUrl = mDefaultBaseUrl;
        RestfulClient.SetBaseUrl(mDefaultBaseUrl);
    }

    /** Registers the account (password PASSWORD) through RestfulClient. */
    public void register(String account) throws IOException {
        // execute() runs the call on the calling thread and its response is not checked, so a
        // failed registration only shows up later, when sign-in is refused.
        RestfulClient.GetUser().User("en", new UserModel(account, RestManager.encodePassword(PASSWORD), account)).execute();
    }

    /** Registers the account and stores its token and profile as the sign-in screen does; returns the token. */
    public String signIn(Context context, String account) throws IOException {
        register(account);
        // A password grant for the account; if the server refuses it, Retrofit leaves body() null
        // and the next line throws.
        JwtResult result = RestfulClient.GetJwt().Jwt("en",
                new JwtModel("password", null, account, RestManager.encodePassword(PASSWORD), null, true)).execute().body();
        SharedPreferencesManager preferences = new SharedPreferencesManager(context);
        // Stored with the "Bearer " prefix, the same form MainActivityTest expects after a real
        // sign-in.
        preferences.SetToken("Bearer " + result.getData().getAccess_token());
        preferences.SetId(result.getData().getUserId());
        preferences.SetNickname(result.getData().getUserProfile().getNickname());
        preferences.SetUserStatus(result.getData().getUserProfile().getAcctStatus());
        preferences.SetJwtExpiresIn(result.getData().getExpires_in());
        preferences.SetAccount(account);
        preferences.SetHadLogin(true);
        return preferences.GetToken();
    }

    /** Runs the main looper's frames until the condition holds (the app's AsyncTasks run on real threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(20)) {
            // idleFor moves the looper's clock forward 20 ms and runs tasks that come due, so
            // delayed posts also run; the condition is checked before the deadline, so a condition
            // that already holds returns even when late.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }
}
