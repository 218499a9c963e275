/*
 * Runs Start's whole start-up and then checks its outcome: both clouds broadcast a login, the
 * SugarSync token was stored, and the test activity registered its callbacks.
 */
package com.melrolia.cloudagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melrolia.cloudagent.service.util.QueryDBInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class StartTest extends Start {

    @Test
    @Override
    public void start() throws Exception {
        super.start();
        assertTrue(loggedIn("SugarSync"));
        assertTrue(loggedIn("Baidu"));
        // awaitBroadcast keeps the last matching intent, so this checks status 0 on the latest
        // REGISTER_STATUS.
        assertEquals(0, Host.awaitBroadcast(Host.REGISTER_STATUS).getIntExtra("STATUS", -1));
        assertTrue(QueryDBInfo.getDBAccessTokenToken(app, "SugarSync").startsWith("http://127.0.0.1:"));
        assertTrue(ShadowLog.getLogsForTag("CloudService").stream()
                .anyMatch(log -> log.msg.startsWith("registerCallback appid=123456")));
    }
}
