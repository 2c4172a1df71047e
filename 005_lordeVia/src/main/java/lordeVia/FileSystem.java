/*
 * Creates parent directories, lists directory contents, copies files through memory-mapped
 * channels and asks the user for a directory through a JavaFX dialog. CopyFile relies on
 * CheckDirectories to build the output's parent path first. It reports failure only as a false
 * result plus a SEVERE log entry, never by throwing.
 */
package lordeVia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.stage.DirectoryChooser;

public class FileSystem {
	
	private final static Logger LOGGER = Logger.getLogger(FileSystem.class.getName()); 	
	
	// Create directories as needed to ensure the path exists.
	public static boolean CheckDirectories(String target) {
		
		boolean status = true;

		// Only the text before the last separator is treated as a directory, so for a/b/c.txt that
		// is a/b; a bare name with no separator needs nothing created and returns true.
		if (target.contains(File.separator)) {		
			String reqPath = target.substring(0, target.lastIndexOf(File.separator));
			File reqFile = new File(reqPath);
			if (!reqFile.exists()) {
				// mkdirs returns false when creation fails; a path that already exists leaves
				// status true.
				status = reqFile.mkdirs();
			}
		}
		return(status);
	}
	
	public static boolean CheckDirectories(File target) {
		return(CheckDirectories(target.getPath()));
	}

	
	// Return a String array of files and directories that are in the target directory.
	public static String[] getDirectory(String target) {
		
		File root = new File(target);
		
		// File.list returns null when the path is not a readable directory, so callers must check
		// for null.
		return(root.list());
	}

	public static String[] getDirectory(File target) {
		return(getDirectory(target.getPath()));
	}
		
	// A fast file copy for big files
	public static boolean CopyFile(String inFile, String outFile) {
		boolean status = false;
		
	    FileInputStream fIn;
		try {
			fIn = new FileInputStream(inFile);
		    // Try-with-resources on the already opened stream closes the input on every exit path.
		    try (fIn) {
				// A false result here skips the copy and leaves status false.
				if (CheckDirectories(outFile)) {
				
					// Create output file
				    FileOutputStream fOut = new FileOutputStream(outFile);    
				    FileChannel fIChan = fIn.getChannel();
				    try (FileChannel fOChan = fOut.getChannel()) {
						long fSize = fIChan.size();
						
						// The input is mapped read-only in pieces, as FileChannel.map
						// rejects sizes above Integer.MAX_VALUE.
						for (long pos = 0; pos < fSize; pos += Integer.MAX_VALUE) {
							MappedByteBuffer mBuf = fIChan.map(FileChannel.MapMode.READ_ONLY, pos, Math.min(Integer.MAX_VALUE, fSize - pos));
							fOChan.write(mBuf);
						}
				    }
				    status = true;
				}
			} catch (IOException ex) {
		        LOGGER.log(Level.SEVERE, null, ex);
			}
		} catch (FileNotFoundException ex) {	        
			LOGGER.log(Level.SEVERE, null, ex);
		}	
		
		return(status);
	}

	public static String getUserSelectedPath() {
		
	    DirectoryChooser dc = new DirectoryChooser(); 

	    File selectedDirectory = dc.showDialog(null);
	    // Cancelling the dialog gives null, which is passed straight back to the caller.
	    if(selectedDirectory != null){
	    	return(selectedDirectory.getAbsolutePath());
	    }
		
		return(null);
	}
	
}
