/*
 * Runs the SDK's network calls against a UserServiceStub that is started on a free loopback port
 * before each test and stopped after it. Each test checks callback codes, what reaches the server
 * and what the SDK stores afterwards. Each test gets a cleared SDK pointed at that port, and await
 * blocks until the callback arrives, so calls run one at a time. The cases cover sign-in versus
 * login by stored id, sending before-login info and device tokens, switching users, and how
 * refusals and a missing server are reported.
 */
package com.vellatia.sdk.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import userservice.UserServiceStub;

/** The SDK's network jobs, against the user-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UserServiceTest {
    UserServiceStub service;
    Context context;
    TKUserServiceSDK sdk;

    @Before
    public void setUp() throws Exception {
        service = UserServiceStub.start();
        context = RuntimeEnvironment.getApplication();
        sdk = freshSdk();
    }

    @After
    public void tearDown() {
        service.stop();
    }

    /**
     * The base URL must be set again after each reset, because loginWithoutServerOrBaseUrlFails
     * shows that a rebuilt SDK has none.
     */
    private TKUserServiceSDK freshSdk() throws Exception {
        TKUserServiceSDK sdk = TKUserServiceSDKTest.freshSdk(context);
        sdk.setBaseUrlString("localhost:" + service.port());
        return sdk;
    }

    /** Runs a call and gives the code that its callback reports. */
    private static int await(Consumer<Callback> call) throws InterruptedException {
        // A queue hands the code over from whatever thread runs the callback. poll gives null
        // after 30 seconds, which turns a missing callback into a failed assertion.
        BlockingQueue<Integer> codes = new LinkedBlockingQueue<>();
        call.accept((code, message) -> codes.add(code));
        Integer code = codes.poll(30, TimeUnit.SECONDS);
        assertNotNull("no callback", code);
        return code;
    }

    @Test
    public void loginWithNothingStoredSignsIn() throws Exception {
        sdk.setCustomerUserId("customer-1");
        sdk.setAppsflyerDeviceId("af-1");
        // Before login, the info is refused with 20001 but kept, and the checks below expect login
        // to carry it.
        assertEquals(20001, await(cb -> sdk.updateUserInfo("{\"name\":\"Ann\"}", cb)));

        assertEquals(200, await(sdk::login));

        // Index 0 is the first request the server saw, the sign-in, because nothing earlier
        // reached it.
        JSONObject sent = service.payloads.get(0);
        assertEquals("Ann", sent.getString("name"));
        assertEquals("customer-1", sent.getString("customer_user_id"));
        assertEquals("af-1", sent.getString("appsflyer_device_id"));
        JSONObject user = new JSONObject(sdk.getUserInfo());
        assertEquals(user.getString("user_id"), sdk.getUserId());
        assertEquals("Ann", user.getString("name"));
        // bundle_id comes back through remote_config, which the server fills from the Bundle-Id
        // request header.
        assertEquals(context.getPackageName(), new JSONObject(sdk.getUserEnv()).getString("bundle_id"));
        // The kept before-login info must be removed once login has sent it.
        assertFalse(context.getSharedPreferences(TKUserServiceSDKTest.PREFS, Context.MODE_PRIVATE)
                .contains(TKUserServiceSDKTest.BEFORE_LOGIN_INFO));
    }

    @Test
    public void loginWithKnownIdLogsIn() throws Exception {
        // The first login signs in and stores a new id, and the second must log in with that id
        // and keep it.
        await(sdk::login);
        String userId = sdk.getUserId();

        assertEquals(200, await(sdk::login));
        assertEquals(userId, sdk.getUserId());
    }

    @Test
    public void updateUserInfoAfterLoginIsSent() throws Exception {
        await(sdk::login);

        assertEquals(200, await(cb -> sdk.updateUserInfo("{\"level\":3}", cb)));
        assertEquals(3, new JSONObject(sdk.getUserInfo()).getInt("level"));
    }

    @Test
    public void setDeviceTokenAfterLoginSendsEachTokenOnce() throws Exception {
        await(sdk::login);

        // Each updateUserInfo is awaited, so every request has been answered before the payloads
        // are counted.
        sdk.setDeviceToken("token-1");
        await(cb -> sdk.updateUserInfo("{\"level\":1}", cb));
        sdk.setDeviceToken("token-1");
        await(cb -> sdk.updateUserInfo("{\"level\":2}", cb));

        // Exactly one payload may carry device_token, because repeating the same token sends
        // nothing.
        assertEquals(1, service.payloads.stream().filter(p -> p.has("device_token")).count());
        assertEquals("token-1", new JSONObject(sdk.getUserInfo()).getString("device_token"));
    }

    @Test
    public void setUserIdWithKnownIdSwitchesUser() throws Exception {
        await(sdk::login);
        String first = sdk.getUserId();
        // A fresh SDK has no stored id, so its login signs in as a second user.
        sdk = freshSdk();
        await(sdk::login);
        assertNotEquals(first, sdk.getUserId());

        // setUserId with the first user's id is expected to switch the SDK back to that user.
        assertEquals(200, await(cb -> sdk.setUserId(first, cb)));
        assertEquals(first, sdk.getUserId());
    }

    @Test
    public void loginWithUnknownIdSignsInAfresh() throws Exception {
        sdk.syncUserId("unknown-user");

        // Login with an unknown id reports 20002 and drops that id, so the next login signs in and
        // succeeds.
        assertEquals(20002, await(sdk::login));
        assertNotEquals("unknown-user", sdk.getUserId());
        assertEquals(200, await(sdk::login));
    }

    @Test
    public void requestsQueuedBehindARefusedLoginFailWithoutTheUserId() throws Exception {
        CountDownLatch queued = new CountDownLatch(1);
        // This callback blocks until the latch opens, so the three calls below are queued behind
        // it.
        sdk.setUserId("unknown-user", (code, message) -> {
            try { queued.await(); } catch (InterruptedException ignored) { }
        });
        // The id is stored before the queued logins run, so the first of them sees it.
        sdk.syncUserId("unknown-user");
        BlockingQueue<Integer> codes = new LinkedBlockingQueue<>();
        sdk.login((code, message) -> codes.add(code));
        sdk.login((code, message) -> codes.add(code));
        sdk.updateUserInfo("{\"level\":1}", (code, message) -> codes.add(code));
        // Opening the latch lets the queued jobs run. The expected order puts the refused login's
        // 20002 after both -1 failures.
        queued.countDown();

        // The first login's refusal removes the stored id before the other two run.
        assertEquals(Arrays.asList(-1, -1, 20002), Arrays.asList(
                codes.poll(30, TimeUnit.SECONDS), codes.poll(30, TimeUnit.SECONDS), codes.poll(30, TimeUnit.SECONDS)));
    }

    @Test
    public void unknownIdIsPassedThroughByUpdateAndSetUserId() throws Exception {
        sdk.syncUserId("unknown-user");

        // Unlike login, updateUserInfo and setUserId pass the server's 20000 for an unknown id
        // through unchanged.
        assertEquals(20000, await(cb -> sdk.updateUserInfo("{\"level\":1}", cb)));
        assertEquals(20000, await(cb -> sdk.setUserId("unknown-user", cb)));
    }

    @Test
    public void loginWithoutServerOrBaseUrlFails() throws Exception {
        // With the server stopped, nothing answers on the port, and login is expected to report
        // -1.
        service.stop();

        assertEquals(-1, await(sdk::login));
        // A reset SDK has no base URL at all, which also gives -1.
        sdk = TKUserServiceSDKTest.freshSdk(context);
        assertEquals(-1, await(sdk::login));
    }
}
