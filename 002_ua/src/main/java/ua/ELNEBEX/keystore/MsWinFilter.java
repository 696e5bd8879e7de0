package ua.ELNEBEX.keystore;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Microsoft Windows name filtering by mask
 */
class MsWinFilter implements FilenameFilter {
	String mask;
	
	public MsWinFilter (String mask) {
		// "*.*" is cut to "*" so names without a dot still match, as the mask does on Windows.
		if(mask.endsWith("*.*")) mask = mask.substring(0, mask.length() - 2); //$NON-NLS-1$
		this.mask = mask.toLowerCase();
	}
	
	public boolean accept (File dir, String name) {
		name = name.toLowerCase();
		int maskPos = 0, namePos = 0, maskLen = mask.length(), nameLen = name.length(), lastAsteriskPos;
		char maskC, nameC;
		
		while(true) {
			maskC = maskPos < maskLen ? mask.charAt(maskPos++) : 0;
			nameC = namePos < nameLen ? name.charAt(namePos++) : 0;
			if(maskC == 0 && nameC == 0) return true; //Both masks ans given string ended with success
			
			if(maskC == '*') {
				if(maskPos == maskLen) return true; //Asterisk in end of mask matches to any
				// After '*', the name jumps to the last occurrence of the next mask character; no
				// other position is retried, so some matching names are rejected.
				lastAsteriskPos = name.lastIndexOf(mask.charAt(maskPos));
				// The occurrence may be the character just read, hence namePos - 1.
				if(lastAsteriskPos >= namePos - 1)
					namePos = lastAsteriskPos;
				else
					return false;
			} else
				if(maskC == nameC || maskC == '?')
					continue;
				else
					return false;
		}
	}
}
