/*
 * Reads one archive entry in decrypted form and writes it to a file, printing a timestamp before
 * and after. It opens the archive through NamoEpubDRM and calls read(byte[]) on the entry until it
 * returns -1.
 */
package com.prirolia;

import com.prirolia.drm.EpubDRM;
import com.prirolia.drm.NamoEpubDRM;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DRMTest {

	// -------------------------------------------------------
	// 테스트용 
	private final static String filePath = "/Users/sample/Documents/(encrypted_4096x1)Why_01_\u110b\u1161\u1100\u1175 \u110f\u1169\u1101\u1175\u1105\u1175 \u110f\u1169\u1102\u1173\u11ab \u110b\u116b \u1100\u1175\u11af\u110b\u1165\u110c\u1167\u11bb\u110b\u1173\u11af\u1101\u1161_.epub";
	// -------------------------------------------------------
	
	private final static String AES_KEY = "AES_KEY_PLACEHOLDER"; // 32바이트
	private final static String AES_IV = "AES_IV_PLACEHOLDER";					// 16바이트 
	private final static String DRM_COMMENT = "prirolia_drm_packaging|E|1|256";
		
	// DRMTest [archive] [entry name] [output file] [key] [iv]; an absent argument keeps the value above.
	public static void main(String[] args) throws Exception {
		String archivePath = args.length > 0 ? args[0] : filePath;
		String entryName = args.length > 1 ? args[1] : "OEBPS/chapter001.xhtml";
		String outputPath = args.length > 2 ? args[2] : "D:\\test.dat";
		String key = args.length > 3 ? args[3] : AES_KEY;
		String iv = args.length > 4 ? args[4] : AES_IV;
		
		NamoEpubDRM drm = new NamoEpubDRM(archivePath, key, iv);
		EpubDRM.Entry entry = drm.getEntry(entryName);
		
		// test for reading entire data
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		System.out.println(sdf.format(new Date()));
					
		// Each read(byte[]) call fills one encryption block from offset 0, so this buffer must
		// hold at least the block size named in the archive comment, 4096 by default.
		byte[] readBuffer = new byte[32 * 1024];
					
		byte[] totalReadBuffer = new byte[(int)entry.getSize()];
		int totalReadCnt = 0;

		FileOutputStream fos = new FileOutputStream(new File(outputPath));
		
		while(true) {
			// Returns at most one decrypted block; the last block may be shorter, and -1 comes
			// only when no byte at all was read.
			int readCnt = entry.read(readBuffer);
		
			if (readCnt == -1) {
				break;
			}
					
			fos.write(readBuffer, 0, readCnt);
			totalReadCnt += readCnt;
		}
		
		
		fos.close();
		// Closing the DRM object closes its ZipFile, which also closes the entry's underlying
		// stream.
		drm.close();
		System.out.println(sdf.format(new Date()));
		System.out.println("pause");
	}
}
