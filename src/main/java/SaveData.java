/*
 * Handles byte-level input and output, static string and menu loading, and a table-driven
 * checksum. Input comes from a resource through openInput or from a whole record through
 * openRecord, then the read methods, then closeInput. Output goes into a memory buffer:
 * beginWrite, the write methods, saveRecord, then closeOutput, because saveRecord takes its bytes
 * from that buffer. The static crc value is shared by resetCrc, updateCrc and finishCrc, so only
 * one checksum can be in progress at a time.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveData
{
    
    private DataInputStream dis;
    private DataOutputStream dos;
    private ByteArrayOutputStream baos;
    /**
     * Filled by loadStrings and indexed by getString.
     */
    public static String strings[];
    public static int crc;
    public static final int crcTable[] = new int[0x100];
        
    /**
     * Each entry in b is an exponent of the standard CRC-32 polynomial. Setting bit 31 - e for
     * each exponent gives that polynomial in reflected bit order. Each table entry is the byte i
     * run through eight shift-and-xor steps with it.
     */
    static
    {
        byte b[] = new byte[]{0, 1, 2, 4, 5, 7, 8, 10, 11, 12, 16, 22, 23, 26};
        int i, j, v, u, t;
        v = 0;
        for(j = 0; j < 14; j++) { v |= 1 << (31 - b[j]); }
        for(i=0; i<0x100; i++)
        {
            u = i;
            for(j=0; j<8; j++)
            {
                // Shifting right and then clearing the top bit gives an unsigned shift, so the
                // sign bit does not spread.
                t = (u >> 1) & 0x7FFFFFFF;
                u = ((u & 1) != 0) ? (v ^ t) : t;
                
            }
            crcTable[i] = u;
        }
    }

	
    public static final DataInputStream openResource(String path)
    {
        InputStream is = ZooMIDlet.instance.getClass().getResourceAsStream(path);
        // getResourceAsStream returns null for a missing resource, and the caller then gets null.
        if(is != null) return new DataInputStream(is);
        return null;
    }


    public static final Image loadImage(String fileName)
    {
        Image image = null;
        // Any failure to decode or find the file returns null.
        try { image = Image.createImage(fileName); } catch(Exception e) { }
        return image;
    }

    
    public final boolean openInput(String resourcePath) throws IOException
    {
        dis = openResource(resourcePath);
        if(dis != null) return true;
        return false;
    }


    /**
     * Opens the store without creating it, so a missing store throws and the method returns false.
     * The whole record is copied into memory, so the stream can still be read after the store is
     * closed in finally.
     */
    public final boolean openRecord(String recordName, int recordID)
    {
        boolean success = true;
        byte record[];
        RecordStore rs = null;
        
        try
        {
            try 
            {
                rs = RecordStore.openRecordStore(recordName, false);              
				record = rs.getRecord(recordID);
                dis = new DataInputStream(new ByteArrayInputStream(record));
            } 
            finally
            {
                if (rs != null) rs.closeRecordStore();
            }
        
        } catch(RecordStoreException rse) { success = false; }
        
		return success;
    }

    
    public final void beginWrite()
    {
        baos = new ByteArrayOutputStream();
        dos = new DataOutputStream(baos);
    }
    
    
    /**
     * Returns the new id when recordID is below 1, otherwise recordID, or -1 on a store error. It
     * needs beginWrite to have run first.
     */
    public final int saveRecord(String recordName, int recordID)
    {
        int result = 0;
        RecordStore rs = null;
        try
        {
            try
            {
                rs = RecordStore.openRecordStore(recordName, true);               
                byte[] record = baos.toByteArray();
             
                if (recordID < 1) result = rs.addRecord(record, 0, record.length);               
                else
                {
                    // setRecord needs the id to exist, so one-byte filler records are added first;
                    // an empty store given recordID 3 gets ids 1, 2 and 3, and then 3 is
                    // overwritten.
                    while(rs.getNumRecords() < recordID)
                    {
                        byte[] b = new byte[1];
                        b[0] = 1;
                        rs.addRecord(b, 0, b.length);
                    }
                    rs.setRecord(recordID, record, 0, record.length);
                    result = recordID;
                }
            } finally
            {
                if (rs != null) rs.closeRecordStore();
            }
            
        } 
        catch(RecordStoreException rse)
        { result = -1; }
        return result;
    }
    
    
    /**
     * Frees the buffer, so call it only after saveRecord has taken the bytes.
     */
    public final void closeOutput()
    {
        if(dos != null)
        {
            try { dos.close(); }
            catch (IOException io) { };
            baos = null;
            dos = null;
        }
    }


    public final void closeInput()
    {
        if(dis != null)
        {
            try { dis.close(); }
            catch (IOException io) { };
            dis = null;
        }
    }

    
    public static final void deleteRecord(String recordName)
    {
        // A failure, such as a missing store, is ignored.
        try { RecordStore.deleteRecordStore(recordName); } catch(RecordStoreException rse) { }
    }
    
    
    public final void writeInt(int i) throws IOException
    {
        dos.writeInt(i);
    }


    public final void writeShort(int s) throws IOException
    {
        dos.writeShort(s);
    }


    public final void writeByte(int b) throws IOException
    {
        dos.writeByte(b);
    }


    public final void writeUTF(String s) throws IOException
    {
        dos.writeUTF(s);
    }


    /**
     * Writes an int length and then the elements, the layout that readIntArray expects back.
     */
    public final void writeIntArray(int arr[]) throws IOException
    {
        writeInt(arr.length);
        for(int i=0; i<arr.length; i++) writeInt(arr[i]);
    }


    public final void writeByteArray(byte arr[]) throws IOException
    {
        writeInt(arr.length);
        for(int i=0; i<arr.length; i++) writeByte(arr[i]);
    }


    public final void readFully(byte buffer[]) throws IOException
    {   dis.readFully(buffer);  }


    /**
     * May return fewer bytes than asked for, and -1 at end of stream.
     */
    public final int readBytes(byte buffer[], int offset, int length) throws IOException
    {   return dis.read(buffer, offset, length);  }


    public final int readInt() throws IOException
    { return dis.readInt(); }


    public final short readShort() throws IOException
    { return dis.readShort(); }


    public final byte readByte() throws IOException
    { return dis.readByte(); }


    public final String readUTF() throws IOException
    { return dis.readUTF(); }


    public final int[] readIntArray() throws IOException
    {
        int arr[] = new int[readInt()];
        for(int i=0; i<arr.length; i++) arr[i] = readInt();
        return arr;
    }


    public final byte[] readByteArray() throws IOException
    {
        byte arr[] = new byte[readInt()];
        for(int i=0; i<arr.length; i++) arr[i] = readByte();
        return arr;
    }


    /**
     * Returns null when the resource is missing. The buffer grows by 1000 bytes whenever it is
     * full, and the result is trimmed to the exact size: 2500 bytes grow it to 1000, 2000 and
     * 3000, then get copied into 2500.
     */
    public static final byte[] readResourceBytes(String fileName) throws IOException
    {
        int result;
        
        byte resBytes[];
		byte resBuffer[] = new byte[0];
		
        SaveData sd = new SaveData();
		if(!sd.openInput(fileName)) return null;
		
        result = 0;
		for(;;)
		{
			if(result == resBuffer.length)
			{
				resBytes = new byte[result + 1000];
				System.arraycopy(resBuffer, 0, resBytes, 0, result);
				resBuffer = resBytes;
			}
			
			int amount = sd.readBytes(resBuffer, result, resBuffer.length - result);
			// The loop ends on the first read that returns 0 or less.
			if(amount <= 0)
			{				
				sd.closeInput();
				resBytes = new byte[result];
				System.arraycopy(resBuffer, 0, resBytes, 0, result);
				break;
			}
			result += amount;
		}
        
		return resBytes;        
    }

    
    /**
     * strings.dat starts with a two-byte little-endian count, followed by zero-terminated strings.
     * Bytes 0x10 and 0x01 give 16 + 256 = 272 strings. Any exception is swallowed, so strings can
     * be left part-filled.
     */
    public final static void loadStrings()
    {
		try
		{
			byte data[] = SaveData.readResourceBytes("strings.dat");
			int i, j;
			int offset = 2;
			strings = new String[(data[0] & 0xFF) + ((data[1] & 0xFF) << 8)];
			for(i=0; i < strings.length; i++)
			{
				// Only 5000 bytes are searched for the terminator; if none is found, the entry
				// stays null and offset does not advance.
				for(j=0; j<5000; j++)
				{
					if(data[offset + j] == 0)
					{
						strings[i] = new String(data, offset, j);
						offset += j + 1;
						break;
					}
				}
			}
		}
		catch(Exception exception) { }
    }


    /**
     * loadStrings must have run first.
     */
    public final static String getString(int string)
    {
        return strings[string];
    }


    /**
     * In menu.dat, each menu starts with a byte n, then a short, then n entries of int, byte and
     * int. Menus before id are read and thrown away. A missing file makes menuData null, and the
     * resulting exception returns false.
     */
    public final static boolean loadMenu(Menu m, int id)
    {
        DataInputStream menuData = null;
        try
        {
            menuData = openResource("/menu.dat");
            int i, count;
            
            // skip the menus in front of the requested one
            while(true)
            {
                count = menuData.readByte() + 1;
                if(id-- == 0) break;
                menuData.readShort();
                for(int j=1; j<count; j++)
                {
                    menuData.readInt();
                    menuData.readByte();
                    menuData.readInt();
                }
            }
            
            // count is n + 1, because index 0 is left for the header short. That short goes into
            // itemMasks[0], while labelIds[0] and actionIds[0] stay 0.
            m.labelIds = new int[count];
            m.actionIds = new byte[count];
            m.itemMasks = new int[count];
            m.selections = new byte[count];
            
            m.itemMasks[0] = menuData.readShort();
            for(i=1; i<m.labelIds.length; i++)
            {
                m.labelIds[i] = menuData.readInt();
                m.actionIds[i] = menuData.readByte();
                m.itemMasks[i] = menuData.readInt();
            }
            
            menuData.close();
            return true;
        }
        catch(Exception ex)
        {
            if(menuData != null) try { menuData.close(); } catch(IOException io) { }
            return false;
        }
    }


    /**
     * The checksum starts from all ones, and finishCrc inverts the result.
     */
    public static final void resetCrc()
    { crc = -1; }


    public static final int finishCrc()
    { return ~crc; }


    public static final void updateCrc(byte data)
    { crc = crcTable[(crc ^ data) & 0xFF] ^ ((crc >> 8) & 0x00FFFFFF); }


    public static final void updateCrc(byte data[], int offset, int length)
    {
        for(int i=0; i<length; i++) updateCrc(data[i + offset]);
    }


    /**
     * The checksum covers the four bytes before offset as well as the length bytes from offset. It
     * is written big-endian into the four bytes that follow them.
     */
    public static final void appendCrc(byte data[], int offset, int length)
    {
        resetCrc();
        updateCrc(data, offset - 4, length + 4);
        int checksum = finishCrc();
        int c0 = (checksum >> 24) & 0xFF;
        int c1 = (checksum >> 16) & 0xFF;
        int c2 = (checksum >> 8) & 0xFF;
        int c3 = checksum & 0xFF;
        if(c0 > 127) c0 += 256;
        if(c1 > 127) c1 += 256;
        if(c2 > 127) c2 += 256;
        if(c3 > 127) c3 += 256;
        data[offset + length + 0] = (byte)c0;
        data[offset + length + 1] = (byte)c1;
        data[offset + length + 2] = (byte)c2;
        data[offset + length + 3] = (byte)c3;
    }
}
