package com.melrolia.cloudagent;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class StartTest extends Start {

    @Test
    @Override
    public void start() throws Exception {
        super.start();
        assertTrue(ShadowLog.getLogsForTag("CloudService").stream()
                .anyMatch(log -> log.msg.startsWith("registerCallback appid=123456")));
    }
}
