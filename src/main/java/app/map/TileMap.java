/*
 * Loads and draws one layer of a tile map and the objects placed on it; an object can itself be
 * another map kept in the shared grid.layers table. loadMapData reads the object list and an
 * optional cell grid from the map_data pack, then loads every nested map it references into
 * grid.layers. It must therefore run before draw, getObjectEntries or countObjects, which index
 * that table. draw paints the visible cells, then the objects from last to first, recursing into
 * nested maps and handing animated object types to the grid's viewport. The static methods rewrite
 * the palette of an in-memory paletted PNG and fix its CRC, so the bytes can be decoded again as
 * an image.
 */
package app.map;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import app.resource.ImageResource;
import app.draw.ImageDrawer;
import app.data.ResourceLoader;

/**
 * 地图块类
 *
 **/
public class TileMap
{
    
    //地图中放置的地图物体数量
    protected int objectCount;
    
    //地图块的宽度
    private int mapWidth;
    
    //地图块的高度
    private int mapHeight;
    
    //地图块的属性 8bit 8bit 8bit
    protected int fillColor;
    
    //低10位为图块编号, 12-14位为翻转方式, 第15位为嵌套地图块标志
    private int packedSprites[];
    
    //存放地图对单个地图块的编号值
    private int imageIds[];
    
    //X坐标偏差值
    private int offsetX[];

    //Y坐标偏差值
    private int offsetY[];
    
    //编辑器添加到地图中的对象类型
    private int types[];
    
    /**
     * Per-object state, set to 0 for each object on load.
     */
    private int states[];
    
    /**
     * Per-object int, read only for typed objects and -1 otherwise. getObjectEntries overwrites it
     * with a running id.
     */
    private int[] params;
    
    /**
     * Shared grid that supplies the viewport, the nested layer table and the running id counter.
     */
    private TileGrid grid;
    
    /**
     * Indices of the objects whose type is not -1, in load order. childCount is their number,
     * counted while reading.
     */
    private int[] childIndices;
    private int childCount;
    
    //存放地图块属性, 未定义的为-1
    private int cellAttrs[];
    /**
     * Cell grid size in cells. cellCount is their product and sizes the three cell arrays below.
     */
    private int gridRows;
    private int gridColumns;
    private int cellCount;
    //子地图块的图块编号, -1 表示没有定义
    private int cellSprites[];
    /**
     * Bits 12-14 of each cell's word, passed to drawTransformed as its transform.
     */
    private int cellFlags[];
    private int cellImages[];
    /**
     * Size of the attribute table. getAttribute checks row against attrWidth and col against
     * attrHeight.
     */
    private int attrWidth,attrHeight,attrCount;
    /**
     * Keeps the grid link; the layer data comes from a later loadMapData call.
     */
    protected TileMap(int index, TileGrid grid)
    {
        childCount = 0;
        this.grid = grid;
    }
    
    protected final void reset()
    {
        objectCount = 0;
        mapWidth = 0;
        mapHeight = 0;
        fillColor = 0;
        packedSprites = null;
        imageIds = null;
        offsetX = null;
        offsetY = null;
        grid = null;
        types = null;
        cellAttrs = null;
        childCount = 0;
        childIndices = null;
        states = null;
        gridRows = 0;
        gridColumns = 0;
        cellCount = 0;
    }
    
    //取得地图宽度
    protected final int getMapWidth()
    {
        return mapWidth;
    }
    
    //取得地图高度
    protected final int getMapHeight()
    {
        return mapHeight;
    }
    
