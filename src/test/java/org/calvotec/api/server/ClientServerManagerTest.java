package org.calvotec.api.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cbit.vcell.client.server.ClientServerInfo;

import java.beans.PropertyChangeEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.calvotec.util.DataAccessException;
import org.calvotec.util.document.User;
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
	void signsUpInAndOutAndRefusesAWrongPassword() throws Exception {
		ClientServerManager manager = new ClientServerManager();
		List<Integer> statuses = new ArrayList<>();
		manager.addPropertyChangeListener(e -> {
			if ("connectionStatus".equals(e.getPropertyName())) {
				statuses.add(((ConnectionStatus) e.getNewValue()).getStatus());
			}
		});
		manager.signUp(ClientServerInfo.createLoginInfo("alice", "secret"));
		assertEquals("alice", manager.getConnectionStatus().getUserName());
		assertEquals("alice", manager.getDocumentManager().getUser().getName());
		manager.disconnect();
		assertNull(manager.getDocumentManager());
		assertEquals(List.of(3, 1, 0), statuses);

		DataAccessException refused = assertThrows(DataAccessException.class,
				() -> manager.connect(ClientServerInfo.createLoginInfo("alice", "wrong")));
		assertEquals("Wrong password for alice", refused.getMessage());
		assertEquals(0, manager.getConnectionStatus().getStatus());
		assertNull(manager.getDocumentManager());
		assertThrows(DataAccessException.class, () -> manager.signUp(ClientServerInfo.createLoginInfo("Alice", "x")));

		manager.connect(ClientServerInfo.createLoginInfo("alice", "secret"));
		assertEquals(1, manager.getConnectionStatus().getStatus());
		manager.connect(ClientServerInfo.createGuestInfo());
		assertEquals(1, manager.getConnectionStatus().getStatus());
		assertEquals(User.GUEST_NAME, manager.getDocumentManager().getUser().getName());
	}

	@Test
	void comparesTheServersVersionWithTheClients() throws Exception {
		assertNull(new ClientServerManager().getVersionMismatch());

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
		System.clearProperty("vcell.server.softwareVersion");
		manager.connect(ClientServerInfo.createGuestInfo());
		assertEquals(1, events.size());
		assertNotNull(events.get(0).getOldValue());
		assertNull(events.get(0).getNewValue());
		assertNull(manager.getVersionMismatch());
	}
}
