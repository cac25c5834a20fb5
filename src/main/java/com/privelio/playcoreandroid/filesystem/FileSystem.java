/*
 * Turns game asset names into paths inside the APK and reads them as strings, byte arrays, bitmaps
 * or file descriptors. It also reads, writes and deletes files in the app's private storage. load
 * stores the activity and asset manager; for Korean, Japanese or Chinese devices it starts a
 * TranslatedAssetLoader on a language folder, and for other languages it reports completion to the
 * activity at once. loadDir fills fileMap from a folder. While translate is set, getDataFile and
 * getFileAsBitmap look names up there first and otherwise fall back to the assets/ prefix. The
 * read methods log or print errors and return null, "" or 0 instead of throwing.
 */
package com.privelio.playcoreandroid.filesystem;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.privelio.pizzaboy.PizzaBoyActivity;
import com.privelio.playcoreandroid.translate.TranslateSystem;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import unnamed.TranslatedAssetLoader;

public class FileSystem
{
	public static AssetManager assetManager = null;
	public static PizzaBoyActivity context = null;
	/**
	 * Maps an asset name, or a sprite folder name plus a file name, to its full path in the asset
	 * tree; loadDir fills it.
	 */
	public static HashMap<String, String> fileMap = null;
	/**
	 * True only when load picked a translated asset folder; it decides whether lookups consult
	 * fileMap.
	 */
	public static Boolean translate = false;
	
	public static void load(PizzaBoyActivity con, AssetManager man)
	{
		// Translate the files
		context = con;
		assetManager = man;
		fileMap = new HashMap<String, String>();
		
		// Three-letter ISO codes pick the folder: kor, jpn, and either chi or zho for Chinese.
		String language = TranslateSystem.getISO3Lang();
		if( language.compareTo("kor") == 0)
		{
			translate = true;
			TranslatedAssetLoader assetLoader = new TranslatedAssetLoader();
			assetLoader.execute( "assets_ko" );
		}
		else if( language.compareTo("jpn") == 0)
		{
			translate = true;
			TranslatedAssetLoader assetLoader = new TranslatedAssetLoader();
			assetLoader.execute( "assets_jp" );
		}
		else if( language.compareTo("chi") == 0 || language.compareTo("zho") == 0)
		{
			translate = true;
			TranslatedAssetLoader assetLoader = new TranslatedAssetLoader();
			assetLoader.execute( "assets_zh" );
		}
		else
		{
			translate = false;
			// No loader runs in this branch, so the activity is told right away that the assets
			// are ready.
			doneLoadingAssets();
		}
	}
	
	public static void doneLoadingAssets()
	{
		context.onAssetsLoaded();
	}
	