    //取得地图块
    protected final void draw(int x, int y)
    {
        if(cellCount!=0){
        
        // The first visible row is cameraY/cellHeight. The last is the row holding the view's
        // bottom edge, minus one when that edge lands exactly on a cell border. Camera 0, view 200
        // and cell 20 give rows 0 to 9.
        int mapRow=(grid.viewport.getCameraY() / cellHeight);
        int mapRow0=(grid.viewport.getCameraY() + grid.viewport.getViewHeight())/ cellHeight + (((grid.viewport.getCameraY() + grid.viewport.getViewHeight()) % cellHeight)>0?0:-1);
        int mapCol=(grid.viewport.getCameraX() / cellWidth);
        int mapCol0=(grid.viewport.getCameraX() + grid.viewport.getViewWidth()) / cellWidth + ((( grid.viewport.getCameraX() + grid.viewport.getViewWidth()) % cellWidth)>0?0:-1);
        // Clamping to the grid keeps the loops inside cellSprites.
        if(mapRow<0) mapRow=0;
        if(mapRow0>=gridRows) mapRow0=gridRows-1;
        if(mapCol<0) mapCol=0;
        if(mapCol0>=gridColumns) mapCol0=gridColumns-1;
        for(int i = mapRow; i <= mapRow0; i++)
        {
            for(int j = mapCol; j <= mapCol0; j++)
            {                    
                // Cells with sprite -1 are empty. The flat index is row*gridColumns+col.
                if(cellSprites[i * gridColumns + j] >= 0)
                {
                    int storeId=cellImages[i * gridColumns + j];
                    ImageResource store;
                    store = ResourceLoader.getStore(storeId);
                    // drawTransformed then uses store.image with anchor 20 (Graphics.TOP |
                    // Graphics.LEFT) and the cell's stored transform.
                    store.getImage( cellSprites[i * gridColumns + j]);
                    //绘制编辑器中的地图块
                    ImageDrawer.drawTransformed(store.image, x + j * cellWidth, y + i * cellHeight, 20, cellFlags[i * gridColumns + j]);                
                }
            }
        }
        }    
        
        // Objects are drawn from last to first. Bit 15 marks a nested map, whose low 10 bits pick
        // the layer in grid.layers.
        for(int i = objectCount -1; i >= 0; i--)
        {
            int spriteIndex = packedSprites[i] & 0x3ff;
            // A nested object of type 99 is not drawn; loadMapData registers that same type as the
            // map's door.
            if (((packedSprites[i] >> 15) & 1) > 0) 
            {
                //嵌套地图块
                if(types[i]!= 99)
                grid.layers[spriteIndex].draw(x + offsetX[i], y + offsetY[i]);
            }
            else
            {
                //图库中图块
                if((imageIds[i] == 1 && spriteIndex == 239) == false)
                {
                    ImageResource store = null; 
                // Types -1, 11, 17 and 18 are drawn here from the image library, and the seven
                // animated types go to the viewport. Any other type draws nothing, and sprite 239
                // of image 1 never reaches this switch.
                switch(types[i])
                {
                    case -1:
                    case 11:
                    case 17:
                    case 18://编辑器添加物体
                    {
                        store = ResourceLoader.getStore(imageIds[i]);
                        if(store != null)
                        {
                            store.getImage(spriteIndex);
                            int spriteX = x + offsetX[i];
                            int spriteY = y + offsetY[i];
                            int transform, w, h;
                            // Bits 12-14 give the transform. Values 0 to 3 keep the image's width
                            // and height for the visibility test; values 4 to 7 swap them.
                            transform = ((packedSprites[i] >> 12) & 0x7);
                            if(transform==0 ||transform==2||transform==3||transform==1){
                                w=store.image.getWidth();
                                h=store.image.getHeight();                            
                            }
                            else{
                                w=store.image.getHeight();
                                h=store.image.getWidth();                            
                            }
                            
                            //只绘制与可视区域相交的图块
                            boolean isDraw = false;                        
                            // Rectangle overlap test against the view. An empty view or image
                            // leaves isDraw false.
                            if(grid.viewport.getViewWidth()>0&&grid.viewport.getViewHeight()>0&&w>0&&h>0){
                                isDraw = (grid.viewport.getViewX() < (spriteX + w)&& spriteX < (grid.viewport.getViewX() + grid.viewport.getViewWidth()) && 
                                        grid.viewport.getViewY() < (spriteY + h) && spriteY < (grid.viewport.getViewY() + grid.viewport.getViewHeight()));
                            }
                            if(isDraw)
                                ImageDrawer.drawTransformed(store.image, spriteX, spriteY, 20, transform);                        
                        }
                    }
                    break;
                    case 9:
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                    {
                        // params[i] holds the value read from the data until getObjectEntries
                        // replaces it with a running id. What the viewport receives therefore
                        // depends on whether that call ran first.
                        grid.viewport.drawSprite(imageIds[i],(packedSprites[i] & 0x3ff),params[i]);
                    }
                    break;
                }
            }
            }
        }
    }
    
