package com.esri.arcgis.discovery.cache;

import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.StreamCloser;
import com.esri.arcgis.discovery.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/**
 * Base for the cache readers. A null _tileImgExtn means a mixed cache, and each reader then picks
 * the extension per tile.
 */
public abstract class TileReader {
	protected static final String DEFAULT_LAYER = "_alllayers";
	protected static final String IMAGE_FORMAT_MIXED = "mixed";
	protected static final int SUPERTILE_COLS = 4096;		                     // Width of a super-tile, divided by the tile width to get the tiles per super-tile
	protected static final int SUPERTILE_ROWS = 4096;		                     // Height of a super-tile, divided by the tile height to get the tiles per super-tile
	protected static final String GLOBE_TILE_CONTENT_TYPE="application/octect-stream";
	
    protected String _cacheDir = null;
	protected String _tileImgExtn = null;
	protected String _mapName = null;
	protected String _cacheHeader = null;
	protected int _tileCols = 256;
	protected int _tileRows = 256;
	protected StreamCloser asyncStreamCloser = null;
	
	/**
	 * @param cacheDir
	 * @param mapName
	 * @param imageFormat - imageFormat = mixed or image format 'jpg','png','jpeg'
	 * @param cacheHeader
	 */
	public TileReader(String cacheDir, String mapName,String imageFormat,String cacheHeader){
		Args.checkForNull("cacheDir", cacheDir);
		Args.checkForNull("mapName", mapName);
		this._cacheDir = cacheDir;
		this._mapName = mapName;
		this._cacheHeader = cacheHeader;
		// A format starting with "jp" maps to jpg and one starting with "lerc" maps to lerc.
		// Anything else maps to png.
		if(imageFormat != null && imageFormat.equalsIgnoreCase(IMAGE_FORMAT_MIXED)){
			this._tileImgExtn = null;
		}
		else{
			imageFormat =StringUtil.normalize(imageFormat,StringUtil.LOWER);
			_tileImgExtn = imageFormat.startsWith("jp")?"jpg":(imageFormat.startsWith("lerc")?"lerc":"png");
		}
	}
	
	/**
	 * Leaves the map name and the extension null, so layer paths omit the map directory and
	 * readers treat the format as mixed.
	 */
	public TileReader(String cacheDir){
		Args.checkForNull(cacheDir);
		this._cacheDir = cacheDir;		
	}
	
	/**
	 * The face becomes a subdirectory of the layer, so layer _alllayers with face 2 reads
	 * "_alllayers/T2".
	 */
	public Tile readGlobeTile(String layer, int face,int level, int row, int col)  throws Exception{
		return readMapTile(layer +"/T"+face, level, row, col);
	}

	public abstract Tile readMapTile(String layer, int level, int row, int col) throws Exception;
	
	public Tile readBlankMissingGlobeTile(String layer, int face, int level, int row, int col) throws Exception{
		return readBlankMissingMapTile(layer +"/T"+face, level, row, col);
	}
	
	/**
	 * Candidates are tried in order: level blank, level missing, then layer-wide blank and
	 * missing. The first existing file wins, and the method returns null if none exist. A mixed
	 * cache looks for png.
	 */
	public Tile readBlankMissingMapTile(String layer, int level, int row, int col) throws Exception{
		String ext = _tileImgExtn;
		if(ext ==null)
			ext = "png";
		String layerDir = getLayerDir(layer);
		// The level is zero-padded to two digits, so 3 gives L03.
		String prefix = String.format("%1$s" + File.separator + "L%2$02d" + File.separator,layerDir,level);
		ArrayList<String> files = new ArrayList<String>();
		
		files.add(prefix+"blank."+ext);
		files.add(prefix+"missing."+ext);
		files.add(layerDir+File.separator+"blank."+ext);
		files.add(layerDir+File.separator+"missing."+ext);
		
		for(String fileName:files){
		    try{
			    File file = new File(fileName);
			    if(!file.exists())
			        continue;
			    FileInputStream fIn = new FileInputStream(file);
                return new Tile(fIn, "image/"+("jpg".equalsIgnoreCase(ext)?"jpeg":ext),file.length(),file.lastModified());
		    }catch(FileNotFoundException e){
		        continue;
		    }					
		}
		return null;
	}
	
