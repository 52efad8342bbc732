/*
 * Checks ZipFiles.zipFile on a temporary agent folder. It returns true and packs the Resource
 * tree, the two named binaries and the given settings text as Settings.conf, all under the given
 * top folder name, and it leaves out other files. It returns false when a resource cannot be read,
 * or when the source is a file and not a folder.
 */
package com.adventnet.mycomputer.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipFilesTest {

	@TempDir
	Path dir;

	@Test
	void packsResourcesAgentFilesAndSettings() throws Exception {
		Path agent = Files.createDirectories(dir.resolve("agent"));
		// The empty nested folder gives no entry of its own, as the expected map shows.
		Files.createDirectories(agent.resolve("Resource/nested"));
		Files.writeString(agent.resolve("Resource/icon.bmp"), "icon");
		Files.writeString(agent.resolve("ZohoMeeting.exe"), "exe");
		Files.writeString(agent.resolve("AgentHook.dll"), "hook");
		Files.writeString(agent.resolve("readme.txt"), "left out");
		String zip = dir.resolve("agent.zip").toString();

		assertTrue(ZipFiles.zipFile(zip, agent.toString(), "KEY=214010315", "Product"));
		Map<String, String> entries = new TreeMap<String, String>();
		try (ZipFile zipFile = new ZipFile(zip)) {
			for (ZipEntry entry : java.util.Collections.list(zipFile.entries())) {
				entries.put(entry.getName(), new String(zipFile.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		Map<String, String> expected = new TreeMap<String, String>();
		expected.put("Product/Resource/icon.bmp", "icon");
		expected.put("Product/ZohoMeeting.exe", "exe");
		expected.put("Product/AgentHook.dll", "hook");
		expected.put("Product/Settings.conf", "KEY=214010315");
		assertEquals(expected, entries);

		// A symbolic link to a file that does not exist makes reading that resource fail, so
		// zipFile must return false.
		Files.createSymbolicLink(agent.resolve("Resource/gone.bmp"), dir.resolve("missing.bmp"));
		assertFalse(ZipFiles.zipFile(dir.resolve("broken.zip").toString(), agent.toString(), "", "Product"));
		// The archive from the failed run must still open as a valid zip.
		new ZipFile(dir.resolve("broken.zip").toFile()).close();

		assertFalse(ZipFiles.zipFile(dir.resolve("none.zip").toString(), agent.resolve("readme.txt").toString(), "", "Product"));
	}
}
