/*
 * JUnit runs setUpHost before and tearDownHost after every test method of a subclass. Each test
 * therefore starts with fresh fields and leaves the host reset. The fields are package-private, so
 * test classes in this package use them directly.
 */
package com.calnedex;

import android.app.Application;

import com.android.vending.billing.StandInBillingService;
import com.calnedex.db.AlefDatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Each test's host: the application with the billing stand-in and media info, and its database. */
public abstract class AppTestBase {
    Application app;
    StandInBillingService billing;
    AlefDatabaseHelper db;

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        billing = Host.prepare(app);
        // Built on the same application the host was prepared with. GameTest relies on changes
        // made through this helper being seen by the activities.
        db = new AlefDatabaseHelper(app);
    }

    @After
    public void tearDownHost() throws Exception {
        Host.reset();
    }
}
