package com.renmetro.walkie;

import static com.renmetro.walkie.Clinic.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import clinic.ClinicServer;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    Clinic clinic;

    @Before
    public void setUp() throws IOException {
        clinic = new Clinic();
    }

    @After
    public void tearDown() throws IOException {
        clinic.server.close();
    }

    @Test
    public void pastedInviteLogsIn() {
        MainActivity activity = clinic.login(clinic.server.managerInvite);
        assertEquals("Manager", clinic.service.myName);
        assertTrue(activity.getSharedPreferences("walkie", 0).getBoolean("loggedIn", false));
    }
}
