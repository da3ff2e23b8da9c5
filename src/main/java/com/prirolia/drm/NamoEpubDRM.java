/*
 * Reads entries of a zip archive and decrypts them block by block as they are read. The
 * constructor opens the archive once. getEntry wraps each entry's stream in a NamoZipEntry
 * together with the key, IV and archive comment. That comment sets the block size and also tells
 * NamoEpubDecryptor how to decrypt. Every block read is decrypted on its own.
 */
package com.prirolia.drm;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class NamoEpubDRM extends EpubDRM{

	public static final String TAG = NamoEpubDRM.class.getSimpleName();	
	public static class NamoZipEntry extends Entry {
		private final int DEFAULT_ENCRYPT_BLOCK_SIZE = 4096;
		private int ENCRYPT_BLOCK_SIZE;
		
		private ZipEntry entry;
		private InputStream is;	
		private String key;
		private String iv;
		private String comment;

		public NamoZipEntry(ZipEntry entry, InputStream is, String key, String iv, String comment) throws Exception {
			this.entry = entry;
			this.is = is;
			this.key = key;
			this.iv = iv;
			this.comment = comment;
			
			// The block size is the fifth comment field. "prirolia_drm_packaging|E|1|256" has
			// four fields, so 4096 applies. Adding "|1024" gives 1024. A non-numeric fifth field
			// throws, and getEntry then returns null.
			String[] commentInfo = NamoEpubDecryptor.parseComment(this.comment);
			if (commentInfo.length == 5) {
				ENCRYPT_BLOCK_SIZE = Integer.parseInt(commentInfo[4]);
			} else {
				ENCRYPT_BLOCK_SIZE = DEFAULT_ENCRYPT_BLOCK_SIZE;
			}
		}
		
		@Override
		public long skip(long byteCount) throws IOException {
			if (byteCount <= 0) {
				return 0;
			}
			
			// Only whole blocks may be skipped, so later reads stay on block boundaries: with
			// 4096, skip(8192) is accepted and skip(100) throws.
			if ((byteCount % ENCRYPT_BLOCK_SIZE) != 0) {
				throw new IOException("size must be devided by " + ENCRYPT_BLOCK_SIZE);
			}
			
			long remainCnt = byteCount;
			while (remainCnt > 0) {
				// The loop stops once the stream skips nothing, so near the end of the stream the
				// result can be smaller than byteCount.
				long skipCnt = is.skip(remainCnt);
				if (skipCnt > 0L) {
					remainCnt -= skipCnt;
				} else {
					break;
				}
				System.out.println("[skip info] skipped cnt = " + skipCnt + ", remainCnt = " + remainCnt);
			}
			
			return byteCount - remainCnt;
		}
		
		@Override
		public int read() throws IOException {
			// This single-byte read returns a stored byte without decrypting it.
			return is.read();
		}
			
		@Override
		public int read(byte[] buffer) throws IOException {
			// Always asks for exactly one block, whatever the buffer length.
			return this.read(buffer, 0, ENCRYPT_BLOCK_SIZE);
		}
			
		@Override
		public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
			
			System.out.println(TAG + "read called. & buffer size = " + byteCount);
			
			if (byteCount <= 0) {
				throw new IOException("invalid buffer size " + byteCount);
			}
			
			// Any count other than one block is refused, so a caller can never read part of a
			// block.
			if (byteCount != ENCRYPT_BLOCK_SIZE) {
				throw new IOException("size must be equal to "+ ENCRYPT_BLOCK_SIZE);
			}
			
			int totalReadCnt = 0;
			byte[] encryptedBuffer = new byte[byteCount];
		
			int remainCnt = byteCount;
			// The inner stream may return fewer bytes than asked, so the loop goes on until the
			// block is full or the stream ends; a 1000-byte final block yields 1000.
			while (remainCnt > 0) {
				int readCnt = is.read(encryptedBuffer, totalReadCnt, remainCnt);
				if (readCnt == -1) {
					break;
				}
				
				totalReadCnt += readCnt;
				remainCnt -= readCnt;
			}
			
			if (totalReadCnt > 0) {
				// A copy of exactly the bytes read is decrypted, because decrypt uses
				// source.length as the data length.
				byte[] encryptedBuffer4Decrypt = new byte[totalReadCnt];
				System.arraycopy(encryptedBuffer, 0, encryptedBuffer4Decrypt, 0, totalReadCnt);
				
				try {
					NamoEpubDecryptor.decrypt(encryptedBuffer4Decrypt, encryptedBuffer4Decrypt, key, iv, comment);
					System.arraycopy(encryptedBuffer4Decrypt, 0, buffer, byteOffset, totalReadCnt);
				} catch (Exception e) {
					throw new IOException(e);
				}
			} else {
				// -1 signals the end only when not a single byte was read.
				totalReadCnt = -1;
			}
			
			return totalReadCnt;
		}

		@Override
		public void close() {
			if (is != null) {
				try {
					is.close();
				} catch(IOException ie) {
					
				}
				is = null;
			}
		}

		@Override
		public long getSize() {
			if (entry != null)
				return entry.getSize(); 
			else
				return 0;
		}
	}
	
	// ------------------------------------------------------
	// base
	
	private ZipFile zipFile;
	private String key;
	private String iv;
	
	public NamoEpubDRM(String filePath, String key, String iv) throws IOException {
	
		zipFile = new ZipFile(filePath);
		this.key = key;
		this.iv = iv;
	}
	
	public void close() {
		// Close errors are ignored, and the reference is cleared in either case.
		if (zipFile != null) {
			try {
				zipFile.close();
			} catch (IOException ie) {
				
			}
		}
		zipFile = null;
	}

	@Override
	public Entry getEntry(String entryName) {
		// After destroy, no further entries are handed out.
		if (destroyed) {
			return null;
		}
		
		ZipEntry entry = zipFile.getEntry(entryName);
		if (entry != null) {
			try {
				// The block size and the cipher choice come from the zip archive's own comment.
				return new NamoZipEntry(entry, new BufferedInputStream(zipFile.getInputStream(entry)), key, iv, zipFile.getComment());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Null means the name was not found, or the NamoZipEntry constructor threw, for example on
		// a non-numeric block size.
		return null;
	}

}
