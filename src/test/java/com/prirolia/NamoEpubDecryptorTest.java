package com.prirolia;

import static com.prirolia.Archives.IV;
import static com.prirolia.Archives.KEY;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import com.prirolia.drm.NamoEpubDecryptor;
import com.prirolia.drm.exception.NamoInvalidCommentException;
import com.prirolia.drm.exception.NamoUnknownDRMTypeException;
import com.prirolia.drm.exception.NamoUnknownDRMVerException;

import java.io.File;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NamoEpubDecryptorTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void mainDecryptsEveryEntryIntoANewArchive() throws Exception {
		byte[] small = Archives.plain(100);
		byte[] large = Archives.plain(10000);
		File encrypted = Archives.zip(folder.newFile(), "prirolia_drm_packaging|E|1|256", Map.of(
				"small.xhtml", Archives.encrypt(small, KEY, small.length),
				"large.xhtml", Archives.encrypt(large, KEY, large.length)));
		File decrypted = folder.newFile();

		Main.main(new String[] { encrypted.getPath(), decrypted.getPath(), KEY, IV });

		try (ZipFile zip = new ZipFile(decrypted)) {
			assertArrayEquals(small, zip.getInputStream(zip.getEntry("small.xhtml")).readAllBytes());
			assertArrayEquals(large, zip.getInputStream(zip.getEntry("large.xhtml")).readAllBytes());
		}
	}

	@Test
	public void decryptRejectsCommentsItCannotRead() {
		assertThrows(NamoInvalidCommentException.class, () -> decrypt(new byte[1], "prirolia_drm_packaging|E|1"));
		assertThrows(NamoUnknownDRMTypeException.class, () -> decrypt(new byte[1], "other_drm_packaging|E|1|256"));
		assertThrows(NamoUnknownDRMVerException.class, () -> decrypt(new byte[1], "prirolia_drm_packaging|E|2|256"));
	}

	@Test
	public void decryptFollowsModeAndKeyLength() throws Exception {
		byte[] plain = Archives.plain(50);
		assertArrayEquals(plain, decrypt(plain, "prirolia_drm_packaging|N|1|256"));
		assertArrayEquals(plain, decrypt(Archives.encrypt(plain, KEY.substring(0, 16), 50), "prirolia_drm_packaging|E|1|128"));
	}

	private static byte[] decrypt(byte[] source, String comment) throws Exception {
		byte[] target = new byte[source.length];
		NamoEpubDecryptor.decrypt(source, target, KEY, IV, comment);
		return target;
	}
}