    protected final void drawNestedMap(int i, int x, int y)
    {
        int spriteIndex = packedSprites[i] & 0x3ff;
        grid.layers[spriteIndex].draw(x + offsetX[i], y + offsetY[i]);
    }
    
    protected final void loadMapData(int base, int index)
    {
        try
        {
            ImageResource pack=new ImageResource("map_data", 0, 0);
            // The pack entry is base + index, so a nested map with index n is read from entry base
            // + n.
            DataInputStream dis = pack.openStream(base + index);
           
            // Record layout: u8 object count, u16 width, u16 height, then an int colour kept to
            // its low 24 bits. Each object follows as u16 packed sprite, u8 image id and signed
            // byte type, then an int param only when type is not -1, then signed 16-bit x and y
            // offsets.
            objectCount = dis.readUnsignedByte();
            //地图块的宽度
            mapWidth = dis.readUnsignedShort();
            //地图块的高度
            mapHeight = dis.readUnsignedShort();
            //地图块的属性 8bit 8bit 8bit
            fillColor = dis.readInt() & 0xffffff;
            
            packedSprites = new int[objectCount];
            imageIds = new int[objectCount];
            types = new int[objectCount];
            states = new int[objectCount];
            offsetX = new int[objectCount];
            offsetY = new int[objectCount];
            params = new int[objectCount];
            for(int i = 0; i < objectCount; i++)
            {
                packedSprites[i] = dis.readUnsignedShort();
                imageIds[i] = dis.readUnsignedByte();
                types[i] = dis.readByte();
                params[i] = -1;
                if (types[i] != -1)
                {
                    params[i] = dis.readInt();
                    // childCount later sizes childIndices and is the base of countObjects.
                    childCount++;
                }
                offsetX[i] = dis.readShort();
                offsetY[i] = dis.readShort();
                states[i] = 0;
            }
            // A count above zero brings a load type and the cell size in pixels. The grid size
            // rounds up: width 250 with 20-pixel cells gives 12 remainder 10, so 13 columns.
            int cellEntryCount=dis.readUnsignedShort();
            cellWidth=0;
            cellHeight=0;
            gridColumns = 0;
            gridRows = 0;
            int loadType=0;
            //存在子地图块
            if(cellEntryCount > 0)
            {
                loadType=dis.readByte();
                cellWidth=dis.readUnsignedByte();
                cellHeight=dis.readUnsignedByte();
                gridColumns = mapWidth / cellWidth;
                if(mapWidth % cellWidth != 0)
                    gridColumns++;
                gridRows = mapHeight / cellHeight;
                if(mapHeight % cellHeight != 0)
                    gridRows++;
            }
            //无子地图块
            else
            {
                // With no cells the grid stays 0 by 0, so cellCount is 0 and draw skips the cell
                // pass.
                cellWidth=20;
                cellHeight=20;
            }
            
            cellCount=gridColumns*gridRows;    
            
            cellSprites=new int[cellCount];
            cellImages=new int[cellCount];
            cellFlags=new int[cellCount];
            // Every cell starts empty (-1), so cells left out of a sparse list are skipped by
            // draw.
            for(int i = 0;i < cellCount;i ++)
                cellSprites[i]=-1;
            
            // Load type 0 is sparse: cellEntryCount records of u16 flat position, u16 word and u8
            // image id. Any other type is dense: one u16 word per cell in row order, with 65535
            // for empty and each non-empty word followed by its image id byte.
            if(loadType == 0)
            {
                for (int i = 0; i < cellEntryCount; i++)
                {
                    int position=dis.readUnsignedShort();
                   
                    cellSprites[position]=dis.readUnsignedShort();
                    // Cell words keep the sprite in the low 12 bits and the transform in bits
                    // 12-14. For example, 0x5007 gives sprite 7 with transform 5.
                    cellFlags[position]=cellSprites[position]>>12&0x07;
                    cellSprites[position]=cellSprites[position]&0xfff;
                    cellImages[position]=dis.readUnsignedByte();
                }       
            }
            else
            {
               for (int i = 0; i < cellCount; i++) 
               {
                    cellSprites[i] = dis.readUnsignedShort();
                    if (cellSprites[i] == 65535) 
                    {
                        cellSprites[i] = -1;
                    } 
                    else 
                    {
                        cellFlags[i]=cellSprites[i]>>12 & 0x07;
                        cellSprites[i]=cellSprites[i] & 0xfff;
                        cellImages[i] =dis.readUnsignedByte();
                    }                        
               }        
            }    
            dis.close();                    
                // A second pass fills childIndices in load order and hands each type-99 object's
                // index to the viewport as the door.
                int idx = 0;
                //子物体索引
                childIndices = new int[childCount];
                for(int j = 0; j < objectCount; j++)
                {
                    if(types[j] != -1)
                    {
                        childIndices[idx] = j;
                        idx++;
                        //地图的出入口
                        if(types[j]==99)
                        {
                            grid.viewport.setDoorObject(j);
                        }
                    }
                }
           
            pack.release();
           
        }
        catch(Exception ioException)
        {
            // Read errors are only printed; fields keep whatever was set before the failure.
            ioException.printStackTrace();
        }
       
        // This runs even when reading failed. Each nested map is loaded once into grid.layers,
        // since an already filled slot is skipped, and loading recurses into its own nested maps.
        for(int i = 0; i < objectCount; i++)
        {
            int spriteWord;
            if ( (spriteWord = packedSprites[i]) >> 0xf == 0x1)
            {
                //初始化嵌套的子地图块
                if (grid.layers[spriteWord & 0x3ff] == null)
                {
                    // The slot is filled before the recursive load. A nested map that refers back
                    // to a slot already being loaded finds it non-null, and the recursion stops.
                    grid.layers[spriteWord & 0x3ff] = new TileMap(spriteWord & 0x3ff, grid);
                    grid.layers[spriteWord & 0x3ff].loadMapData(base, spriteWord & 0x3ff);
                }
            }
        }
    }
    
