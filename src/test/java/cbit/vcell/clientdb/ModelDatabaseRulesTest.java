package cbit.vcell.clientdb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.calvotec.util.DataAccessException;
import org.calvotec.util.document.BioModelInfo;
import org.calvotec.util.document.GroupAccess;
import org.calvotec.util.document.GroupAccessSome;
import org.calvotec.util.document.User;
import org.calvotec.util.document.VersionFlag;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The model database's rules, as the client's document managers meet them. */
class ModelDatabaseRulesTest {
	@TempDir
	Path folder;
	TestDatabase database;
	ClientDocumentManager alice;
	ClientDocumentManager bob;

	@BeforeEach
	void twoUsers() throws Exception {
		database = new TestDatabase(folder);
		alice = database.signUp("alice");
		bob = database.signUp("bob");
	}

	@AfterEach
	void close() {
		database.close();
	}

	@Test
	void aUserSeesTheirOwnAndSharedAndPublicModels() throws Exception {
		database.save(alice, "private", null);
		alice.setGroupAccess(database.save(alice, "public", null), new GroupAccess(GroupAccess.GROUPACCESS_ALL));
		alice.setGroupAccess(database.save(alice, "shared", null),
				new GroupAccessSome(BigDecimal.TEN, new User[] { new User("bob", null) }));
		ClientDocumentManager carol = database.signUp("carol");

		assertEquals(Set.of("private", "public", "shared"), names(alice));
		bob.initAllDatabaseInfos();
		assertEquals(Set.of("public", "shared"), names(bob));
		assertEquals(Set.of("public"), names(carol));
		assertThrows(DataAccessException.class, () -> database.server.getDocumentXML(carol.getUser(),
				TestDatabase.testModels(alice)[0]));
	}

	@Test
	void versionsOfOneModelShareABranch() throws Exception {
		BioModelInfo first = database.save(alice, "model", null);
		BioModelInfo second = database.save(alice, "model", first.getVersion().getVersionKey());
		BioModelInfo other = database.save(alice, "model", null);

		assertEquals(first.getVersion().getBranchID(), second.getVersion().getBranchID());
		assertNotEquals(first.getVersion().getVersionKey(), second.getVersion().getVersionKey());
		assertTrue(second.getVersion().getDate().after(first.getVersion().getDate()));
		assertNotEquals(first.getVersion().getBranchID(), other.getVersion().getBranchID());
		// The record keeps the summary the client computed
		assertArrayEquals(new String[] { "sim1", "sim2" },
				alice.getBioModelInfo(second.getVersion().getVersionKey()).getBioModelChildSummary().getSimulationNames("app"));
		// Only the owner saves new versions, even of a public model
		alice.setGroupAccess(second, new GroupAccess(GroupAccess.GROUPACCESS_ALL));
		assertThrows(DataAccessException.class, () -> database.save(bob, "model", second.getVersion().getVersionKey()));
		ClientDocumentManager guest = new ClientDocumentManager(database.server,
				database.server.logIn(User.GUEST_NAME, ""));
		assertThrows(DataAccessException.class, () -> database.save(guest, "model", null));
	}

	@Test
	void archivedAndPublishedVersionsAreKept() throws Exception {
		BioModelInfo archived = alice.archive(database.save(alice, "archived", null));
		assertEquals(VersionFlag.Archived, archived.getVersion().getFlag());
		assertThrows(DataAccessException.class, () -> alice.delete(archived));

		BioModelInfo published = alice.publish(archived);
		assertEquals(VersionFlag.Published, published.getVersion().getFlag());
		assertEquals(GroupAccess.GROUPACCESS_ALL, published.getVersion().getGroupAccess().getGroupid());
		assertThrows(DataAccessException.class, () -> alice.archive(published));
		assertThrows(DataAccessException.class, () -> alice.delete(published));
		assertThrows(DataAccessException.class,
				() -> alice.setGroupAccess(published, new GroupAccess(GroupAccess.GROUPACCESS_NONE)));
	}

	@Test
	void onlyTheOwnerChangesAModelAndOnlyForKnownUsers() throws Exception {
		BioModelInfo model = database.save(alice, "model", null);
		alice.setGroupAccess(model, new GroupAccess(GroupAccess.GROUPACCESS_ALL));
		bob.initAllDatabaseInfos();

		assertThrows(DataAccessException.class, () -> bob.archive(model));
		assertThrows(DataAccessException.class, () -> bob.publish(model));
		assertThrows(DataAccessException.class, () -> bob.delete(model));
		assertThrows(DataAccessException.class,
				() -> bob.setGroupAccess(model, new GroupAccess(GroupAccess.GROUPACCESS_NONE)));
		assertThrows(DataAccessException.class, () -> alice.setGroupAccess(model,
				new GroupAccessSome(BigDecimal.TEN, new User[] { new User("nobody", null) })));
		assertEquals(Set.of("model"), names(bob));

		alice.setGroupAccess(model, new GroupAccess(GroupAccess.GROUPACCESS_NONE));
		bob.initAllDatabaseInfos();
		assertEquals(Set.of(), names(bob));
	}

	private static Set<String> names(DocumentManager manager) {
		return Stream.of(TestDatabase.testModels(manager)).map(info -> info.getVersion().getName()).collect(Collectors.toSet());
	}
}
