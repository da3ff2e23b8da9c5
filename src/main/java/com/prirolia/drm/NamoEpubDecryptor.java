package com.prirolia.drm;

import com.prirolia.drm.exception.NamoInvalidCommentException;
import com.prirolia.drm.exception.NamoUnknownDRMTypeException;
import com.prirolia.drm.exception.NamoUnknownDRMVerException;

import java.lang.reflect.Field;

/**
 * 나모 패키징 해제 
 * comment 문자열에 알고리즘, 버전, 암호화키 길이, 암호화 작업을 수행할 원본 데이터 블럭의 크기 등의 정보가
 * 기록되어 있다. 해당 지시자를 보고 암호화에 필요한 정보를 파싱함
 */

public class NamoEpubDecryptor {
	private final static String LIBRARY_NAME = "namodecrypt-lib";
	private final static String COMMENT_SEPERATOR = "\\|";
	private final static String NAMO_DRM_INDICATOR  = "prirolia_drm_packaging";
	private final static String NAMO_DRM_ENCRYPT = "E"; 
	
	private final static int ENCRYPT_KEY_LENGTH_128 = 128;
	private final static int ENCRYPT_KEY_LENGTH_256 = 256;
	
	static {
		try {
			// A load failure is only logged. The native methods then fail on their first call.
			System.loadLibrary(LIBRARY_NAME);
		} catch (UnsatisfiedLinkError ue) {
			System.out.println("createall\tNamoEpubDecryptor UnsatisfiedLinkError : " + ue.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private final static native byte[] nativeDecryptV1L128(byte[] source, String key, String iv);
	private final static native byte[] nativeDecryptV1L256(byte[] source, String key, String iv);
	
	public static void decrypt(byte[] source, byte[] target, String key, String iv, String comment) throws Exception {
		
		String[] configs = parseComment(comment);

		// At least four fields are required: indicator, mode, version and key length. A fifth,
		// the block size, is optional.
		if (configs.length < 4) {
			throw new NamoInvalidCommentException("invalid comment(" + comment + ")");
		}
		
		if (!configs[0].equalsIgnoreCase(NAMO_DRM_INDICATOR)) {
			throw new NamoUnknownDRMTypeException(configs[0]);
		}
		
		// For any mode other than E, the data is not encrypted and is copied to target as it is.
		if (!configs[1].equalsIgnoreCase(NAMO_DRM_ENCRYPT)) {
			System.arraycopy(source, 0, target, 0, source.length);
			return;
		}
		
		if (Integer.parseInt(configs[2]) == 1) {
			// Exactly 128 selects the 128-bit routine. Any other key length falls through to the
			// 256-bit one.
			if (Integer.parseInt(configs[3]) == ENCRYPT_KEY_LENGTH_128) {
				// Copies source.length bytes, so target must be at least as long as source.
				System.arraycopy(nativeDecryptV1L128(source, key, iv), 0, target, 0, source.length);
			} else {
				System.arraycopy(nativeDecryptV1L256(source, key, iv), 0, target, 0, source.length);
			}
		} else {
			throw new NamoUnknownDRMVerException(configs[2]);
		}
	}
	
	public static String[] parseComment(String comment) {
		// split takes a regex, so the pipe is escaped. Trailing empty fields are dropped.
		return comment.split(COMMENT_SEPERATOR);
	}
	
	/*
	 * java.library.path 를 지정하고 ClassLoader 의 sys_paths 캐시를 초기화함
	 */
	private static void setLibraryPath(String path) throws Exception {
		// The loader caches the search path. Clearing the private sys_paths field through
		// reflection makes it re-read the new property.
		System.setProperty("java.library.path", path);

		// java.library.path 경로 업데이트
		Field sysPathsField = ClassLoader.class.getDeclaredField("sys_paths");
		sysPathsField.setAccessible(true);
		sysPathsField.set(null, null);
	}
}
