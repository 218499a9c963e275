package com.melrolia.cloudagent.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.melrolia.cloudagent.Host;
import com.melrolia.cloudagent.service.util.QueryDBInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CloudServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceController<CloudService> service;

    private ICloudService bind() throws Exception {
        service = Host.startService();
        return Host.bind();
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void bindsAndAnswersWhichCloudsItServesAndWhetherOneHasAnAccount() throws Exception {
        Host.install(Host.SUGARSYNC_LOGIN, Host.BAIDU_LOGIN);
        ICloudService cloud = bind();
        assertEquals("SugarSync;Baidu;", cloud.GetSupportServerName());
        assertFalse(cloud.hasLoginAccount(1));
        QueryDBInfo.writeAccoundInfointoDB(context, "SugarSync", "a@b.c", "pw", null, null);
        assertTrue(cloud.hasLoginAccount(1));
        assertFalse(cloud.hasLoginAccount(2));
    }

    @Test
    public void aCloudWithoutItsLoginAppIsNotServed() throws Exception {
        Host.install(Host.BAIDU_LOGIN);
        ICloudService cloud = bind();
        assertEquals("Baidu;", cloud.GetSupportServerName());
        QueryDBInfo.writeAccoundInfointoDB(context, "SugarSync", "a@b.c", "pw", null, null);
        assertFalse(cloud.hasLoginAccount(1));
        assertFalse(cloud.hasLoginAccount(3));
    }

    @Test
    public void noLoginAppMeansNoCloud() throws Exception {
        assertNull(bind().GetSupportServerName());
    }
}
