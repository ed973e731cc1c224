/*
 * Checks that the host registers seven modules in a fixed order, each under a distinct name since
 * byName has as many keys as modules, and that PluginManager creates no view managers.
 */
package com.velvivo.rn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velvivo.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {

    @Test
    public void loadsEachModuleUnderItsOwnNameAndNoViews() {
        Host host = new Host();
        assertEquals(Arrays.asList("NativeHelper", "TikTokHelper", "ChangeDate", "FileDownloader", "RNBillPay",
                "RNSyanImagePicker", "CodeUpdater"), Arrays.asList(host.byName().keySet().toArray()));
        assertEquals(host.modules.size(), host.byName().size());
        assertTrue(new PluginManager().createViewManagers(host.context).isEmpty());
    }
}