	public static void loadDir( String path )
	{
		try
		{
			// Each entry becomes one fileMap key, so "title.png" in "assets_jp" maps to
			// "assets_jp/title.png". Putting an existing name again overwrites the earlier path.
			String[] files = assetManager.list(path);
			
			for( int i = 0; i < files.length; i++ )
			{
				String fileName = files[i];
				String[] type = fileName.split("\\.");
				// Only the second dot segment is tested, so "hero.sprite" counts as a sprite
				// folder but "hero.big.sprite" is mapped as a plain file.
				if( type.length > 1 && type[1].compareTo("sprite") == 0 )
				{
					registerSpriteDir( path + "/" + fileName, fileName );
				}
				else
				{
					mapFile(fileName, path + "/" + fileName);
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	private static void registerSpriteDir( String path, String name )
	{
		try
		{
			String[] files = assetManager.list( path );

			for( int i = 0; i < files.length; i++ )
			{
				String fileName = files[i];
				// Keys keep the folder name, so "0.png" inside "hero.sprite" becomes
				// "hero.sprite/0.png". Only this one level is listed.
				mapFile( name + "/" + fileName, path + "/" + fileName);
			}

		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	private static void mapFile( String fileName, String file )
	{
		fileMap.put( fileName, file );
	}
	
	public static String getFileAsString(String fileName)
	{
	    try
	    {
	        // The name is opened exactly as given, with no assets/ prefix and no fileMap lookup.
	        InputStream is = assetManager.open( fileName );

	        if( is != null )
	        {
		        // The buffer is sized from available() and filled by a single read, and the bytes
		        // are decoded with the platform default charset.
		        int size = is.available();
		        byte[] buffer = new byte[size];

		        is.read(buffer, 0, size);
		        is.close();
		        return new String(buffer);
	        }
	        else
	        {
	        	Log.e( "FileSystem", "FAILED TO LOAD FILE AS STRING: " + fileName );
	        }

	    } catch (IOException ioe) {
	        ioe.printStackTrace();
	    }

	    return "";
	}
	
	// Returns a byte array of the asset file, null if the file isnt found.
	public static byte[] getDataFile( String file )
	{
		if( translate.booleanValue() == true )
		{
			// A mapped name uses its translated path; an unmapped one falls back to the same
			// assets/ path used when translation is off.
			String fileSource = fileMap.get(file);
			
			if( fileSource != null )
				file = fileSource;
			else
				file = "assets/" + file;
		}
		else
		{
			file = "assets/" + file;
		}
		
		byte[] byteArray = null;
		
        try
        {
            InputStream is = assetManager.open(file);

            if( is != null )
            {
            	int size = is.available();
            	byteArray = new byte[size];
            	is.read( byteArray, 0, size );
            	is.close();
            }
            else
            {
            	Log.e( "FileSystem", "FAILED TO LOAD DATA FILE: " + file );
            }

        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
        
        return byteArray;
	}
	
	/**
	 * The path is used as given. Returns length bytes starting at offset, or null when the
	 * reported size is below offset + length.
	 */
	public static byte[] getDataFileWithRange( String file, int offset, int length )
	{
		byte[] byteArray = null;
		
        try
        {
            InputStream is = assetManager.open(file);

            if( is != null )
            {
            	int size = is.available();
            	// For example, a reported size of 100 with offset 90 and length 20 needs 110
            	// bytes, so nothing is read and null is returned.
            	if( size < offset + length )
            	{
            		Log.e( "FileSystem", "FAILED TO LOAD PART OF DATA FILE: " + file + " FILE LENGTH: " + size );
            	}
            	else
            	{
	            	byteArray = new byte[length];
	            	// Skipping moves past the first offset bytes, so the single read fills the
	            	// buffer from that point.
	            	is.skip( offset );
	            	is.read( byteArray, 0, length );
            	}
            	is.close();
            }
            else
            {
            	Log.e( "FileSystem", "FAILED TO LOAD PART OF DATA FILE: " + file + " FILE NOT FOUND!" );
            }

        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
        
        return byteArray;
	}
	
	public static int dosFileExist( String file )
	{
		boolean result = true;
		InputStream is = null;

		try {
			is = assetManager.open(file);
			is.close();
		}
		catch( IOException e )
		{
			result = false;
		}
		
		// Returns 1 when the asset opens and 0 otherwise, as an int rather than a boolean.
		return result == true ? 1 : 0;
	}
	
	public static int dosLocalFileExist( String file )
	{
		// Compares the name exactly against the entries of the app's private files folder.
		String[] localFiles = context.fileList();
		
		boolean result = false;
		for( String localFile : localFiles )
		{
			if( localFile.compareTo(file) == 0 )
			{
				result = true;
				break;
			}
		}
		return result == true ? 1 : 0;
	}
	
	public static String getLocalFilePath( String file )
	{
		return context.getFilesDir().getAbsolutePath() + "/" + file;
	}
	
	public static void copyAssetToLocalFile( String assetFile, String localFile )
	{
		// Goes through getDataFile, so the translation mapping and the assets/ prefix apply. A
		// missing asset writes nothing.
		byte[] byteArray = getDataFile( assetFile );
		
		if( byteArray != null )
			writeLocalDataFile( byteArray, localFile );
	}
	
	public static byte[] getLocalDataFile( String file )
	{
		byte[] byteArray = null;
		
		try {
			// Returns null when the file can't be opened or read.
			FileInputStream fis = context.openFileInput(file);
			byteArray = new byte[fis.available()];
			fis.read(byteArray);
			fis.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return byteArray;
	}
	
	public static void writeLocalDataFile( byte[] byteArray, String file )
	{
		// MODE_PRIVATE replaces any existing file of that name, and the stream is closed when the
		// block ends.
		try( FileOutputStream fos = context.openFileOutput( file, PizzaBoyActivity.MODE_PRIVATE ) ) {
			fos.write( byteArray );
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	public static void deleteLocalFile( String file )
	{
		context.deleteFile( file );
	}
	
	public static Bitmap getFileAsBitmap(String filePath)
	{
		// A path containing .. is cut to its last segment, so "../img/logo.png" becomes "logo.png"
		// and only the bare name is looked up.
		if( filePath.contains("..") == true )
		{
			int index = filePath.lastIndexOf("/");
			filePath = filePath.substring( index + 1 );
		}

		if( translate.booleanValue() == true )
		{
			String fileSource = fileMap.get(filePath);
			
			if( fileSource != null )
				filePath = fileSource;
			else
				filePath = "assets/" + filePath;
		}
		else
		{
			filePath = "assets/" + filePath;
		}

		Bitmap bm = null;

		try
		{
			InputStream input = assetManager.open(filePath);

			if( input != null )
			{
				bm = BitmapFactory.decodeStream(input);
				input.close();
				// Other decoded configs are copied to ARGB_8888, so callers receive 32-bit pixels.
				// The copy is immutable. An asset that is no image gives null.
				if( bm != null && bm.getConfig() != Bitmap.Config.ARGB_8888 )
					bm = bm.copy( Bitmap.Config.ARGB_8888, false );
			}
			else
			{
				Log.e( "FileSystem", "FAILED TO LOAD BITMAP: " + filePath );
			}
		}
		catch(IOException ioe)
		{
			ioe.printStackTrace();
		}

		return bm;
	}
	
	public static AssetFileDescriptor getAFDForFile( String filePath )
	{
		// Always uses the assets/ prefix and skips fileMap, so translated copies are never used
		// here. AssetManager.openFd works only on assets stored uncompressed; a failure returns
		// null.
		String path = "assets/" + filePath;
		AssetFileDescriptor aFd = null;

		try
		{
			aFd = assetManager.openFd( path );
		}
		catch (IOException e)
		{
			Log.e( "FileSystem", "FAILED TO LOAD FD FOR FILE: " + path + " FILE NOT FOUND!" );
			e.printStackTrace();
		}
		return aFd;
	}
}