    /** 读取地图块属性信息
     * @param index 属性数据的索引
     */
    protected final void loadAttributes(int index)
    {
        try
        {
            // Record layout: a signed status byte, then, if positive, u16 width, u16 height, u16
            // entry count and per entry a u16 flat cell id and a signed byte value. Cells without
            // an entry read back as -1, and a status of 0 or less leaves cellAttrs as it was.
            ImageResource pack = new ImageResource("map_attr", 0, 0);
            DataInputStream dis = pack.openStream(index);   
            int heightCellStatus = dis.readByte();
            if (heightCellStatus > 0) 
            {
                attrWidth = dis.readUnsignedShort();
                attrHeight = dis.readUnsignedShort();   
                attrCount = attrWidth * attrHeight;
                cellAttrs = new int[attrCount];
                for (int i = 0; i < cellAttrs.length; i++) 
                {
                    cellAttrs[i] = -1;         
                }
                int heightCellCount = dis.readUnsignedShort();    
                for (int i = 0; i < heightCellCount; i++) 
                {                
                    int cellId = dis.readUnsignedShort();
                    int heightValue = dis.readByte();            
                    cellAttrs[cellId] = heightValue;
                }
                
            }
        dis.close();
           
        }
        catch(Exception ioException)
        {
            ioException.printStackTrace();
        }
    }
    
