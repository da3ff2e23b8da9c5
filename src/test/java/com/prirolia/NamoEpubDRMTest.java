package com.prirolia;

import static com.prirolia.Archives.IV;
import static com.prirolia.Archives.KEY;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.prirolia.drm.EpubDRM;
import com.prirolia.drm.NamoEpubDRM;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NamoEpubDRMTest {
	private static final String ENTRY_NAME = "OEBPS/chapter001.xhtml";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final byte[] plain = Archives.plain(3 * 4096 + 500);

	@Test
	public void drmTestWritesTheEntrysPlainText() throws Exception {
		File archive = archive("prirolia_drm_packaging|E|1|256|4096", 4096);
		File output = folder.newFile();

		DRMTest.main(new String[] { archive.getPath(), ENTRY_NAME, output.getPath(), KEY, IV });

		assertArrayEquals(plain, Files.readAllBytes(output.toPath()));

		File unknownVersion = archive("prirolia_drm_packaging|E|2|256|4096", 4096);
		assertThrows(IOException.class, () -> DRMTest.main(new String[] { unknownVersion.getPath(), ENTRY_NAME, output.getPath(), KEY, IV }));
	}

	@Test
	public void fourFieldCommentReadsBlocksOf4096ToTheirOffsetsUntilTheEnd() throws Exception {
		EpubDRM.Entry entry = drm("prirolia_drm_packaging|E|1|256", 4096).getEntry(ENTRY_NAME);
		byte[] read = new byte[(int) entry.getSize()];

		for (int offset = 0; offset < read.length; offset += 4096) {
			assertEquals(Math.min(4096, read.length - offset), entry.read(read, offset, 4096));
		}

		assertArrayEquals(plain, read);
		assertEquals(-1, entry.read(new byte[4096], 0, 4096));
	}

	@Test
	public void getEntryGivesNullForAMissingNameOrAfterDestroy() throws Exception {
		NamoEpubDRM drm = drm("prirolia_drm_packaging|E|1|256", 4096);
		assertNull(drm.getEntry("OEBPS/missing.xhtml"));

		drm.destroy();
		assertNull(drm.getEntry(ENTRY_NAME));
	}

	@Test(timeout = 10000)
	public void skipAndReadGoByWholeBlocksOnly() throws Exception {
		NamoEpubDRM drm = drm("prirolia_drm_packaging|E|1|256|1024", 1024);
		EpubDRM.Entry entry = drm.getEntry(ENTRY_NAME);
		byte[] block = new byte[1024];

		assertThrows(IOException.class, () -> entry.skip(100));
		assertThrows(IOException.class, () -> entry.read(block, 0, 4096));
		assertThrows(IOException.class, () -> drm.getEntry(ENTRY_NAME).read(new byte[100]));
		assertEquals(2048, entry.skip(2048));
		assertEquals(1024, entry.read(block));
		assertArrayEquals(Arrays.copyOfRange(plain, 2048, 3072), block);
		assertEquals(plain.length - 3072, entry.skip(12288));
	}

	private File archive(String comment, int blockSize) throws Exception {
		return Archives.zip(folder.newFile(), comment, Map.of(ENTRY_NAME, Archives.encrypt(plain, KEY, blockSize)));
	}

	private NamoEpubDRM drm(String comment, int blockSize) throws Exception {
		return new NamoEpubDRM(archive(comment, blockSize).getPath(), KEY, IV);
	}
}
