package com.esri.arcgis.discovery.cache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads compact bundles. Each bundle covers 128x128 tiles, and the .bundlx index beside it holds
 * one 5-byte little-endian offset per tile into the .bundle file.
 */
public class CompactTileReader extends TileReader{
	private static final int RECORD_SIZE    = 5;						 // A compact cache stores 5 byte entries in each bundlx file.
	private static final int TOTAL_ROWS     = 128;						 // A 128x128 cache storage bundle... there should be 128 rows of indices
	private static final int TOTAL_COLS     = 128;						 // A 128x128 cache storage bundle... there should be 128 cols of indices


	public CompactTileReader(String cacheDir, String mapName, String tileImgExtn, String cacheHeader) {
		super(cacheDir, mapName, tileImgExtn,cacheHeader);
	}
	
	public CompactTileReader(String cacheDir){
		super(cacheDir);
	}
	
	@Override
	public Tile readMapTile(String layer, int level, int row, int col)  throws Exception {
		RandomAccessFile bundleIndexFile = null;
		RandomAccessFile bundleFile      = null;
		File  bundleIndexFileObject       = null;		
		try {
		  if(layer == null)
			  layer = DEFAULT_LAYER;
		  // Integer division truncates, so row 300 snaps to 256 and names the bundle R0100.
		  int snappedRow = row / TOTAL_ROWS * TOTAL_ROWS;				// Compute the start row of this super-tile
		  int snappedCol = col / TOTAL_COLS * TOTAL_COLS;				// Compute the start col of this super-tile
		  String layerDir = getLayerDir(layer);
		  String bprefix = buildCacheFilePath(layerDir, level, snappedRow, snappedCol, null);
		  bundleFile = new RandomAccessFile(bprefix + ".bundle", "r");
		  try {
			  bundleIndexFile =  new RandomAccessFile(bprefix + ".bundlx", "r");
		  } catch (FileNotFoundException e) {
			  close(bundleFile);
			  throw e;
		  }
		  bundleIndexFileObject = new File(bprefix + ".bundlx");
		  long offset     = getOffsetIntoBundle(level, row, col);			// Find the offset of this tile's record within the bundlx index
		  
		  // Get the start position for this tile within the current bundle.
		  long tileStart = getTileStart(bundleIndexFile, offset);			// Read the bundlx file for this tile position and return its file offset
		  
		  // here we get the tileEnd and the tile contentType
		  TileDescriptor tileDescriptor  = getTileEndAndContentType(bundleFile, tileStart);
	      bundleFile.seek(tileDescriptor.tileStart);						// Position the bundle file pointer at the start of the byte array of this tile
	      int length = (int)(tileDescriptor.tileEnd - tileDescriptor.tileStart);
		  if(length == 0)									    // An empty record means there is no tile
		    {
		      close(bundleFile);
		      throw new FileNotFoundException();
		    }
		  // On success the bundle stays open and the Tile takes it over, reading length bytes from
		  // the current position. The modification time comes from the .bundlx file.
		  return new Tile(bundleFile, length, tileDescriptor.contentType, bundleIndexFileObject.lastModified());		

		} catch (FileNotFoundException e) {
			// If no tile was found, ignore and return null.
			return null;
		} catch (Exception e) {
			// Any other failure closes the bundle too, as no Tile takes it over.
			if(bundleFile != null)
				close(bundleFile);
			throw e;
		} finally{
			// The index file is closed on every path, including a missing tile. It is only needed
			// to find the tile start.
			if(bundleIndexFile != null)
				close(bundleIndexFile);
		}
	}

	/**
	* Determines if the given map tile is currently locked or not (for being generated)			
	*/
	@Override
	public boolean isSuperTileLocked(String layer, int level, int row, int col) throws Exception{				
	    // A tile size of 0 or over 4096 pixels makes a divisor zero, and that throws
	    // ArithmeticException. With 256-pixel tiles the factor is 16, so col 37 snaps to 32.
	    int colSnapFactor = SUPERTILE_COLS / _tileCols;
	    int rowSnapFactor = SUPERTILE_ROWS / _tileRows;
		int snappedCol = col / colSnapFactor * colSnapFactor;
		int snappedRow = row / rowSnapFactor * rowSnapFactor;
		String layerDir = getLayerDir(layer);
		String lockFilePath = buildCacheFilePath(layerDir, level, snappedRow, snappedCol, "lock");
		File lock = new File(lockFilePath);
		return lock.exists();
	}
	
	/**
	 * Each tile in the bundle starts with a 4-byte little-endian length. The 8 bytes read cover
	 * that length plus the first 4 image bytes, which are then checked for PNG. For example,
	 * tileStart 1000 with length 2500 gives data from 1004 to 3504.
	 */
	private TileDescriptor getTileEndAndContentType(RandomAccessFile bundle, long tileStart) throws IOException{
		byte[] rlbuf    = new byte[8];
		bundle.seek(tileStart);
		bundle.read(rlbuf);
		long recordLen = toLong(rlbuf, 0, 4);
		TileDescriptor tileDescriptor = new TileDescriptor();
		tileDescriptor.tileStart = tileStart + 4;
		tileDescriptor.tileEnd = tileStart +4 + recordLen;
		// LERC tiles are served as raw bytes whatever their content.
		if(_tileImgExtn != null && _tileImgExtn.equalsIgnoreCase("lerc"))
			tileDescriptor.contentType = "application/octet-stream";
		else
		{
			// PNG signature check on the first bytes of the tile
			if (rlbuf[4] == (byte)0x89 && rlbuf[5] == (byte)0x50 && rlbuf[6] == (byte)0x4E && rlbuf[7] == (byte)0x47)
				tileDescriptor.contentType = "image/png";
			else
				tileDescriptor.contentType = "image/jpeg";
		}
		return tileDescriptor;
		
	}

	private long getTileStart(RandomAccessFile indexFile, long offset) throws IOException {
		byte[] buffer    = new byte[5];
		indexFile.seek(offset); 
		indexFile.read(buffer);
		return toLong(buffer);
	}
	
	/**
	* The cache is organized into spatial sub-ranges, aka super-tiles, each indexed by a
	* separate .bundlx file. Computes the offset of this tile's record within the
	* .bundlx file of the bundle which contains it, given its level, row and col.
	*/
	private long getOffsetIntoBundle(int level, long row, long col) {
		long tileStartRow = (row / TOTAL_ROWS) * TOTAL_ROWS;
		long tileStartCol = (col / TOTAL_COLS) * TOTAL_COLS;

		// Records are stored column by column. Row 130, col 5 gives record 5*128 + 2 = 642 and
		// offset 16 + 642*5 = 3226.
		long colBase      = (col - tileStartCol) * TOTAL_ROWS; 
	    long recordNumber = colBase + (row - tileStartRow);
	    
	    // Truncating division leaves a negative remainder for a negative row or col, which can
	    // make the record number negative.
	    if (recordNumber < 0) 
	    	throw new IllegalArgumentException("Invalid level / row / col");

	    long offset = 16 + (recordNumber * RECORD_SIZE);
		
		return offset;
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
	 * Bundle paths use 4 hex digits and no extension, so level 3, row 128, col 0 gives
	 * L03/R0080C0000. Lock paths use 8 hex digits plus the extension.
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
