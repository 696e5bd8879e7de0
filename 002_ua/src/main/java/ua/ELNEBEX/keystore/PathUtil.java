/*
 * Path-name helpers built on java.io.File that join a directory with a name, or split a path into
 * its parent, last name, or name without extension.
 */
package ua.ELNEBEX.keystore;

import java.io.File;

/**
 * Operations with path names
 */
class PathUtil {
	/**
	 * A null or empty directory returns the name unchanged, so it stays relative.
	 */
	public static String combine (String naPath, String name) {
		return naPath == null || naPath.length() == 0 ? name : new File(new File(naPath), name).getPath();
	}
	
	
	public static String getDirectoryName (String fileName) {
		String dirName = new File(fileName).getParent();
		return dirName == null ? "" : dirName; //$NON-NLS-1$
	}
	
	
	public static String getFileName (String fileName) {
		// A trailing separator gives an empty name, because File would drop it and return the last
		// directory instead.
		if(fileName.endsWith(File.separator) || fileName.endsWith("/")) //$NON-NLS-1$
			return ""; //$NON-NLS-1$
		return new File(fileName).getName();
	}
	
	
	public static String getFileNameWithoutExtension (String fileName) {
		fileName = getFileName(fileName);
		int pos = fileName.lastIndexOf('.');
		// Because pos > 0, a leading-dot name like ".profile" stays whole, while "a.b.cer" becomes
		// "a.b".
		if(pos > 0)
			return fileName.substring(0, pos);
		return fileName;
	}
}
