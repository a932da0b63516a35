/*
 * Loads game assets on demand from packed resource files and draws sprite frames from them. An
 * index read once lists, for each resource, a file name with a byte offset and length. It also
 * lists, for each entry, a type, a primary resource and extra resources. Callers queue entry ids
 * with requestId, then loadPending reads them all, opening each file as few times as it can. Text,
 * sprite-frame and image results land in the shared static arrays that getString, drawSprite and
 * getFrameValue read. initialize must run before loading, because readEntry and loadImage write
 * into the arrays it allocates.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteBank
{
    /**
     * Resource names, indexed by resource id; several ids can share one file name.
     */
    private static String[] resourceNames;
    /**
     * Two ints per resource id: the byte offset at 2*id and the length at 2*id+1. An offset of -1
     * means the resource is the whole file, and a length of -1 means read to end of file.
     */
    private static int[] resourceRanges;
    /**
     * Per entry id: [0] is the type, [1] is the primary resource id, and the rest are extra
     * resource ids.
     */
    private static short[][] entryDefs;
    private static short[] indexes;
    private static Object[] objectCache;
    private static SpriteBank[] loaders;
    /**
     * Per entry id: the object readEntry built, or null while the entry is not loaded. loadPending
     * uses null to decide what to read.
     */
    private static Object[] loaded;
    private static String[] texts;
    /**
     * Two shorts per frame id: the entry id whose byte array holds the frame, then the frame's
     * byte position in that array.
     */
    private static short[] spriteOffsets;
    public static Image[] images;
    /**
     * Selects which of the header's offsets a text entry (type -5) uses; setHeaderIndex should set
     * it before that entry loads.
     */
    private static int headerIndex = 0;
    /**
     * Text slots still equal to this reference count as empty when a text entry loads.
     */
    private static String marker;
    public static String[][] labelTable = null;
    /**
     * Queue of entry ids waiting for loadPending; it grows by doubling and is deduplicated.
     */
    private static short[] pendingIds = new short[10];
    private static int pendingCount = 0;
    /**
     * Scratch space for one kind-0 frame's six values, shared by every drawSprite call.
     */
    private static final short  coordinates[] = new short[6];    
    
    	 
	
	
    /**
     * Must run before any load: it creates the single loader that loadPending asks, the text
     * table, the image table and the frame table. The frame table holds 1906 shorts, enough for
     * 953 frame ids.
     */
    public static void initialize()
    {
        loaders = new SpriteBank[1];
        loaders[0] = new SpriteBank();
        texts = new String[179];
  
        images = new Image[58];
        spriteOffsets = new short[1906];
    }
    
    /**
     * Reads the index once; later calls return at once because resourceNames is already set. An
     * IOException is swallowed, leaving whatever had been filled so far.
     */
    private static synchronized void loadIndex() {
        if (resourceNames != null) {
            return;
        }
        try {
            DataInputStream input = new DataInputStream(GameLoop.midlet.getClass().getResourceAsStream("/a"));
            // The index holds, in order, the resource records, then the entry records, then a list
            // of shorts.
            short totalResources = input.readShort();
            resourceNames = new String[totalResources]; //размер массива с именами ресурсов
          
            resourceRanges = new int[totalResources * 2];
  
            for (int resIndex = 0; resIndex < totalResources; resIndex++) {
                resourceNames[resIndex] = input.readUTF();
 
                System.out.println(" "+resIndex+" : " + resourceNames[resIndex] );
 
                resourceRanges[(resIndex * 2) + 0] = input.readInt();
                resourceRanges[(resIndex * 2) + 1] = input.readInt();
                System.out.println(" HF_PE_OFFSET : "+resourceRanges[(resIndex * 2) + 0]);
                System.out.println(" HF_PE_LENGTH : "+resourceRanges[(resIndex * 2) + 1]);
            }
            short totalEntries = input.readShort();
            entryDefs = new short[totalEntries][]; //размер массива записей
         
            loaded = new Object[totalEntries];
     
            // Each entry record is a type byte, a count byte, the primary resource id, and then
            // that many extra resource ids. For example, a count of 2 gives a row of 4 shorts.
            for (int entryIndex = 0; entryIndex < totalEntries; entryIndex++) {
                short type = input.readByte();
                int refCount = input.readByte();
                entryDefs[entryIndex] = new short[2 + refCount];
                entryDefs[entryIndex][0] = type;
                entryDefs[entryIndex][1] = input.readShort();
                for (int j = 0; j < refCount; j++) {
                    entryDefs[entryIndex][2 + j] = input.readShort();
                }
            }
            short indexCount = input.readShort();
            indexes = new short[indexCount];
            objectCache = new Object[indexCount];
            for (int indexIndex = 0; indexIndex < indexCount; indexIndex++) {
                indexes[indexIndex] = input.readShort();
            }
            input.close();
        }
        catch (IOException ex) {}
    }
    
    /**
     * Negative ids and ids already queued are ignored. Nothing is loaded until loadPending runs.
     */
    public static synchronized void requestId(final int id) {
        if (id < 0) {
            return;
        }
        for (int k = 0; k < SpriteBank.pendingCount; ++k) {
            if (SpriteBank.pendingIds[k] == id) {
                return;
            }
		}
        // When the queue is full it doubles, so with 10 slots an 11th id grows it to 20.
        if (SpriteBank.pendingCount == SpriteBank.pendingIds.length) {
            final short[] grown = new short[SpriteBank.pendingIds.length * 2];
            System.arraycopy(SpriteBank.pendingIds, 0, grown, 0, SpriteBank.pendingIds.length);
            SpriteBank.pendingIds = grown;
        }
        SpriteBank.pendingIds[SpriteBank.pendingCount] = (short)id;
        ++SpriteBank.pendingCount;
    }
    
    /**
     * Each work item is int[3] holding the entry id, the slot (-1 for the primary resource,
     * otherwise the index of an extra resource), and the resource id. Entries that are already
     * loaded are skipped.
     */
    public static synchronized void loadPending() {
        SpriteBank.loadIndex();
        final Vector vector = new Vector();
        // Requests are grouped by resource file and ordered by offset so each file is read in one pass.
        for (int pendingIndex = 0; pendingIndex < SpriteBank.pendingCount; ++pendingIndex) {
            final short entryId = SpriteBank.pendingIds[pendingIndex];
            if (SpriteBank.loaded[entryId] == null) {
                int searchStart = 0;
                for (int refIndex = -1; refIndex < SpriteBank.entryDefs[entryId].length - 2; ++refIndex) {
                    short resourceId;
                    if (refIndex == -1) {
                            resourceId = SpriteBank.entryDefs[entryId][1];
                    }
                    else {
                        resourceId = SpriteBank.entryDefs[entryId][2 + refIndex];
                    }
                    // If no queued item shares this file name, the item is appended and starts a
                    // new group at the end.
                    int insertPos = vector.size();
                    for (int i = searchStart; i < vector.size(); ++i) {
                            final int[] other = (int[]) vector.elementAt(i);
                            final boolean sameResource = SpriteBank.resourceNames[resourceId].equals(SpriteBank.resourceNames[other[2]]);
                            final boolean lastOfResource = i == vector.size() - 1 || !SpriteBank.resourceNames[resourceId].equals(SpriteBank.resourceNames[((int[]) vector.elementAt(i + 1))[2]]);

                            // An item goes in front of the first item from the same file with a
                            // larger offset. Otherwise it goes after the last item of that file's
                            // run. For example, with offsets 40 and 200 queued, an item at 100
                            // lands between them.
                            if (sameResource && SpriteBank.resourceRanges[resourceId * 2 + 0] < SpriteBank.resourceRanges[other[2] * 2 + 0]) {
                                    insertPos = i;
                                    break;
                            }
                            if (sameResource && lastOfResource) {
                                    insertPos = i + 1;
                                    break;
                            }
                    }
                    // Extra resources are searched for only after the entry's primary item. So,
                    // for files they share, the primary data loads first; loadImage for type -4
                    // reads the first image index from that data.
                    if (refIndex == -1) {
                            searchStart = insertPos + 1;
                    }
                    final int[] elem = new int[3];
                    elem[0] = entryId;
                    elem[1] = refIndex;
                    elem[2] = resourceId;
                    vector.insertElementAt(elem, insertPos);
                }
            }
        }
        DataInputStream openResource = null;
        try {
            String openName = null;
            // streamPos is the file position reached after the last item, so a later item in the
            // same file only needs a forward skip.
            int streamPos = 0;
            for (int itemIndex = 0; itemIndex < vector.size(); ++itemIndex) {
                final int[] item = (int[]) vector.elementAt(itemIndex);
                final int ownerId = item[0];
                final int resId = item[2];
                final String name = SpriteBank.resourceNames[resId];
                final int offset = SpriteBank.resourceRanges[resId * 2 + 0];
                final int length = SpriteBank.resourceRanges[resId * 2 + 1];
                // The stream is reused only when the file is the same and the new offset is not
                // behind the current position. Otherwise the file is reopened and positioned at
                // the offset.
                if (openResource != null && name.equals(openName) && streamPos <= offset) {
                    skipFully(openResource, offset - streamPos);
                }
                else {
                    if (openResource != null) {
                        openResource.close();
                        openResource = null;
                    }
                    // Nothing is opened for empty resources or for whole-file resources here. A
                    // whole-file primary is opened just below, and a whole-file extra image is
                    // loaded by name.
                    if (offset != -1 && length != 0) {
                        openResource = openResource(resId);
                    }
                }
                boolean handled = false;
                if (item[1] == -1) {
                    if (offset == -1) {
                        openResource = new DataInputStream(GameLoop.midlet.getClass().getResourceAsStream("/" + name));
                    }
                    for (int loaderIndex = 0; loaderIndex < SpriteBank.loaders.length; ++loaderIndex) {
                        // Each loader is tried in turn. The first non-null result is stored as the
                        // entry's loaded object, and an empty resource gets a null stream.
                        if ((SpriteBank.loaded[ownerId] = SpriteBank.loaders[loaderIndex].readEntry((length != 0) ? openResource : null, length, SpriteBank.entryDefs[ownerId][0], ownerId)) != null) {
                            handled = true;
                            break;
                        }
                    }
                }
                else if (length != 0) {
                    for (int loaderIndex = 0; loaderIndex < SpriteBank.loaders.length; ++loaderIndex) {
                        // A loader returns false when it does not handle the type. When the length
                        // is -1, the file name is passed so the loader can read the whole file
                        // itself.
                        if (SpriteBank.loaders[loaderIndex].loadImage(openResource, (length == -1) ? name : null, length, SpriteBank.entryDefs[ownerId][0], ownerId, item[1])) {
                            handled = true;
                            break;
                        }
                    }
                }
                // Bytes no loader consumed are skipped, so that streamPos = offset + length stays
                // true for the next item.
                if (!handled && offset != -1) {
                    skipFully(openResource, length);
                }
                if (openResource != null) {
                    streamPos = offset + length;
                    openName = name;
                }
            }
            if (openResource != null) {
                openResource.close();
            }
        }
        catch (IOException ex) {}
        // The queue is cleared even after an IOException, so failed ids are not retried on their
        // own.
        SpriteBank.pendingCount = 0;
    }
    
    /**
     * Builds the loaded object for an entry's primary resource according to its type. Any type
     * other than -6, -5 and -4 returns the raw bytes. The object is what get and getLoaded return,
     * and release later undoes it by type.
     */
    public Object readEntry(DataInputStream input, int length, int type, int entryId) throws IOException {
        switch (type) {
            case -6:
                // Type -6 reads nothing here; it only gives a non-null marker. The data itself
                // comes through loadImage from the extra resources.
                return new Object();
            
            case -5:
            { 	
                // Text entry header: a header count, the number of texts, and the first slot in
                // texts.
                int headerCount = input.readByte();
                int textCount = input.readShort();
                int firstText = input.readShort();
                int textOffset = 0;
                int textLength = 0;
                int spare = 0;
                int headerPos;
                // Reads headerCount+1 offsets and keeps the one at headerIndex. The stream is then
                // skipped by that offset.
                for (headerPos = 0; headerPos < headerCount + 1; headerPos++) {
                    if (headerPos == headerIndex) {
                        textOffset = input.readInt();
                    }
                    else {
                        int k = input.readInt();
                        if (headerPos == headerIndex + 1) {
                            textLength = k - textOffset;
                        }
                    }
                }
                skipFully(input, textOffset);
                try {
                    String skipped = null;
                    DataInputStream ds = new DataInputStream(getClass().getResourceAsStream("/text.txt"));
                    if (ds != null) {
                        // The text file holds two lines per slot, so reaching slot firstText means
                        // skipping 2*firstText lines. For example, firstText 10 skips 20 lines.
                        for (int line = 0; line < firstText * 2; line++) {
                            skipped = readLine(ds);
                        }
                    }
                    for (int textIndex = 0; textIndex < textCount; textIndex++) {
                        if (texts[firstText + textIndex] == marker) {
                            texts[firstText + textIndex] = readLine(ds);
                            skipped = readLine(ds);
                        }
                        else {
                            skipped = readLine(ds);
                            skipped = readLine(ds);
                        }
                    }
                    ds.close();
                    ds = null;
                }
                catch (Exception ex) {
                    ex.getMessage();
                    ex.printStackTrace();
                }
                // The returned range {first slot, count} is what release uses to clear these
                // texts.
                return new short[] { (short)firstText, (short)textCount };
            }
            
            case -4:
            { 	
           
                // Sprite entry header: image count, first image index, frame count, frame data
                // size, extra count and first extra index.
                int imageCount = input.readByte();
                int firstImage = input.readShort();
                int frameCount = input.readShort();
                int frameDataSize = input.readShort();
                int extraCount = input.readShort();
                int firstExtra = input.readShort();
                ByteArrayOutputStream bos = new ByteArrayOutputStream(8 + frameDataSize);
                DataOutputStream dos = new DataOutputStream(bos);
                // The result starts with an 8-byte header of four shorts: the first image index,
                // the image end index, the first extra index and the extra end index. loadImage
                // reads the first of these.
                dos.writeShort(firstImage);
                dos.writeShort(firstImage + imageCount);
                dos.writeShort(firstExtra);
                dos.writeShort(firstExtra + extraCount);

                for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
                    int frameId = input.readShort();
                    // Each frame record maps a frame id to this entry and to a position shifted
                    // past the 8-byte header. For example, frame 5 at data offset 12 gives
                    // spriteOffsets[10] = entryId and spriteOffsets[11] = 20.
                    spriteOffsets[frameId << 1] = (short)entryId;
                    spriteOffsets[(frameId << 1) + 1] = (short)(input.readShort() + 8);
                }
                for (int byteIndex = 0; byteIndex < frameDataSize; byteIndex++) {
                    dos.writeByte(input.readByte());
                }
                return bos.toByteArray();
            }
            
            default:
            { 
                // With length -1 this reads to end of stream.
                return readBytes(input, length);
            }
        }
    }
    
    /**
     * Loads one extra resource of an entry. It reads from the stream when one is given and from
     * the named file otherwise, and returns false for types it does not handle.
     */
    public boolean loadImage( DataInputStream input,String fileName,int length,int type,int entryId,int frame) throws java.io.IOException
    {
     System.out.println("fileName P: "+fileName);
     switch(type)
     {
          case -4:
              {
                  // For type -4, the frame slot is relative to the entry's first image index. With
                  // a first image of 30 and slot 2, images[32] is filled.
                  frame += readShortAt((byte[])getLoaded(entryId), 0);
                  // An image already made is kept; its bytes are skipped so the stream stays in
                  // step.
                  if (images[frame] != null)
                  {
                      if (input != null)
                          skipFully(input, length);
                      return true;
                  }
                  if (input != null)
                  {
                      byte[] data = readBytes(input, length);
                      images[frame] = Image.createImage(data, 0, data.length);
                  }
                  else
                  {
                      images[frame] = Image.createImage("/" + fileName);
                  }
                  return true;
              }
      // For type -6, the bytes or the file path go to MenuHandler under this entry id.
      case -6:
      {
          if(input != null)
          {
              byte[] data = readBytes(input, length);
              MenuHandler.load(data,entryId, null);
          }
          else
          {
              MenuHandler.load(null,entryId,"/"+fileName);
          }
          return true;
      }
        default:
            return false;
     }
    }
    
    /**
     * Queues the id and loads everything queued, so other pending ids load in the same pass. It
     * returns null if loading produced nothing.
     */
    public static synchronized Object get(final int id) {
        if (id < 0) {
            return null;
        }
        requestId(id);
        loadPending();
        return SpriteBank.loaded[id];
    }
    
    /**
     * Undoes a load by type. Menus are released, a text entry's slot range is cleared, and sprite
     * entries keep their images in images.
     */
    public static synchronized void release(final int id) {
        if (id < 0) {
            return;
        }
        if (SpriteBank.loaded == null || SpriteBank.loaded[id] == null) {
            return;
        }
        switch (SpriteBank.entryDefs[id][0]) {
            case -6:
                MenuHandler.release(id);
                break;

            case -5:
                final short[] range = (short[])SpriteBank.loaded[id];
                for (int i = range[0]; i < range[1] + range[0]; ++i) {
                    SpriteBank.texts[i] = null;
                }
                break;

            case -4:
                break;
        }
        SpriteBank.loaded[id] = null;
        System.gc();
    }
    
    /**
     * Returns what is loaded without starting a load. It is null before the index exists or for
     * entries not loaded.
     */
    public static synchronized Object getLoaded(final int id) {
        if (id < 0) {
            return null;
        }
        return (SpriteBank.loaded != null) ? SpriteBank.loaded[id] : null;
    }
    
