/*
 * Reads one tile from a compact cache whose index records and tile bytes share one .bundle file.
 * readMapTile names the file from the 128-aligned block origin, getIndexRecordFromBundle finds the
 * tile's 8-byte index record, and getTileEndAndContentType decodes it into a start and end in the
 * same file. The open file is positioned at the tile and handed to a Tile. On other paths it is
 * closed here, and a missing file or an empty record gives null.
 */
package com.esri.arcgis.discovery.cache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;

public class CompactV2TileReader extends TileReader{
	private static final int RECORD_SIZE    = 8;						 // A compact v2 cache stores 8 byte index entries in each bundle file.
	private static final int TOTAL_ROWS     = 128;						 // A 128x128 cache storage bundle... there should be 128 rows of indices
	private static final int TOTAL_COLS     = 128;						 // A 128x128 cache storage bundle... there should be 128 cols of indices


	public CompactV2TileReader(String cacheDir, String mapName, String tileImgExtn, String cacheHeader) {
		super(cacheDir, mapName, tileImgExtn,cacheHeader);
	}
	
	public CompactV2TileReader(String cacheDir){
		super(cacheDir);
	}
	
	@Override
	public Tile readMapTile(String layer, int level, int row, int col) throws Exception {
		RandomAccessFile    bundleFile                = null;
		try {
		    if(layer == null)
		    	layer = DEFAULT_LAYER;
			File  bundleFileObject = null;
		    int snappedRow = row / TOTAL_ROWS * TOTAL_ROWS;				// Compute the start row of this super-tile
		    int snappedCol = col / TOTAL_COLS * TOTAL_COLS;				// Compute the start col of this super-tile
		    String layerDir = getLayerDir(layer);
		    // The null extension selects the 4-digit hex form, so row 256, col 0 at level 3 gives
		    // a prefix ending L03/R0100C0000, to which .bundle is then added.
		    String bprefix = buildCacheFilePath(layerDir, level, snappedRow, snappedCol, null);
		    bundleFileObject = new File(bprefix + ".bundle");
		    bundleFile =  new RandomAccessFile(bundleFileObject, "r");
		    
		    long offsetIntoIndex = getIndexRecordFromBundle(level, row, col);                      
            TileDescriptor tileDescriptor = getTileEndAndContentType(bundleFile, offsetIntoIndex);
                
            // The size holds at most 24 bits, so the cast to int loses nothing.
            int length = (int)(tileDescriptor.tileEnd - tileDescriptor.tileStart);
            if (length == 0)                                    // An empty record means there is no tile
            {
            	// This is handled below like a missing .bundle file: the file is closed and null
            	// is returned.
            	throw new FileNotFoundException();
            }
                
            // Tile reads from the channel's current position, so this seek must come before the
            // Tile is built.
            bundleFile.seek(tileDescriptor.tileStart);
            return new Tile(bundleFile,length, tileDescriptor.contentType,bundleFileObject.lastModified());		

		} catch (FileNotFoundException e) {
			if(bundleFile != null)
				bundleFile.close();
			return null;

		} catch (Exception e) {
			// Any other failure closes the bundle too, as no Tile takes it over.
			if(bundleFile != null)
				bundleFile.close();
			throw e;
		}
	}

	/**
	* Determines if the given map tile is currently locked or not (for being generated)			
	*/
	@Override
	public boolean isSuperTileLocked(String layer, int level, int row, int col) throws Exception{				
	    // With 256-pixel tiles both factors are 4096 / 256 = 16, so col 37 snaps to 32 and the
	    // lock file is named in 8-digit hex, such as R00000000C00000020.lock.
	    int colSnapFactor = SUPERTILE_COLS / _tileCols;
	    int rowSnapFactor = SUPERTILE_ROWS / _tileRows;
		int snappedCol = col / colSnapFactor * colSnapFactor;
		int snappedRow = row / rowSnapFactor * rowSnapFactor;
		String layerDir = getLayerDir(layer);
		String lockFilePath = buildCacheFilePath(layerDir, level, snappedRow, snappedCol, "lock");
		File lock = new File(lockFilePath);
		return lock.exists();
	}
	
