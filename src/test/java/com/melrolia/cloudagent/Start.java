package com.melrolia.cloudagent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: the agent hosted on Robolectric with the cloud login apps installed. It creates the
 * service, launches CloudTestActivity, which binds and logs every callback, runs the main looper
 * until the service's work settles and prints the log.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    protected CloudTestActivity activity;

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Host.install(Host.SUGARSYNC_LOGIN, Host.BAIDU_LOGIN);
        Host.startService();
        activity = Robolectric.buildActivity(CloudTestActivity.class).setup().get();
        Host.idle(3000, () -> false);
    }
}