    /**
     * Returns one six-int row per typed object: x offset, y offset, type, param, sprite index and
     * transform. It walks last to first like draw and puts a nested map's rows, as that map
     * returns them, before the nested object's own row.
     */
    protected final int[][] getObjectEntries()
    {
        // The array is sized by countObjects, which must count exactly the entries written below.
        int[][] e = new int[countObjects()][];
        int sIndex = 0;    
        for (int i = objectCount - 1; i >= 0; i--)
        {
            if (((packedSprites[i] >> 15) & 1) > 0)
            {
                int[][] nestedEntries = grid.layers[packedSprites[i] & 0x3ff].getObjectEntries();
                for (int k = 0; k < nestedEntries.length; k++) 
                {
                    e[sIndex] = nestedEntries[k];
                    sIndex++;
                }        
            }
            if(types[i] != -1)
            {
                e[sIndex] = new int[]{
                                    offsetX[i],
                                    offsetY[i],
                                    types[i],
                                    params[i],
                                    packedSprites[i] & 0x3ff,
                                    (packedSprites[i] >> 12) & 0x7
                };
               
                // The object's param is replaced with a running id from grid.lastIndex, so a
                // second call returns those ids instead of the loaded params.
                params[i] = grid.lastIndex;
                // lastIndex lives on the grid, so the ids keep counting across nested maps and
                // across calls.
                grid.lastIndex++;
                
                sIndex++;
            }
        }
          
        return e;
    }
    
    /**
     * childCount plus the count of each nested map, once per nested object, which matches the rows
     * getObjectEntries writes.
     */
    protected final int countObjects()
    {
        int count = childCount;
        for (int i = 0; i < objectCount; i++) {
            if ((packedSprites[i] >> 15) == 1) count+=grid.layers[packedSprites[i] & 0x3ff].countObjects();
        }
        return count;
    }
    
    /**
     * Returns -1 when no table was loaded or the cell lies outside it. The flat index is
     * row*attrHeight+col, so row runs to attrWidth-1 and col to attrHeight-1.
     */
    protected final int getAttribute(int row, int col)
    {
        if(cellAttrs!=null&&cellAttrs.length>0){
            //超出范围的不检测
            if(row<0||row>=attrWidth) return -1;
            if(col<0||col>=attrHeight) return -1;
            return cellAttrs[row*attrHeight + col];
        }
        return -1;    
    }
    
    protected final int getAttrWidth()
    {
        return attrWidth;
    }
    
    protected final int getAttrHeight()
    {
        return attrHeight;
    }
    
    private int cellWidth, cellHeight;
    
    /**
     * Pixel width per attribute column: mapWidth divided by attrHeight, the column count
     * getAttribute uses. It returns 0 before attributes load. A map 400 wide with 20 columns gives
     * 20.
     */
    protected final int getTileWidth()
    {
        if(attrHeight == 0)
            return 0;
        return mapWidth / attrHeight;
    }
    
    /**
     * Same for rows: mapHeight divided by attrWidth, the row count getAttribute uses.
     */
    protected final int getTileHeight()
    {
        if(attrWidth == 0)
            return 0;      
        return mapHeight / attrWidth;
    }
    
    protected final int getCellHeight(){
        return cellHeight;
    }
    public TileMap()
    {
    }
    
