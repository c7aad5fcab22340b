/*
 * Runs the SDK's public calls in the order an app would, against an in-process UserServiceStub, so
 * that results before and after login can be compared. Identifiers and the base URL are set before
 * any request, and login stores the user that the later calls rely on. The helper call turns each
 * callback-taking method into a blocking step.
 */
package com.vellatia.sdk;

import android.content.Context;

import com.vellatia.sdk.external.Callback;
import com.vellatia.sdk.external.TKUserServiceSDK;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import userservice.UserServiceStub;

/**
 * The README's example: an app's use of the SDK, under Robolectric, against the user-service
 * stand-in. It prints what each call gives; it is not a test. Run: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        UserServiceStub service = UserServiceStub.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            TKUserServiceSDK sdk = TKUserServiceSDK.getInstance(context);
            // This gives host and port only. The port is whichever free one the server was bound
            // to.
            sdk.setBaseUrlString("localhost:" + service.port());
            // These are set before login so that they go out with it; UserServiceTest checks that
            // both ids reach the server.
            sdk.setCustomerUserId("customer-42");
            sdk.setAppsflyerDeviceId("af-device-42");

            // Expected to answer 20001 and to keep the nickname for the next login.
            call("updateUserInfo before login", cb -> sdk.updateUserInfo("{\"nickname\":\"Ann\"}", cb));
            call("login", sdk::login);
            System.out.println("getUserId: " + sdk.getUserId());
            System.out.println("getUserInfo: " + sdk.getUserInfo());
            System.out.println("getUserEnv: " + sdk.getUserEnv());

            sdk.setDeviceToken("push-token-1");
            System.out.println("setDeviceToken: push-token-1");
            call("updateUserInfo after login", cb -> sdk.updateUserInfo("{\"level\":7}", cb));
            // Passes the id that login just stored, so the user stays the same.
            call("setUserId", cb -> sdk.setUserId(sdk.getUserId(), cb));
            System.out.println("getUserInfo: " + sdk.getUserInfo());
        } finally {
            // Stops the server even when a call throws.
            service.stop();
        }
    }

    /** Makes a call, waits for its callback and prints its code and message. */
    private static void call(String name, Consumer<Callback> call) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        call.accept((code, message) -> {
            System.out.println(name + ": " + code + " " + message);
            done.countDown();
        });
        // A missing callback only prints a line after 30 seconds, and the run goes on to the next
        // call.
        if (!done.await(30, TimeUnit.SECONDS)) {
            System.out.println(name + ": no answer");
        }
    }
}
