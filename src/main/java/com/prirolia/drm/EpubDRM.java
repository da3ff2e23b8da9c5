/*
 * Base for archive readers that hand out entries as InputStreams by name; destroy only sets a flag
 * that subclasses can check.
 */
package com.prirolia.drm;

import java.io.IOException;
import java.io.InputStream;

public abstract class EpubDRM {
	
	public static abstract class Entry extends InputStream {
		@Override
		public abstract int read() throws IOException;
		@Override
		public abstract int read(byte[] buffer) throws IOException;
		@Override
		public abstract int read(byte[] buffer, int byteOffset, int byteCount) throws IOException;
		@Override	
		public abstract long skip(long byteCount) throws IOException;  
		
		/**
		 * Size of the entry as the archive records it.
		 */
		public abstract long getSize() ;
	}  
	
	protected boolean destroyed = false;

	// abstract methods
	public abstract Entry getEntry(String entryName);
	
	public void destroy() {
		this.destroyed = true;
	}

}
