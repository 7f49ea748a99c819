/*
 * Checks that ClientServerManager reports a version mismatch only when
 * vcell.server.softwareVersion is set. It also checks that connect reads that property again and
 * fires a versionMismatch property change. Each test points vcell.database.folder at a fresh
 * temporary folder and clears both properties afterwards, so no setting carries over to another
 * test.
 */
package org.calvotec.api.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import cbit.vcell.client.server.ClientServerInfo;

import java.beans.PropertyChangeEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.calvotec.util.document.VCellSoftwareVersion;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientServerManagerTest {
	@TempDir
	Path folder;

	@BeforeEach
	void useFolder() {
		System.setProperty("vcell.database.folder", folder.toString());
	}

	@AfterEach
	void forget() {
		System.clearProperty("vcell.database.folder");
		System.clearProperty("vcell.server.softwareVersion");
	}

	@Test
	void comparesTheServersVersionWithTheClients() throws Exception {
		assertNull(new ClientServerManager().getVersionMismatch());

		// The four-part value is expected to split into version number 7.8.1 and build 42. The
		// client side must equal the version read from system properties.
		System.setProperty("vcell.server.softwareVersion", "7.8.1.42");
		ClientServerManager manager = new ClientServerManager();
		ClientServerManager.VersionMismatch mismatch = manager.getVersionMismatch();
		assertEquals("7.8.1", mismatch.server().getVersionNumber());
		assertEquals("42", mismatch.server().getBuildNumber());
		assertEquals(VCellSoftwareVersion.fromSystemProperty(), mismatch.client());

		// The server is asked again at sign-in, and the listeners told when the answer changed
		List<PropertyChangeEvent> events = new ArrayList<>();
		manager.addPropertyChangeListener(e -> {
			if ("versionMismatch".equals(e.getPropertyName())) {
				events.add(e);
			}
		});
		// Clearing the property before connect makes the versions match again. The one event
		// therefore goes from the old mismatch to null.
		System.clearProperty("vcell.server.softwareVersion");
		manager.connect(ClientServerInfo.createGuestInfo());
		assertEquals(1, events.size());
		assertNotNull(events.get(0).getOldValue());
		assertNull(events.get(0).getNewValue());
		assertNull(manager.getVersionMismatch());
	}
}
