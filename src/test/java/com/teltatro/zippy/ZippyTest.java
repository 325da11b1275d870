package com.teltatro.zippy;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandInServer;

public class ZippyTest {

	/**
	 * Created once for the whole class, so every test talks to the same enabled plug-in.
	 */
	static StandInServer server;
	List<String> messages = new Vector<>();
	Player player = messages::add;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder(new File("target"));

	@BeforeClass
	public static void load() throws Exception {
		server = new StandInServer();
	}

	File zip(String... entries) throws Exception {
		// TemporaryFolder.newFile throws if the file already exists, so each test can build only
		// one zip.
		File zip = tmp.newFile("in.zip");
		try(ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for(String entry : entries) {
				out.putNextEntry(new ZipEntry(entry));
				// Each entry's content is its own name, which is what the check on docs/b.txt
				// compares against.
				out.write(entry.getBytes());
			}
		}
		return zip;
	}

	/**
	 * Answers the three prompts in order: input zip, output folder and delete flag. The output
	 * sits two levels deep, so an entry named ../evil.txt would land in the out folder.
	 */
	void unzip(File zip, String flag) throws Exception {
		server.type(player, "/unzip");
		server.type(player, zip.getPath());
		server.type(player, new File(tmp.getRoot(), "out/x").getPath());
		server.type(player, flag);
	}

	// waits, 5 seconds at most, for a running unzip's closing message
	String last() throws Exception {
		String last = messages.get(messages.size() - 1);
		// Lines without a colour code, such as the Created File reports, keep it waiting, and so
		// does the start notice.
		for(int i = 0; i < 100 && (!last.startsWith("§") || last.equals("§eStarte...")); i++) {
			Thread.sleep(50);
			last = messages.get(messages.size() - 1);
		}
		return last;
	}

	@Test
	public void loadsAndEnables() throws Exception {
		assertTrue(server.plugin instanceof Zippy);
		server.type(player, "/unzip");
		server.type(player, "in.zip");
		assertEquals("§eGib jetzt den Output Ordner ein!§r", messages.get(1));
	}

	@Test
	public void unzipCommand() throws Exception {
		CommandSender console = messages::add;
		server.type(console, "/unzip");
		server.type(player, "/unzip now");
		server.type(player, "/unzip");
		assertEquals(List.of("§4§lFür das als Spieler aus!!!§r", "§cBitte benutz /unzip!", "§eGib jetzt die Input Zip in den Chat ein!"), messages);
	}

	@Test
	public void unzipsEveryEntry() throws Exception {
		File zip = zip("a.txt", "emptydir/", "docs/b.txt");
		unzip(zip, "true");
		assertEquals("§eFertig mit dem Unzippen!§r", last());
		assertTrue(messages.containsAll(List.of("Created File: a.txt", "Created dir: emptydir", "Created File: docs/b.txt")));
		assertEquals("docs/b.txt", Files.readString(tmp.getRoot().toPath().resolve("out/x/docs/b.txt")));
		assertTrue(new File(tmp.getRoot(), "out/x/emptydir").isDirectory());
		// The directory must appear only under the output, not relative to the working directory.
		assertFalse(new File("emptydir").exists());
		assertFalse(zip.exists());
	}

	@Test
	public void refusesMissingZipAndBadFlag() throws Exception {
		unzip(new File(tmp.getRoot(), "none.zip"), "false");
		assertEquals("§cDie Input Zip existiert nicht!§r", last());
		unzip(zip("a.txt"), "yes");
		assertEquals("§cDelete Zip muss entweder true oder false sein!§r", last());
		// Once a prompt is refused, another chat line draws no reply, so the conversation has
		// ended.
		int count = messages.size();
		server.type(player, "in.zip");
		assertEquals(count, messages.size());
	}

	@Test
	public void refusesEntryOutsideOutput() throws Exception {
		unzip(zip("../evil.txt"), "false");
		assertEquals("§4§ljava.io.IOException §4 - Entry is outside of the target dir: ../evil.txt§r", last());
		assertFalse(new File(tmp.getRoot(), "out/evil.txt").exists());
	}

}
