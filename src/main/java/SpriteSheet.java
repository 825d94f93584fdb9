/*
 * Builds frame images from a sprite file. load reads a shared imageData block, four shorts per
 * frame and one pixelData block that holds every frame's bytes. buildFrame splices a frame's slice
 * together with imageData between fixed header, middle and trailer byte tables, and decodes the
 * result with Image.createImage. getFrame caches untinted frames in four slots, while getFrameRed
 * and getFrameGreen set tintMode and build a fresh uncached image each time.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
    /**
     * Cache slots, filled from index 0 upward; frameIds holds the frame number for each slot.
     */
    private Image frames[] = new Image[4];
    private byte frameIds[] = new byte[4];
    private byte pixelData[];
    public byte imageData[];
    /**
     * Per frame: two values written at buffer offsets 16 and 20, then the frame's offset and
     * length in pixelData.
     */
    public short frameRects[][];
    private static final byte pngHeader[] = { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 22, 0, 0, 0, 49, 8, 3, 0, 0, 0 };
    public static final byte pngIdatHeader[] = { 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102, 0, 0, 0, 0, 73, 68, 65, 84 };
    private static final byte pngEnd[] = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
    /**
     * 0 leaves imageData as it is, 1 is set by getFrameGreen and 2 by getFrameRed.
     */
    public byte tintMode = 0;


    /**
     * Writes value most significant byte first into four bytes.
     */
    public static final void putBigEndianInt(byte data[], int offset, int value)
    {
        data[offset++] = (byte)(value >> 24);
        data[offset++] = (byte)(value >> 16);
        data[offset++] = (byte)(value >> 8);
        data[offset] = (byte)(value);
    }


    public final Image buildFrame(int frame) throws Exception
    {
        System.gc();
        short pixOff = frameRects[frame][2];
        short pixLen = frameRects[frame][3];
        // The buffer holds 29 header bytes, 4 bytes from the frame's slice, imageData, 21 middle
        // bytes, the rest of the slice and 12 trailer bytes, which is 62 + pixLen +
        // imageData.length in all. With imageData 100 and pixLen 300, that is 462 bytes.
        byte buffer[] = new byte[pixLen + imageData.length + 0x3E];
        byte pixels[] = new byte[imageData.length];
        int r, g, b, rb, rg, rr;
        
        // Tinting works on a copy, so imageData stays untouched for later frames.
        System.arraycopy(imageData, 0, pixels, 0, imageData.length);
        if(tintMode > 0)
        {
            // Each byte triple from offset 11 up to the last four bytes is replaced. rr is the
            // triple's sum divided by 9, and one channel gets rr + 170. For 90, 90, 90, rr is 30:
            // mode 1 gives red 30, green 200, blue 30, and mode 2 gives red 200, green 30, blue
            // 30.
            for(int i=8+3; i<pixels.length-4; i+=3)
            {
                rr = ((pixels[i+0] & 0xFF) + (pixels[i+1] & 0xFF) + (pixels[i+2] & 0xFF)) / 9;
                rg = rr + 170;
                rb = rr;
                if(rb > 255) rb = 255;
                if(rg > 255) rg = 255;
                if(rr > 127) rr += 256;
                if(rg > 127) rg += 256;
                if(tintMode == 1)
                {
                    b = rr;
                    g = rg;
                    r = rb;
                }
                else
                {
                    b = rr;
                    g = rb;
                    r = rg;
                }               
                pixels[i+0] = (byte)r;
                pixels[i+1] = (byte)g;
                pixels[i+2] = (byte)b;
            }
            // The triples changed, so the checksum over bytes 4 up to the last four is recomputed
            // and stored in those last four bytes.
            SaveData.appendCrc(pixels, 8, pixels.length - 12);
        }
        
        System.arraycopy(pngHeader, 0, buffer, 0, pngHeader.length);
        System.arraycopy(pixelData, pixOff, buffer, pngHeader.length, 0x4);
        System.arraycopy(pixels, 0, buffer, pngHeader.length + 0x4, imageData.length);
        System.arraycopy(pngIdatHeader, 0, buffer, pngHeader.length + 0x4 + imageData.length, pngIdatHeader.length);
        System.arraycopy(pixelData, pixOff + 0x4, buffer, pngHeader.length + 0x4 + pngIdatHeader.length + imageData.length, pixLen - 0x4);
        // Offset 0x32 is 29 + 21 - 4 + 4, so the trailer lands right after the slice's remaining
        // pixLen - 4 bytes.
        System.arraycopy(pngEnd, 0, buffer, 0x32 + pixLen + imageData.length, pngEnd.length);
        
        putBigEndianInt(buffer, 16, frameRects[frame][0]);
        putBigEndianInt(buffer, 20, frameRects[frame][1]);
        // Overwrites the four bytes at index 13 of the copied middle bytes with pixLen - 8.
        putBigEndianInt(buffer, pngHeader.length + 0x4 + imageData.length + 0xD, pixLen - 0x8);    
        
        return Image.createImage(buffer, 0, 0x3E + pixLen + imageData.length);
    }


    /**
     * The file holds a short frame count, a short imageData length, the imageData bytes, four
     * shorts per frame and then pixelData. pixelData's size is the last frame's offset plus
     * length. Exceptions are swallowed and leave fields as far as they were read.
     */
    public final void load(String fileName)
    {
        try
        {
            int frameCount;
            DataInputStream dis;
            releaseFrames();
            System.gc();
            dis = new DataInputStream(ZooMIDlet.instance.getClass().getResourceAsStream(fileName));
            frameCount = dis.readShort();
            imageData = new byte[dis.readShort()];
            
            dis.readFully(imageData);
            frameRects = new short[frameCount][4];
            
            for(int i=0; i< frameCount; i++)
            {
                for(int j=0; j<4; j++)
                {

                    frameRects[i][j] = dis.readShort();
                    
                }
            }

            pixelData = new byte[frameRects[frameCount-1][2] + frameRects[frameCount-1][3]];
            dis.readFully(pixelData);
            dis.close();
            
        } catch(Exception exception) { }
    }


    public final void releaseFrames()
    {
        // Clearing the slots empties the cache, because getFrame stops its scan at the first null
        // slot.
        for(int i=0; i<frames.length; i++)
        {
            frames[i] = null;
            frameIds[0] = 0;
        }
        System.gc();
    }


    public final Image getFrameRed(byte frame)
    {
        Image image = null;
        tintMode = 2;
        try { image = buildFrame(frame); } catch(Exception e) { }
        return image;
    }

    
    public final Image getFrameGreen(byte frame)
    {
        Image image = null;
        tintMode = 1;
        try { image = buildFrame(frame); } catch(Exception e) { }
        return image;
    }


	public final Image getFrame(byte frame)
	{
        tintMode = 0;
		int f;
		// Slots fill from 0 in order, so a null slot means no later slot is in use.
		for(f=0; f<frames.length; f++)
		{
			if (frames[f] == null) break;
			if(frameIds[f] == frame) return frames[f];
		}

		return loadFrameIntoCache(frame);
	}


    private final Image loadFrameIntoCache(byte frame)
    {
        // Takes the first empty slot; when all four are full, slot 2 is replaced each time, so
        // slots 0, 1 and 3 keep their frames.
        int f = 2;
        for(int i=0; i<frames.length; i++)
        {
			if (frames[i] == null)
			{
				f = i;
				break;
			}
        }
        
        frames[f] = null;
        frameIds[f] = frame;
        // buildFrame is tried up to two times. If both attempts fail, the slot keeps the frame id
        // but holds null, and the next getFrame call stops there and rebuilds into it.
        for(int i=0; i<2; i++)
        {
			try { frames[f] = buildFrame(frame); break; } catch(Exception e) { }
		}
        return frames[f];
    }


}
