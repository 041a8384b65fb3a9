/*
 * Checks that PgNetLoader rejects text that is not XML: load returns false and getGeometries stays
 * null.
 */
package dev.loader;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

class PgNetLoaderTest {

	@Test
	void fileThatIsNotXmlFailsToLoad() {
		PgNetLoader loader = new PgNetLoader();
		assertFalse(loader.load(new BufferedReader(new StringReader("1 2 3\n"))));
		assertNull(loader.getGeometries());
	}
}
