/*
 * Decrypts every entry of a packaged zip into a new zip with the same entry names, deflated at
 * level 1. Each entry is read whole into one buffer and passed once through
 * NamoEpubDecryptor.decrypt with the fixed DRM_COMMENT, not the archive's own comment.
 */
package com.prirolia;

import com.prirolia.drm.NamoEpubDecryptor;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class Main {

	// -------------------------------------------------------
	// 테스트용 
	private final static String filePath = "D:\\target_encrypted.zip";
	// -------------------------------------------------------
	
	private final static String AES_KEY = "AES_KEY_PLACEHOLDER"; // 32바이트
	private final static String AES_IV = "AES_IV_PLACEHOLDER";					// 16바이트 
	/**
	 * The fields are, in order, the indicator, mode E for encrypted, version 1 and key length 256,
	 * so decrypt takes the version-1, 256-bit native path for every entry.
	 */
	private final static String DRM_COMMENT = "prirolia_drm_packaging|E|1|256";
		
	// Main [encrypted zip] [decrypted zip] [key] [iv]; an absent argument keeps the value above.
	public static void main(String[] args) throws Exception {
		String encryptedPath = args.length > 0 ? args[0] : filePath;
		String decryptedPath = args.length > 1 ? args[1] : "D:\\target_decrypted__.zip";
		String key = args.length > 2 ? args[2] : AES_KEY;
		String iv = args.length > 3 ? args[3] : AES_IV;
		
		try {
			ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(decryptedPath));
			zipOutputStream.setMethod(ZipOutputStream.DEFLATED);
			// Level 1 is the fastest deflate level, so output is written quickly at some cost in
			// size.
			zipOutputStream.setLevel(1);
			    
			ZipFile zipFile = new ZipFile(encryptedPath);

			for(Enumeration<? extends ZipEntry> entries = zipFile.entries() ; entries.hasMoreElements();)
			{
				ZipEntry inEntry = entries.nextElement();
		        // Input and output buffers are both sized from the entry's uncompressed size, so
		        // each output entry keeps the length of the stored one.
		        byte[] readBuffer = new byte[(int)inEntry.getSize()];
		
				BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(inEntry));
				
		        zipOutputStream.putNextEntry(new ZipEntry(inEntry.getName()));
		        
		        byte[] outputBuffer = new byte[(int)inEntry.getSize()];
				// readNBytes keeps reading until the buffer is full or the stream ends, so the
				// whole entry reaches decrypt in one call.
				bis.readNBytes(readBuffer, 0, readBuffer.length);
				
				NamoEpubDecryptor.decrypt(readBuffer, outputBuffer, key, iv, DRM_COMMENT);
				bis.close();
				
	            zipOutputStream.write(outputBuffer, 0, outputBuffer.length);

	            zipOutputStream.flush();
				zipOutputStream.closeEntry();
			}
				
			zipOutputStream.finish();
			zipOutputStream.close();
			zipFile.close();
		} catch (IOException e1) {
			e1.printStackTrace();
			// The stack trace is printed and the exception is then rethrown, so the program still
			// ends with the failure.
			throw e1;
		}
	}
}