        /**
     * gray scale an image
     * 将一个图像灰度处理
     * @param buffer
     * @return
     */
    public static Image toGrayImage( byte[] buffer )
    {
        Image img = null;

        // The buffer must be a PNG with a palette chunk and is changed in place. Each entry
        // becomes the integer mean of its channels, so (255, 0, 0) turns into (85, 85, 85). The
        // rewritten CRC lets createImage accept the bytes, and null comes back if decoding fails.
        int[] pal = {0,0,0};
        findPaletteChunk( buffer, pal );

        for ( int i = 0, c = pal[0]; i < pal[2]; ++i, c += 3 )
        {
            int g = (( buffer[c] & 0xFF ) + ( buffer[c+1] & 0xFF ) + ( buffer[c+2] & 0xFF )) / 3;
            buffer[c]   = (byte)g;
            buffer[c+1] = (byte)g;
            buffer[c+2] = (byte)g;
        }
        writeChunkCrc( buffer, pal );
        try
        {
            img = Image.createImage( buffer, 0, buffer.length );
        }
        catch ( Exception e )
        {
            System.out.println("getGrayImage  &&  "+e.toString());
        }
        
        return img;
    }

    /**
     * 将图片着色处理
     * @param buffer
     * @param color
     * @return
     */
    public static Image toSolidImage( byte[] buffer, int color )
    {
        Image img = null;

        // Every palette entry gets the RGB of color, so 0xFF8000 writes 0xFF, 0x80, 0x00 to each.
        // Pixels keep their indices but all show one colour.
        int[] pal = {0,0,0};
        findPaletteChunk( buffer, pal );
        for ( int i = 0, c = pal[0]; i < pal[2]; ++i, c += 3 )
        {
            int g = color;
            buffer[c]   = (byte)( g >> 16 );
            buffer[c+1] = (byte)( g >> 8 );
            buffer[c+2] = (byte)g;
        }
        writeChunkCrc( buffer, pal );
        try
        {
            img = Image.createImage( buffer, 0, buffer.length );
        }
        catch ( Exception e )
        {
            System.out.println("getGrayImage  &&  "+e.toString());
        }
        
        return img;
    }

    /**
     * re_map a Paletted image; the "frm" colors are replaced by "tto" colors
     * 将多色图像的调色板重新映射
     * @param buffer
     * @param frm
     * @param tto
     * @return
     */
    public static Image remapPalette( byte[] buffer, int[] frm, int[] tto )
    {
        Image img = null;

        int[] pal = {0,0,0};
        findPaletteChunk( buffer, pal );
        // tto needs at least frm.length entries. Pairs apply in order, and each replaces only the
        // first matching entry. With frm {A, B} and tto {B, C}, the entry turned into B by the
        // first pair can be the one the second pair turns into C.
        for ( int i=0; i<frm.length; ++i )
        {
            replacePaletteColor( buffer, pal, frm[i], tto[i] );
        }
        writeChunkCrc( buffer, pal );
        try
        {
            img = Image.createImage( buffer, 0, buffer.length );
        }
        catch ( Exception e )
        {
            System.out.println("getPalettedImage  &&  "+e.toString());
        }
        
        return img;
    }

    /**
     * 色换
     * @param buffer
     * @param frm
     * @param tto
     * @return
     */
    public static Image replaceColor( byte[] buffer, int frm, int tto )
    {
        Image img = null;
        int[] pal = {0,0,0};
        findPaletteChunk( buffer, pal );
        // Single-pair form of remapPalette: only the first palette entry equal to frm changes.
        replacePaletteColor( buffer, pal, frm, tto );
        writeChunkCrc( buffer, pal );
        try
        {
            img = Image.createImage( buffer, 0, buffer.length );
        }
        catch ( Exception e )
        {
            System.out.println("getPalettedImage  &&  "+e.toString());
        }
        
        return img;
    }

