/*
 * Extracts every entry of a zip archive into a target folder and reports each created directory or
 * file to a player by chat message. unzipFile reads the entries in order and calls isInsideDir on
 * each one before writing anything. Extraction stops with an IOException at the first entry that
 * resolves outside the folder, and entries already extracted stay in place.
 */
package com.teltatro.zippy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.bukkit.entity.Player;

public class ZipUtils {
	
	public static void unzipFile(File inputZip, String outDir, boolean deleteInputZip, Player sender) throws IOException {
		
		sender.sendMessage("Starting Unzipping: " + inputZip.getName());
		ZipFile zipFile = new ZipFile(inputZip);
		ZipInputStream zis = new ZipInputStream(new FileInputStream(inputZip));
    	ZipEntry ze = zis.getNextEntry();
    	byte[] buffer = new byte[2048];
    	
    	while(ze != null) {
    		
    		// Checked per entry before any write, so a rejected entry ends the loop after the
    		// entries before it have already been extracted.
    		if(!isInsideDir(new File(outDir), ze.getName())) {
    			zis.close();
    			zipFile.close();
    			throw new IOException("Entry is outside of the target dir: " + ze.getName());
    		}
    		
    		if(ze.isDirectory()) {
    			// Directory entry names end in a slash, and dropping the last character turns
    			// "maps/" into "maps" before it is resolved under outDir.
    			if(new File(outDir, ze.getName().substring(0, ze.getName().length() - 1)).exists()) {
    				new File(outDir, ze.getName().substring(0, ze.getName().length() - 1)).delete();
    			}
    			
    			if(new File(outDir, ze.getName().substring(0, ze.getName().length() - 1)).mkdir()) {
    				sender.sendMessage("Created dir: " + ze.getName().substring(0, ze.getName().length() - 1));
    			} else {
    				sender.sendMessage("Failed to create the dir: " + ze.getName().substring(0, ze.getName().length() - 1));
    			}
    		} else {
	    		// Adds a separator only when outDir lacks one, so both "out" and "out/" give
	    		// "out/a.txt" for the entry "a.txt".
	    		File newFile = new File((outDir.endsWith("/") ? outDir : outDir + "/") + ze.getName());
	            // Creates any intermediate folders the entry path needs, because a file entry can
	            // come before its directory entry or have none.
	            new File(newFile.getParent()).mkdirs();
	            
	            if(newFile.exists()) {
	            	newFile.delete();
	            }
	            
	            if(newFile.createNewFile()) {
		            try(FileOutputStream fos = new FileOutputStream(newFile)) {
			            int len;
			            // read returns -1 at the end of the current entry, so this loop copies
			            // only that entry's bytes.
			            while ((len = zis.read(buffer)) > 0) {
			            	fos.write(buffer, 0, len);
			            }
			            
			            fos.flush();
		            }
	            
		            sender.sendMessage("Created File: " + ze.getName());
	            } else {
	            	sender.sendMessage("Failed to create the file: " + ze.getName());
	            }
    		}
            
            ze = zis.getNextEntry();
        }
		
    	zis.close();
    	zipFile.close();
    	
    	if(deleteInputZip) {
    		// The archive is deleted only after both streams on it have been closed.
    		inputZip.delete();
    	}
    	
        sender.sendMessage("Finish Unzipping: " + inputZip.getName());
		
	}
	
	private static boolean isInsideDir(File baseDir, String entryName) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String targetPath = new File(baseDir, entryName).getCanonicalPath();
		// Compares canonical paths, which resolves ".." segments and links. Appending the
		// separator keeps a sibling such as "/srv/out2" from matching the base "/srv/out".
		return targetPath.equals(basePath) || targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}
	
}
