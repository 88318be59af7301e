/*
 * Reads a tile stored as its own file in a layer/level/row/column folder tree and wraps the open
 * stream in a Tile, returning null when the file is missing. In mixed-format mode the extension is
 * found by probing .png first, then .jpg. When there is no map name, the path has no extension and
 * the globe content type is used instead. isSuperTileLocked looks for a .lock file beside the
 * snapped super-tile path.
 */
package com.esri.arcgis.discovery.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class ExplodedTileReader extends TileReader {

    public ExplodedTileReader(String cacheDir, String mapName, String tileImgExtn, String cacheHeader) {
        super(cacheDir, mapName, tileImgExtn,cacheHeader);
    }
    
    public ExplodedTileReader(String cacheDir){
        super(cacheDir);
    }

    @Override
    public Tile readMapTile(String layer, int level, int row, int col) throws Exception{
    	if(layer == null)
    		layer = DEFAULT_LAYER;
    	
    	File tileFile = null;
        InputStream fIn = null;
        String contentType = null;
    	try {
    	    String layerDir = getLayerDir(layer);
    		// For level 12, row 5, col 26 this gives <layerDir>/L12/R00000005/C0000001a, with
    		// forward slashes whatever the platform.
    		String cacheFilePath = buildCacheFilePath(layerDir,level,row,col);
	    	if (_tileImgExtn == null) {
	    		if (_mapName == null)
	            {
		            fIn = new FileInputStream(cacheFilePath);
	    		    tileFile = new File(cacheFilePath);
		    		contentType = GLOBE_TILE_CONTENT_TYPE;
	            }
	            else
	            {
	                String tilePath = cacheFilePath + ".png";
	                File file = new File(tilePath);
	                if(file.exists()) 
	                {
	                    fIn = new FileInputStream(file);
	                    tileFile = new File(cacheFilePath + ".png");
	                    contentType = "image/png";
	                }
	                else
	                {
	                    // If neither file exists, this open throws FileNotFoundException, which
	                    // ends as a null result.
	                    fIn = new FileInputStream(cacheFilePath + ".jpg");
	                    tileFile = new File(cacheFilePath + ".jpg");
	                    contentType = "image/jpeg";
	                }
	            }
	    	} else {
	    		cacheFilePath += "." + _tileImgExtn;
	    		fIn = new FileInputStream(cacheFilePath);
	    		tileFile = new File(cacheFilePath);
	    		if(_tileImgExtn!=null && _tileImgExtn.equalsIgnoreCase("lerc"))
	    		    contentType = "application/octet-stream";
	    		else
	    		    contentType =  "image/" + ("jpg".equalsIgnoreCase(_tileImgExtn) ? "jpeg" : _tileImgExtn);
	    	}
			// The Tile takes over the open stream, and closing it falls to the caller.
			return new Tile(fIn,contentType,tileFile.length(),tileFile.lastModified());
			
		} catch (FileNotFoundException e) {
			// If no tile was found, ignore and return null.
			return null;
		}
		
    }

	/**
	 * Determines if the given map tile is currently locked or not (for being generated)			
	*/
    @Override
	public boolean isSuperTileLocked(String layer, int level, int row, int col) throws Exception{
	    // Default 256-pixel tiles give a factor of 4096 / 256 = 16, so row 37 snaps to 32.
	    int colSnapFactor = SUPERTILE_COLS / _tileCols;
	    int rowSnapFactor = SUPERTILE_ROWS / _tileRows;
		int snappedCol = col / colSnapFactor * colSnapFactor;
		int snappedRow = row / rowSnapFactor * rowSnapFactor;
		String layerDirectory = getLayerDir(layer);
		String lockFilePath = buildCacheFilePath(layerDirectory,level,snappedRow,snappedCol)+".lock";
		File lock = new File(lockFilePath);
		return lock.exists();
	}
	
	private String buildCacheFilePath(String layerDir,int level,int row, int col) {
		StringBuilder sb = new StringBuilder(layerDir);
		sb.append("/");
		String levelString = String.valueOf(level);
		if (level < 10)
			levelString = "0"+levelString;
		sb.append("L");
		sb.append(levelString);
		sb.append("/");
		sb.append("R");
		sb.append(toHexString(row,8));
		sb.append("/");
		sb.append("C");
		sb.append(toHexString(col,8));
		return sb.toString();
	}
	
}