public static Image bzzImage = null;
    /**
     * Draws a frame with its anchor at (x, y). The frame is found through spriteOffsets, so its
     * entry must already be loaded. The frame's first byte holds the kind in bits 0 and 1, and bit
     * 2 selects 16-bit big-endian values over signed 8-bit ones.
     */
    public static void drawSprite(int x,int y,int spriteId,Graphics g)
    {   
        // A failed load leaves this null, and the load is tried again on the next call.
        if (bzzImage == null) {
            try {                                           
                bzzImage = Image.createImage("/bzz.png");   
            } catch (Exception ex) {
            }
        }
        int pos=spriteOffsets[(spriteId<<1) + 1];
        byte[] data=(byte [])loaded[spriteOffsets[spriteId<<1]];
        byte flags=data[pos++];
        byte kind=(byte)(flags&0x0003);
        int valueSize=(flags&0x0004)!=0?2:1;
        switch(kind)
        {
            // Kind 0 is one image region. The six values are width, height, anchor x, anchor y,
            // and the source x and y inside the image; a 16-bit image index follows them.
            case 0:
            {
                int left;
                int top;
                if (valueSize == 2) {
                    for (top = 0; top < 6; top++) {
                        coordinates[top] = (short)(data[pos] << 8 | data[pos + 1] & 255);
                        pos += 2;
                    }
                }
                else {
                    for (top = 0; top < 6; top++) {
                        coordinates[top] = (short)data[pos++];
                    }
                }
                Image image = images[(short)(data[pos] << 8 | data[pos + 1] & 255)];
                pos += 2;
                // For a 240-wide image, the size comes from the image itself and the anchor x
                // becomes half the width.
                if (image.getWidth() == 240) {
                    System.out.println("width = " + image.getWidth());
                    System.out.println("hei = " + image.getHeight());
                    for (int i = 0; i < 6; i++) {
                        System.out.println("coordinates[" + i + "] :" + coordinates[i]);
                    }
                    coordinates[0] = (short)image.getWidth();
                    coordinates[1] = (short)image.getHeight();
                    coordinates[2] = (short)(coordinates[0] / 2);
                }
                // Converts the anchor to a top-left corner. For example, x 100 with anchor 10
                // gives left 90.
                left = x - coordinates[2];
                top = y - coordinates[3];
                int drawX = left;
                int drawY = top;
                int clipX = g .getClipX();
                int clipY = g .getClipY();
                int clipWidth = g .getClipWidth();
                int clipHeight = g .getClipHeight();
                int width = coordinates[0];
                int height = coordinates[1];
                // Intersects the sprite rectangle with the current clip. For example, left -5 with
                // clipX 0 cuts 5 from the width and moves left to 0.
                if (left < clipX) {
                    width -= clipX - left;
                    left = clipX;
                }
                if (top < clipY) {
                    height -= clipY - top;
                    top = clipY;
                }
                if (left + width > clipWidth + clipX) {
                    width = clipWidth + clipX - left;
                }
                if (top + height > clipHeight + clipY) {
                    height = clipHeight + clipY - top;
                }
                // When the intersection is empty nothing is drawn; otherwise the clip is narrowed
                // for the draw.
                if (width > 0 && height > 0) {
                    g .setClip(left, top, width, height);
                    // bzzImage is centred on x 120 across a 240-wide clip.
                    if (image.getWidth() == 211 && width > 120) {
                        g .setClip(0, top, 240, height);
                        g .drawImage(bzzImage, 120, top, Graphics.HCENTER | Graphics.TOP);
                    }
                    else {
                    // Shifting by the source position lets the clip show only the sprite's part of
                    // the image.
                    g.drawImage(image, drawX - coordinates[4], drawY - coordinates[5], Graphics.TOP | Graphics.LEFT);
                    }
                    // Puts back the caller's clip, which the draw above narrowed.
                    g .setClip(clipX, clipY, clipWidth, clipHeight);
                    break;
                }
                break;
            }
            case 1:
            {
                // Kind 1 is a group of child frames. It skips four values, then reads a 16-bit
                // child count.
                int offset = pos+valueSize*4;
                int count = (short)((data[offset]<<8) | (data[offset + 1]&0xFF));
                offset+=2;
                if(valueSize == 2)
                {
                    // Each child is dx, dy and a frame id, all 16-bit here and signed bytes in the
                    // other branch. Each child is drawn recursively at its offset from (x, y).
                    // Kinds 2 and 3 draw nothing.
                    for(int k = 0; k < count; k++)
                    {
                        int dx=(short)((data[offset]<<8) | (data[offset+1]&0xFF));
                        int dy=(short)((data[offset+2]<<8) | (data[offset+3]&0xFF));
                        int child=(short)((data[offset+4]<<8) | (data[offset+5]&0xFF));
                        offset+=6;
                        drawSprite(x+dx,y+dy,child, g);
                    }
                } 
                else
                {
                    for(int k = 0; k < count; k++)
                    {
                        int dx=data[offset++];
                        int dy=data[offset++];
                        int child=data[offset++];
                        drawSprite(x+dx,y+dy,child, g);
                    }
                }
                break;
            }
        }
    }
   
 

    /**
     * Returns the value at position index after the frame's flag byte, using the frame's value
     * size. For a kind-0 frame, indexes 0 to 5 are its width, height, anchors and source position.
     * For example, with 16-bit values, index 3 reads the two bytes at pos+6.
     */
    public static int getFrameValue(int spriteId,int index)
    {
        int pos=spriteOffsets[(spriteId<<1) + 1];
        byte[] data=(byte [])loaded[spriteOffsets[spriteId<<1]];
        int flags=data[pos++];
        int valueSize=(flags&0x0004)!=0?2:1;
        if(valueSize==2)
        {
            int at=pos+(index<<1);
            pos=(short)((data[at]<<8) | (data[at+1]&0xFF));
        } 
        else
        {
            pos=data[pos+index];
        }
        return pos;
    }

    /**
     * This only affects text entries that load afterwards.
     */
    public static void setHeaderIndex(int headerPos)
    {
		 headerIndex = headerPos;
    }


    public static String getString(int nameIndex)
    {
        return texts[nameIndex];
    }


    /**
     * Replaces each %n, where n is a digit from 1, with params[n-1]; the character '1' is 49. For
     * example, "%2 of %1" with {"a","b"} gives "b of a". Every % must be followed by a digit with
     * a matching param.
     */
    public static String formatString(int formatIndex, String[] params)
    {
        String fmt = getString(formatIndex);
        StringBuffer sb = new StringBuffer(fmt.length());
        int idx = 0;
        int prv = 0;
        for(;;)
        {
            prv = idx;
            idx = fmt.indexOf('%',idx);
            if(idx==-1) break;
            sb.append(fmt.substring(prv,idx));
            // Each marker takes two characters, so the scan resumes after both.
            sb.append(params[((int)fmt.charAt(idx+1))-49]);
            idx+=2;
        }
        sb.append(fmt.substring(prv));
        return sb.toString();
    }



   
    /**
     * Signed big-endian short from two bytes.
     */
    private static final short readShortAt(byte[] byteA,int idx)
    {
        return (short)((byteA[idx]<<8) | (byteA[idx+1]&0xFF));
    }
    /**
     * Opens the resource's file and skips to its offset, unless the offset is -1. Returns null for
     * a zero-length resource.
     */
    private static DataInputStream openResource(int idx) throws IOException
    {
        if(resourceRanges[(idx<<1)+1]!=0)
        {   
            InputStream is=GameLoop.midlet.getClass().getResourceAsStream("/"+resourceNames[idx]);
          
            DataInputStream in=new DataInputStream(is);
            if(resourceRanges[(idx<<1)+0]!=-1)
            {
                skipFully(in,resourceRanges[(idx<<1)+0]);
            }
            return in;
        }
        return null;
    }
    private static void skipFully(DataInputStream input, int count) throws IOException
    {
        int i=0;
        // skipBytes may skip fewer bytes than asked, so this loops until count is reached. A
        // count of 0 touches no stream, so a zero-length item may have none open.
        while(i<count)
            i+=input.skipBytes(count - i);
    }
        /**
         * Reads bytes up to a line feed or end of stream and drops carriage returns. An empty line
         * gives "", end of stream with nothing read gives null, and any exception gives "x".
         */
        public static String readLine(InputStream is) throws IOException
    {
        try{
        ByteArrayOutputStream bais = new ByteArrayOutputStream();
        int i = 0;
        do{
            i = is.read();
            if (i == -1 || i == 10)
                break;
            if (i != 13)
                bais.write(i);
        }
        while (true);
        bais.close();
        byte result[] = bais.toByteArray();
        if (result.length > 0)
            return decodeUtf(result);
        else
        if (i != -1)
            return "";
        else
            return null;
        }
        catch(Exception e)
        {
        return "x";
        }
    }
    /**
     * Decodes modified UTF-8 by adding the two-byte length prefix that readUTF expects. It returns
     * null on malformed bytes.
     */
    public static String decodeUtf(byte bytes[])
    {
        if (bytes == null)
        {
            return null;
        }
        try
        {
            int length = bytes.length;
            byte prefixed[] = new byte[length + 2];
            prefixed[0] = (byte)(length >>> 8);
            prefixed[1] = (byte)length;
            System.arraycopy(bytes, 0, prefixed, 2, length);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(prefixed);
            DataInputStream dataStream = new DataInputStream(byteStream);
            return dataStream.readUTF();
        }
        catch (Exception exception)
        {
            return null;
        }
    }
        /**
         * With a length of -1 it reads 1024-byte chunks until end of stream. Otherwise it keeps
         * reading until exactly length bytes are filled.
         */
        public static final byte[] readBytes(InputStream input, int length) throws IOException
    {
        byte[] data;
        if(length !=-1) {
            data=new byte[length ];
            int read=0;
            do {
                read+=input .read(data,read,data.length-read);
            }   while(read<data.length);
        } else {
            ByteArrayOutputStream output=new ByteArrayOutputStream();
            byte chunk[]=new byte[1024];
            do {
                int read=input.read(chunk);
                if(read<0) {
                    break;
                }
                output.write(chunk,0,read);
            }   while(true);
            data=output.toByteArray();
        }
        return data;
    }

}
