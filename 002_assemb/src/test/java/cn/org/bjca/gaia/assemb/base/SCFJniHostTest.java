/*
 * Drains SCFJniHost's shared reference count to zero through Release, then checks that getInstance
 * returns the same object, counts exactly one holder again and can still open a device.
 */
package cn.org.bjca.gaia.assemb.base;

import org.junit.Test;

import static org.junit.Assert.*;

public class SCFJniHostTest {

	@Test
	public void initializesAgainAfterTheLastHolderReleased() {
		SCFJniHost host = SCFJniHost.getInstance();
		while (SCFJniHost.refCount > 0) {
			SCFJniHost.Release();
		}
		assertSame(host, SCFJniHost.getInstance());
		assertEquals(1, SCFJniHost.refCount);
		assertNotEquals(0, host.openDevice(1));
	}
}
