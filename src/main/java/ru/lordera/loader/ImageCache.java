/*
 * Stores images as files in the app cache directory, each named by the decimal hashCode of its
 * URL. Every lookup, write and delete recomputes that name from the URL, so two URLs with equal
 * hash codes share one file. The constructor finds and creates the directory. Writers save a
 * Bitmap as JPEG or copy a file, but never overwrite an existing one. Readers decode the file,
 * return its path or Uri, or list the directory, and getBitmap treats files older than six days as
 * expired.
 */
package ru.lordera.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import ru.lordera.StatsActivity;

public class ImageCache{
    public File cacheDir;
    public String cacheUrl;
    /**
     * Returns null when no file exists. A file whose modification time differs from now by more
     * than six days, in either direction, is deleted first, so the decode that follows finds
     * nothing and yields null. For example, a file written seven days ago is removed and null is
     * returned.
     */
    public Bitmap getBitmap(String url){
    	String filename=String.valueOf(url.hashCode());
        File f = new File(cacheDir, filename);
        if(!f.exists()) return null;
        long current = new Date().getTime();
        // cached files older than six days are dropped
        if(Math.abs(current - f.lastModified()) > 6 * StatsActivity.MILISECONDS_IN_DAY) deleteFile(f);
        return decodeFile(f);
    }
    /**
     * Decodes at full size (inSampleSize 1), reading the file twice through fresh streams and
     * keeping the second result. A missing or unreadable file, or an out-of-memory error, is
     * printed and gives null.
     */
    private Bitmap decodeFile(File f){
        Bitmap b = null;
             try {
            BitmapFactory.Options o = new BitmapFactory.Options();
           o.inSampleSize = 1;
            FileInputStream fis = new FileInputStream(f);
            BitmapFactory.decodeStream(fis, null, o);
            fis.close();
            o.inSampleSize=1;
            fis = new FileInputStream(f);
            b = BitmapFactory.decodeStream(fis, null, o);
            fis.close();
        } catch (IOException e) {
        	e.printStackTrace();		
        }
        catch(OutOfMemoryError ome){
        		ome.printStackTrace();
        		System.gc();
        }
        
        return b;
    }
    /**
     * Does nothing for a null bitmap or when a file for this URL already exists, so the first
     * write wins. The stream is closed in finally whether compression succeeds or not.
     */
    public void writeFile(Bitmap bmp, String url) {
        if (bmp != null) {
        	String filename = String.valueOf(url.hashCode());
            File f = new File(cacheDir, filename);
           
            if (!f.exists()) {
                FileOutputStream out = null;

                try {
                    out = new FileOutputStream(f);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try { if (out != null ) out.close(); }
                    catch(Exception e) {  }
                }
            }
        }
    }
    /**
     * Copies source under the URL's name unless a file is already there; a copy error is printed,
     * not thrown.
     */
    public void writeFile(File source, String url) {
        if (source != null) {
        	String filename = String.valueOf(url.hashCode());
            File f = new File(cacheDir, filename);

            if (!f.exists()) {
                try {
                    this.copy(source, f);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Copies in 1024-byte chunks until read returns 0 or less, and both streams close even on
     * error.
     */
    void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }
    public ImageCache(Context context) {              
        //Find the dir to save cached images
        cacheDir = context.getCacheDir();
        if(!cacheDir.exists()) cacheDir.mkdirs();
        cacheUrl=cacheDir.getPath();   
    }
    
    public void deleteFilesList(){
    	File files[] = cacheDir.listFiles();
    	for(File f : files)
    	f.delete();
    }
    private void deleteFile(File file){
        if(file.exists())
                file.delete();
    }
    public void deleteFile(String url){
    	File file = new File(cacheDir, String.valueOf(url.hashCode()));
        if(file.exists())
                file.delete();
    }
    /**
     * Decodes whichever file listFiles happens to return first; File.listFiles promises no order.
     */
    public Bitmap getFirstBitmap(){
    	// null when the cache holds no file
    	File[] files = cacheDir.listFiles();
    	if (files == null || files.length == 0) return null;
    	return BitmapFactory.decodeFile(files[0].getPath());
    }
    /**
     * Returns the path only if the file exists, unlike getImageUri, which builds a Uri either way.
     */
    public String getURL(String url) throws FileNotFoundException{
    	String filename = String.valueOf(url.hashCode());
        File f = new File(cacheDir, filename);
        //If file does not exists then throw exception
        if(!f.exists()) throw new FileNotFoundException();
        else 
        	return f.getPath();
    }
    public Uri getImageUri(String url){
    	File photo = new File(cacheDir, String.valueOf(url.hashCode()));
    	return Uri.fromFile(photo);
    }
    private File createTemporaryFile(String part, String ext, String dir) throws Exception
    {
        File tempDir= new File(dir);
        if(!tempDir.exists())
        {
            tempDir.mkdir();
        }
        return File.createTempFile(part, ext, tempDir);
    }   
    public File[] getFilesList(){
       return cacheDir.listFiles();      
    }
}