    ////////////////////////////////////////////////////////////// private /////////////////////////////////////////////////////////////////
    /**
     * find the PLTE chunk; return:
     * pltData[0] = pallete start index
     * pltData[1] = palette end index
     * pltData[2] = number of entries
     * 找到PLTE项 返回:
     * pltData[0] = 调色板起始索引
     * pltData[1] = 调色板尾索引
     * pltData[2] = 入口数
     * @param png
     * @param pltData
     */
    private static void findPaletteChunk( byte[] png, int[] pltData )
    {
        // Chunks are walked from just after the 8-byte signature. Each has a 4-byte length, a
        // 4-byte type, the data and a 4-byte CRC, hence the step of length + 12. A buffer without
        // a palette chunk makes the scan run past its end and throw.
        int c = 8; // skip the header
        while ( !(png[c+4] == 0x50 && png[c+5] == 0x4C && png[c+6] == 0x54 && png[c+7] == 0x45) )
        {
            int l = readBigEndianInt( png, c );
            c += l + 8 + 4;
        }
        int l = readBigEndianInt( png, c );
        // A palette of 16 entries has length 48, so pltData[2] is 16. pltData[0] skips the length
        // and type fields to the first data byte, and pltData[1] is the first CRC byte.
        pltData[2] = l / 3;
        pltData[0] = 8 + c;
        pltData[1] = 8 + c + l;
    }

    /**
     * 
     * @param data
     * @param ofs
     * @return 将一个大尾整形数据读出(大尾整形),int是4bytes
     */
    private static int readBigEndianInt( byte[] data, int ofs )
    {
        // Bytes 00 00 00 30 give 48; masking each byte with 0xFF stops sign extension.
        return (0xFF & data[ofs])   << 24 |
               (0xFF & data[ofs+1]) << 16 |
               (0xFF & data[ofs+2]) << 8 |
               (0xFF & data[ofs+3]);
    }

    private static void replacePaletteColor( byte[] buffer, int[] pal, int frm, int tto )
    {
        // The key channels are cast to signed bytes so they compare equal with buffer bytes; 0x80
        // is -128 on both sides.
        int r = (byte)(frm >> 16), g = (byte)(frm >> 8), b = (byte)frm;
        for ( int i = 0, c = pal[0]; i < pal[2]; ++i, c += 3 )
        {
            if ( r == buffer[c] && g == buffer[c+1] && b == buffer[c+2] )
            {
                buffer[c]   = (byte)(tto >> 16);
                buffer[c+1] = (byte)(tto >> 8);
                buffer[c+2] = (byte)tto;
                // Stops at the first match, so among duplicate entries of the same colour only one
                // changes.
                break;
            }
        }
    }

    /**
     * recompute and write the crc-32 (used in png's) value back
     * 重新计算和写回CRC-32
     * @param png
     * @param pltData
     */
    private static void writeChunkCrc( byte[] png, int[] pltData )
    {
        // Table of CRCs of all 8-bit messages.
        int [] crc_table = new int[256];

        int c, i, j;
        // As PNG requires, the CRC covers the 4 type bytes before the data plus the palette data.
        // It is then stored big-endian in the 4 bytes at pltData[1].
        int ofs = pltData[0] - 4;
        int len = 4 + pltData[2] * 3;

        // Make the table for a fast CRC.
        for ( i = 0; i < 256; i++ )
        {
            c = i;
            for ( j = 0; j < 8; j++ )
            {
                if ( ( c & 1 ) == 1 )
                {
                    c = 0xedb88320 ^ ( c >>> 1 );
                }
                else
                {
                    c >>>= 1;
                }
            }
            crc_table[i] = c;
        }
        // Then, the crc.
        int crc = 0xffffffff;
        for ( int n = ofs; n < len + ofs; n++ )
        {
            // crc ^ png[n] sign-extends the byte, but the & 0xff keeps only the low 8 bits used as
            // the table index.
            crc = crc_table[( crc ^ png[n] ) & 0xff] ^ ( crc >>> 8 );
        }
        crc ^= 0xffffffff;
        png[pltData[1]  ] = (byte)( crc >>> 24 );
        png[pltData[1]+1] = (byte)( crc >> 16 );
        png[pltData[1]+2] = (byte)( crc >> 8 );
        png[pltData[1]+3] = (byte)(crc);
    }
}
