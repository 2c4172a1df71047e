/*
 * Copies the file named by the first argument to the path named by the second through
 * FileSystem.CopyFile.
 */
package lordeVia;

import java.io.File;

public class copyFile {

	public static void main(String[] args) {
		
		File source = new File(args[0]);
		File target = new File(args[1]);
		
		FileSystem.CopyFile(source.getAbsolutePath(), target.getAbsolutePath());		
	}
}
