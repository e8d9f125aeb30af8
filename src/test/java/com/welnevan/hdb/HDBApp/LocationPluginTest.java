package com.welnevan.hdb.HDBApp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationPluginTest {
    private final Host host = new Host();
    private final Host.Answers answers = new Host.Answers();

    private boolean execute(String action, String args) throws Exception {
        return host.plugin("LocationPlugin").execute(action, new JSONArray(args), answers);
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(host.activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void detectThirdMapAppAnswersTheInstalledMapApps() throws Exception {
        install("com.baidu.BaiduMap");
        install("com.tencent.map");
        execute("detectThirdMapApp", "[]");
        assertEquals("OK [{\"id\":\"baidu\",\"name\":\"百度地图\"},{\"id\":\"tencent\",\"name\":\"腾讯地图\"}]",
                answers.only());
    }
}
