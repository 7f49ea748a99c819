package cbit.vcell.clientdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cbit.vcell.biomodel.BioModel;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.calvotec.util.document.BioModelInfo;
import org.calvotec.util.document.GroupAccess;
import org.calvotec.util.document.GroupAccessSome;
import org.calvotec.util.document.User;
import org.calvotec.util.document.VCDocumentInfo;
import org.calvotec.util.document.VersionFlag;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each change the client's document manager makes: the server has it, the catalogue shows it, listeners hear it. */
class ClientDocumentManagerTest {
	@TempDir
	Path folder;
	TestDatabase database;
	ClientDocumentManager alice;
	BioModelInfo model;
	final List<String> events = new ArrayList<>();
	DatabaseEvent last;

	@BeforeEach
	void aSavedModel() throws Exception {
		database = new TestDatabase(folder);
		alice = database.signUp("alice");
		model = database.save(alice, "model", null);
		alice.addDatabaseListener(new DatabaseListener() {
			@Override
			public void databaseDelete(DatabaseEvent event) {
				heard("delete", event);
			}

			@Override
			public void databaseInsert(DatabaseEvent event) {
				heard("insert", event);
			}

			@Override
			public void databaseRefresh(DatabaseEvent event) {
				heard("refresh", event);
			}

			@Override
			public void databaseUpdate(DatabaseEvent event) {
				heard("update", event);
			}
		});
	}

	private void heard(String kind, DatabaseEvent event) {
		events.add(kind);
		last = event;
	}

	@AfterEach
	void close() {
		database.close();
	}

	@Test
	void savesANewVersionAndANewModel() throws Exception {
		BioModel bioModel = alice.getBioModel(model);
		assertFalse(alice.isChanged(bioModel));
		bioModel.setName("renamed");
		assertTrue(alice.isChanged(bioModel));

		VCDocumentInfo version = alice.save(bioModel);
		assertEquals(List.of("insert"), events);
		assertEquals(model, last.getOldVersionInfo());
		assertEquals(model.getVersion().getBranchID(), version.getVersion().getBranchID());
		assertSame(version.getVersion(), bioModel.getVersion());
		assertFalse(alice.isChanged(bioModel));

		VCDocumentInfo copy = alice.saveAsNew(bioModel, "copy");
		assertNull(last.getOldVersionInfo());
		assertEquals(3, TestDatabase.testModels(alice).length);
		assertEquals("copy", alice.getBioModelInfo(copy.getVersion().getVersionKey()).getVersion().getName());
	}

	@Test
	void deletes() throws Exception {
		alice.delete(model);
		assertEquals(0, TestDatabase.testModels(alice).length);
		assertEquals(List.of("delete"), events);
		assertEquals(model, last.getOldVersionInfo());
		alice.initAllDatabaseInfos();
		assertEquals(0, TestDatabase.testModels(alice).length);
	}

	@Test
	void archives() throws Exception {
		alice.archive(model);
		assertEquals(VersionFlag.Archived, alice.getBioModelInfo(model.getVersion().getVersionKey()).getVersion().getFlag());
		assertEquals(List.of("update"), events);
		assertEquals(VersionFlag.Archived, last.getNewVersionInfo().getVersion().getFlag());
	}

	@Test
	void publishes() throws Exception {
		alice.publish(model);
		assertEquals(VersionFlag.Published, TestDatabase.testModels(alice)[0].getVersion().getFlag());
		assertEquals(List.of("update"), events);
		assertEquals(model, last.getOldVersionInfo());
		alice.initAllDatabaseInfos();
		assertEquals(VersionFlag.Published, TestDatabase.testModels(alice)[0].getVersion().getFlag());
	}

	@Test
	void setsPermissions() throws Exception {
		database.signUp("bob");
		alice.setGroupAccess(model, new GroupAccessSome(BigDecimal.TEN, new User[] { new User("bob", null) }));
		GroupAccess access = TestDatabase.testModels(alice)[0].getVersion().getGroupAccess();
		assertEquals("bob", ((GroupAccessSome) access).getNormalGroupMembers()[0].getName());
		assertEquals(List.of("update"), events);
		assertEquals(access, last.getNewVersionInfo().getVersion().getGroupAccess());
	}
}
