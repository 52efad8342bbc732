/*
 * Builds a zip archive from a folder: it copies four named files from the top level and the files
 * directly inside a Resource subfolder, then adds a Settings.conf entry holding the given text.
 * Every entry sits under a productName/ prefix. The two helpers each add one entry to the shared
 * stream that the main method opens and closes.
 */
package com.adventnet.mycomputer.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * ZipFiles class which is used to zip selected files of a folder along with a settings file.
 */

public class ZipFiles {

    public static boolean zipFile(String zipName, String dirName,String settingString,String productName){
	    // The output file is opened before the folder is checked, so a file is created at zipName
	    // even when the method returns false.
	    try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipName))) {
            // Create a File object from the directory name.
    		File rootDir = new File(dirName);
    		if( !rootDir.isDirectory())  {
    			System.out.println("Zip File - Root is not a directory!");
    			return false;
    		}
	    	// Get a listing of the directory content
    		String[] fileList = rootDir.list();
    		for(int i=0;i<fileList.length; i++) {
    			System.out.println("Zip File - I level file : "+fileList[i]);
    			File f = new File(rootDir+File.separator+fileList[i]);
    			System.out.println("FileName : "+f.getName());
    			// Only a subfolder named exactly Resource is walked, and only one level deep.
    			// Folders inside it are skipped, and its files land under productName/Resource/.
    			if (f.isDirectory()  && f.getName().equals("Resource") ) {
    				System.out.println("Directory : "+fileList[i]);
    				String[] fileListInner = f.list();
                            for(int j=0;j<fileListInner.length; j++) {
                                String fileName = f+File.separator+fileListInner[j];
                                System.out.println("Zip File - II level file : "+fileName);
                                File f1 = new File(fileName);
                                if (f1.isDirectory())
                                    {
                                        System.out.println("Zip File - Oops. Second level directory. Neglecting this : "+fileListInner[j]);
                                    }
                                else
                                    zipFile(fileName,zos,productName+"/"+fileList[i]+"/");
                            }
    			}
                        // Get first level files other than directory and perform ZipFile.
                        else if(!f.isDirectory() && ( f.getName().equals("ZohoMeeting.exe") || f.getName().equals("libcurl.dll") || f.getName().equals("AgentHook.dll") || f.getName().equals("XCrashReport.exe") ) )
                            zipFile(rootDir+File.separator+fileList[i],zos,productName+"/");      
    		} // for loop ends
	    	
    		System.out.println("B4 Zip string");
    		zipString(settingString,zos,productName);
    		System.out.println("After Zip string");
    		zos.close();
        }
        catch (Exception e) {
	    	// Any failure from the helpers or the stream is printed and reported as false.
	    	e.printStackTrace();
	    	return false;
        }
	    return true;
    }
    public static void zipFile(String file2zip, ZipOutputStream zos,String folder) throws IOException {
            FileInputStream fis = null;
            try {
	   		File zipFile = new File(file2zip);
	    	// Files are copied in 2156-byte chunks. Calling putNextEntry for the next file closes
	    	// this entry, so no closeEntry is needed between files.
	    	byte readBuffer[] = new byte[2156];
	    	int bytesIn = 0;
            fis = new FileInputStream(zipFile);
			// The entry name is the folder prefix plus the bare file name, so folder App/Resource/
			// and file a.png give App/Resource/a.png.
			ZipEntry anEntry = new ZipEntry(folder+zipFile.getName());
            zos.putNextEntry(anEntry);
			while((bytesIn = fis.read(readBuffer)) != -1)   {
    		    zos.write(readBuffer, 0, bytesIn);
	    	}
		}
		catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
		finally {
			if(fis != null) {
		    	try {
		    		fis.close();
				}
				catch(Exception e) {
					e.printStackTrace();
				}
        	}
        }
	}
    public static void zipString(String string2zip, ZipOutputStream zos,String productName) throws IOException {
            try {
	    	// getBytes uses the platform default charset, so non-ASCII settings text may be
	    	// encoded differently on different machines.
	    	byte readBuffer[] = string2zip.getBytes();
                ZipEntry anEntry = new ZipEntry(productName + "/Settings.conf");
                zos.putNextEntry(anEntry);
                zos.write(readBuffer, 0, readBuffer.length);
		}
		catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
    }
}