	/**
	* Determines if the given map tile is currently locked or not (for being generated)			
	*/
	public abstract boolean isSuperTileLocked(String layer, int level, int row, int col) throws Exception;
	public String getMapName() {
		return _mapName;
	}

	public String getCacheDir() {
		return _cacheDir;
	}

	
	public String getImageFormat() {
		return _tileImgExtn==null?IMAGE_FORMAT_MIXED:_tileImgExtn;
	}
	
	public int getTileCols() {
		return _tileCols;
	}

	public void setTileCols(int tileCols) {
		this._tileCols = tileCols;
	}

	public int getTileRows() {
		return _tileRows;
	}

	public void setTileRows(int tileRows) {
		this._tileRows = tileRows;
	}

    /**
     * A null layer falls back to _alllayers, and an empty map name is skipped. For example,
     * cacheDir /c with map M gives /c/M/_alllayers.
     */
    public String getLayerDir(String layer)
    {
        if(layer==null)
            layer = DEFAULT_LAYER;
        String layerDir = _cacheDir + File.separator;
        if(_mapName != null && _mapName.length() > 0) {
            layerDir += _mapName + File.separator;
        }        	
        return layerDir + layer;
    }

    protected long toLong(byte[] bytes)
    {
        if (bytes == null)
        {
          throw new IllegalArgumentException("Input cannot be null.");
        }
        return toLong(bytes, 0, bytes.length);
     }
    
    /**
     * Little-endian: byte i is shifted left by 8*i, so {0x10, 0x27, 0, 0, 0} gives 10000. Five
     * bytes give up to 40 bits.
     */
    protected long toLong(byte[] bytes, int startIndex, int length) {
        if (bytes == null)
        {
            throw new IllegalArgumentException("Input cannot be null.");
        }
        if (startIndex + length > bytes.length)
        {
            throw new IllegalArgumentException("Input length cannot exceed size of data.");
        }
        long value = 0;        
          for (int i = length - 1; i > 0; i--)
          {
            value |= (long)(bytes[startIndex + i] & 0xFF) << (8 * i);
          }
        value |= (long)(bytes[startIndex] & 0xFF);
        return value;
     }

	/**
	 * Pads with leading zeros to fixedSize but never truncates, so 128 with size 4 gives "0080". A
	 * negative value gives 8 digits of its two's complement, so -1 gives "ffffffff".
	 */
	public static String toHexString(int x, int fixedSize) {
		String str = Integer.toHexString(x);
		str = StringUtil.normalize(str,StringUtil.LOWER);
		int prefixSize = (fixedSize - str.length());
		for (int i = 1; i <= prefixSize; i++) {
			str = "0" + str;
		}
		return str;
	}
	public String getCacheHeader() {
		return _cacheHeader;
	}

    /**
     * <p>
     * Instructs this TileReader to use the specified StreamCloser. If no StreamCloser is set, streams will be
     * closed in the caller thread.
     * </p>
     * 
     * @param streamCloser StreamCloser to instruct this TileReader to use
     */
    public void setStreamCloser(StreamCloser streamCloser) {
        this.asyncStreamCloser =  streamCloser;
    }
        

    /**
     * Closes an InputStream, through the StreamCloser if one is set.
     * 
     * @param is The InputStream object to close.
     * @throws IOException
     */
    protected void close(InputStream is) throws IOException
    {
        if (asyncStreamCloser != null)
            asyncStreamCloser.close(is);
        else
            is.close();
    }

    /**
     * Closes a RandomAccessFile, through the StreamCloser if one is set.
     * 
     * @param raf The RandomAccessFile object to close.
     * @throws IOException
     */
    protected void close(RandomAccessFile raf) throws IOException
    {
        if (asyncStreamCloser != null)
            asyncStreamCloser.close(raf);
        else
            raf.close();
    }

    /**
     * Closes an OutputStream, through the StreamCloser if one is set.
     * 
     * @param os The OutputStream object to close.
     * @throws IOException
     */
    protected void close(OutputStream os) throws IOException
    {
        if (asyncStreamCloser != null)
            asyncStreamCloser.close(os);
        else
            os.close();
    }

    /**
     * Closes a FileChannel through the StreamCloser if one is set; otherwise it is closed at once
     * in the caller thread.
     */
    protected void close(FileChannel fc) throws IOException
    {
        if (asyncStreamCloser != null)
            asyncStreamCloser.close(fc);
        else
            fc.close();
    }


}
