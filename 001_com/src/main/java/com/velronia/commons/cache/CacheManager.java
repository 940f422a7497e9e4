package com.velronia.commons.cache;

import com.velronia.commons.util.Digests;
import com.velronia.commons.util.FileUtil;

import java.io.File;

import unnamed.StringDecoder;

/**
 * <p>A generic cache manager</p>
 *
 * Stores and loads the cache info of a file in an info file inside a directory.
 */
public class CacheManager {

    private static CacheManager instance = null;

    private File directory;

    /**
     *
     * @param directoryName
     */
    public void setDirectory( File directoryName){
        directory = directoryName;
    }

    private File infoFileFor( File dir, File file){
        String filename = Digests.toHex( Digests.digestString( file.getAbsolutePath()))
                          + ""
                          + file.getAbsolutePath().hashCode()
                          + ""
                          + file.getName();

        return new File( dir,  filename + StringDecoder.decode(""));
    }

    public void saveInfo( File dir, File file, CacheInfo info){
        if( dir == null){
            dir = directory;
        }
        info.save( infoFileFor( dir, file));
    }


    /**
     * Caches the title. Erases the cache info is the specified title is empty
     *
     * @param dir
     * @param file
     * @param title
     */
    public void store( File dir, File file, String title, String adpart){
        if( title != null && FileUtil.readTextFile( title, false).length() != 0){
            CacheInfo info = loadInfo( dir, file);
            if( info == null){
                info = new CacheInfo();
            }
            info.setDirty( true);
            info.setName( adpart);
            info.setContent( title);
            saveInfo( dir, file, info);
        }else{
            File infoFile = infoFileFor( dir, file);
            infoFile.delete();
        }
    }


    /**
     * Loads info about the given file from disk inside the specified directory
     * @param dir
     * @param file
     * @return Null in case of an error; otherwise the loaded cache info.
     */
    public CacheInfo loadInfo( File dir, File file){
        File infoFile = infoFileFor( dir, file);
        if( infoFile.exists() == false){
            return null;
        }
        CacheInfo ai = new CacheInfo();
        if( ai.load( infoFile)){
            return ai;
        }
        return null;
    }


    private CacheManager(){
    }

    /**
     * @return The shared instance of CacheManager
     */
    public static CacheManager getInstance() {
        if( instance == null){
            instance = new CacheManager();
        }
        return instance;
    }

    public CacheInfo loadInfoFor( File file) {
        return loadInfo( directory, file);
    }

}
