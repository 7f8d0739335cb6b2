/*
 * Checks that IOUtils.getFromAssets returns exactly an asset's bytes, and null for an asset that
 * isn't there.
 */
package com.welvimex.mpos.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

/** Job 11: an asset's bytes, and null for an asset the app lacks. */
@RunWith(RobolectricTestRunner.class)
public class AssetsTest {

	@Test
	public void getFromAssetsReadsTheWholeAssetOrGivesNull() throws Exception {
		// The expected bytes are read by a path relative to the working directory, so the test
		// must run from the directory that holds 001_welvimex.
		assertArrayEquals(Files.readAllBytes(Paths.get("001_welvimex/src/main/assets/m_puk")),
				IOUtils.getFromAssets(RuntimeEnvironment.getApplication(), "m_puk"));
		assertNull(IOUtils.getFromAssets(RuntimeEnvironment.getApplication(), "no_such_asset"));
	}
}
