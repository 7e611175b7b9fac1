package com.torvonix.mediacast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvonix.mediacast.dlna.DlnaManager;

import org.cybergarage.upnp.Device;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CastDiscoveryTest {
  private CastRig rig;

  @After
  public void tearDown() throws Exception {
    rig.close();
  }

  @Test
  public void theBoxAnswerLeadsToTheShareOnTvRendererAtItsAddress() throws Exception {
    rig = new CastRig();
    DlnaManager manager = rig.connect();
    Device renderer = manager.session.deviceListManager.getSelectedDevice();
    assertEquals("ShareOnTV", renderer.getFriendlyName());
    assertTrue(renderer.getLocation(), renderer.getLocation().contains(rig.address));
    assertEquals(false, manager.busy);
  }
}