    private TileDescriptor getTileEndAndContentType(RandomAccessFile bundle, long offsetIntoIndex) throws  IOException
    {
        byte[] rlbuf = new byte[8];
        bundle.seek(offsetIntoIndex);
        bundle.read(rlbuf);
        TileDescriptor tileDescriptor = null;
        byte[] init = new byte[1];
        init[0] = 0;
        // Index record: little-endian, lower 40 bits are the tile offset, upper bits the tile size
        BigInteger readPosition = new BigInteger(init);
        // Byte x supplies bits 8x to 8x+7. Masking with 0xFF stops bytes above 0x7F from
        // sign-extending. Bytes 00 10 00 00 00 2A 00 00 give offset 0x1000 = 4096 and size 42, so
        // the tile spans 4096 to 4138.
        for (int x = 0; x < 8; x++)
        {
            short b = (short)(rlbuf[x] & 0xFF);
            readPosition = readPosition.or(BigInteger.valueOf(b).shiftLeft(8 * x));
        }
        final long filePosition = readPosition.and(BigInteger.valueOf(1099511627775L)).longValue();
        final long fileSize = readPosition.shiftRight(40).longValue();
        tileDescriptor = new TileDescriptor();
        tileDescriptor.tileStart = filePosition; 
        tileDescriptor.tileEnd = filePosition + fileSize;
        // Other formats get the placeholder "uninitialized", which Tile replaces with a real type
        // after its first read.
        if(_tileImgExtn != null && _tileImgExtn.equalsIgnoreCase("lerc"))
        	tileDescriptor.contentType = "application/octet-stream";
        else
        	tileDescriptor.contentType = "uninitialized";
        
        return tileDescriptor;

    }


	   private long getTileStart(RandomAccessFile indexFile, long offset) throws IOException {
			byte[] buffer    = new byte[5];
			indexFile.seek(offset); 
			indexFile.read(buffer);
			return toLong(buffer);
		}
	
	   private long getIndexRecordFromBundle(int level, long row, long col) {
		   long tileStartRow = (row / TOTAL_ROWS) * TOTAL_ROWS;
			long tileStartCol = (col / TOTAL_COLS) * TOTAL_COLS;
		   	// Records are counted from 1, row by row with 128 per row: row 130, col 5 gives 1 +
		   	// 128 * 2 + 5 = 262. Pages of 1024 eight-byte records are exactly 8192 bytes, so the
		   	// page split adds no gap and the result is 20 + 261 * 8 + 44 = 2152.
		   	long recordNumber = 1 + (TOTAL_ROWS * (row - tileStartRow) + (col - tileStartCol));
		    // A negative row or col can drive the record number below zero, and that input is
		    // rejected.
		    if (recordNumber < 0) 
		    	throw new IllegalArgumentException("Invalid level / row / col");
		    int recordsPerPage = 1024;
		    int pageSize = recordsPerPage * RECORD_SIZE;
		    long pageNumber = (recordNumber - 1) / recordsPerPage;
		    long pageOffset = 20 + pageNumber * pageSize + (((recordNumber - 1) % recordsPerPage) * RECORD_SIZE);
		    return pageOffset + 44;
	   }

	
	   private class TileDescriptor
	   {
	       long tileStart;
	       long tileEnd;
	       String contentType;
	       protected TileDescriptor()
	       {
		       tileStart = 0;
		       tileEnd = 0;
		       contentType = null;
	       }
	   }

	/**
	 * Levels below 10 get a leading zero. A non-empty extension switches to 8-digit hex and is
	 * appended after a dot.
	 */
	private String buildCacheFilePath(String layerDir, int level, int row, int col, String extension) {
		StringBuilder sb = new StringBuilder(layerDir);
		sb.append(File.separator);
		String levelString = String.valueOf(level);
		if (level < 10)
			levelString = "0"+levelString;
		sb.append("L");
		sb.append(levelString);
		sb.append(File.separator);
		if (extension != null && extension.length() > 0) {
			sb.append("R").append(toHexString(row,8)).append("C").append(toHexString(col,8));
			sb.append(".").append(extension);
		} else {
			sb.append("R").append(toHexString(row,4)).append("C").append(toHexString(col,4));
		}
		return sb.toString();
	}

}
