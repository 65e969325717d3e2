/*
 * Drives the Facebook JavaScript bridge fragment through one session's life and checks the
 * javascript: callback URLs it posts back to the page. Calls made before init and with no active
 * session only have to return without throwing. After init, openForRead opens a session with the
 * comma-separated permissions and answers with the token. After close, getActiveSession answers
 * with no arguments and a new openForRead yields a fresh token.
 */
package com.ixlazo.fragment;

import com.facebook.Session;
import com.ixlazo.a3049.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FacebookConnectTest {

    @Test
    public void opensReadsAndClosesTheSession() {
        TestSupport.Posted posted = new TestSupport.Posted();
        FacebookSessionFragment facebook =
                TestSupport.jsInterface(TestSupport.home(), FacebookSessionFragment.JS_INTERFACE_NAME);
        // With no active session and no init yet, the close, openForRead and getActiveSession
        // calls below must simply not throw.
        Session.setActiveSession(null);
        facebook.close("c");
        facebook.openForRead("email", "r");
        facebook.getActiveSession("s");

        facebook.init("123");
        // Before any session is opened, getActiveSession answers its callback with no arguments.
        facebook.getActiveSession("s");
        assertEquals("javascript:s()", posted.last());

        facebook.openForRead("email,user_likes", "cb");
        Session session = Session.getActiveSession();
        assertTrue(session.isOpened());
        assertEquals(Arrays.asList("email", "user_likes"), session.getPermissions());
        String token = session.getAccessToken();
        assertEquals("javascript:cb(\"" + token + "\")", posted.last());
        facebook.getActiveSession("s");
        // An open session answers with the token and the granted permissions joined by commas, in
        // the order requested.
        assertEquals("javascript:s(\"" + token + "\",\"email,user_likes\")", posted.last());

        // a permission not granted yet is requested first; granted ones answer at once
        int count = posted.urls.size();
        facebook.openForPublish("publish_actions", "p");
        assertTrue(session.isPermissionGranted("publish_actions"));
        assertEquals("javascript:p(\"" + token + "\")", posted.last());
        facebook.openForRead("email", "r");
        assertEquals("javascript:r(\"" + token + "\")", posted.last());
        // The count grows by exactly two: one URL from openForPublish and one from the repeated
        // openForRead.
        assertEquals(count + 2, posted.urls.size());

        facebook.close("c");
        assertTrue(session.isClosed());
        facebook.getActiveSession("s");
        assertEquals("javascript:s()", posted.last());
        facebook.openForRead("email", "again");
        // Reopening after close gives a session with a different access token.
        assertFalse(Session.getActiveSession().getAccessToken().equals(token));
    }
}
