/*
 * Checks that an asset identification made without a repository equals, both ways, one naming a
 * repository, with equal hash codes, while a differing third constructor flag breaks equality.
 */
package com.ibm.ram.common.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class AssetIdentificationTest {

	@Test
	public void idWithoutRepositoryEqualsIdWithOneAndHashesAlike() {
		AssetIdentification local = new AssetIdentification("g1", "1.0");
		AssetIdentification remote = new AssetIdentification("g1", "1.0", false, new RepositoryIdentification("http://repo"));
		assertEquals(local, remote);
		assertEquals(remote, local);
		assertEquals(local.hashCode(), remote.hashCode());
		assertFalse(local.equals(new AssetIdentification("g1", "1.0", true)));
	}
}
