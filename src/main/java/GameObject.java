/**
 * A node in the list headed by GameScene.itemList, kept in ascending position[1] order. In the
 * type-indexed tables, -1 means no name or icon.
 */
public class GameObject
{
    
    /**
     * Index into typeNameIds, typeCosts and typeIcons. place also accepts negative values, which
     * use the name at index 19 - type - 1 (type -1 gives 19) and icon 1.
     */
    public byte type;
    public byte icon;
    public int position[] = new int[2];
    public byte iconX;
    public byte iconY;
    public byte centerX;
    public byte centerY;
    public GameObject next = null;
    public GameObject previous = null;
    public byte rank;
    public byte stage = 0;
    public boolean selected = false;
    /**
     * 0 for a female animal, 1 for a male.
     */
    public byte gender = 0;
    public String label = "";

    /**
     * String ids for SaveData.getString, indexed by type.
     */
    public static short typeNameIds[] = new short[]
    {
        116, 59, -1, 60, 61, 62, -1, -1, -1,
        50, 45, -1, 46, -1, 47, 44, 49, 48,
        -1, 51, 52, 53, 54, 55, 56, 57, 58
    };

    public static short typeCosts[] = new short[]
    {
        0, 2000, 0, 3000, 3200, 10000, 0, 0,
        0, 500, 45, 0, 210, 0, 125, 206, 55, 450,
        0, 70, 40, 50, 20, 30, 30, 80, 100
    };
    
    public static byte typeIcons[] = new byte[]
    {
        23, 33, -1, 34, 35, 36, -1, -1, -1,
        26, 27, -1, 28, -1, 29, 30, 31, 32,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
    };
    
    public void updateLabel()
    {
        label = buildLabel(this);
    }


    public final void place(int x, int y, byte type, boolean insert)
    {
        // A label that is already set is kept, so placing the object again does not rename it.
        if(label.equals("")) label = SaveData.getString(typeNameIds[type > -1 ? type : 19 - type - 1]);
        position[0] = x;
        position[1] = y;
        this.type = type;
        if (type > -1)
        {
            icon = typeIcons[type];
            // Centers the frame horizontally in a 16-pixel cell and lines its bottom up with the
            // cell's bottom. A frame 10 wide and 12 high gives iconX 3 and iconY 4.
            centerX = iconX = (byte)((16 -
                GameCanvas.spriteAtlas.getFrame(icon).getWidth()) >> 1);
            centerY = iconY =
                (byte)(16 - GameCanvas.spriteAtlas.getFrame(icon).getHeight());
        }
        else
        {
            icon = 0x01;
            iconX = 0x00;
            iconY = 0x00;
        }

        // With insert, the object is linked by position[1] and counted in GameScene.typeCounts
        // before units are refreshed.
        if(insert) insertSorted(this);
        if(insert)
        {
            GameScene.typeCounts[this.type]++;
            // Icons 33 and above belong to types 1, 3, 4 and 5, and the object is treated as an
            // Animal; one that is stepping skips updateUnits.
            if(icon >= 33 && ((Animal)this).isStepping) return;
            GameScene.updateUnits();
        }
    }


    /**
     * When this is the first node, the list head moves to next. This node's own links are left
     * unchanged.
     */
    public void remove()
    {
        if (next != null) next.previous = previous;
        if (previous != null) previous.next = next;
        else GameScene.itemList = next;
        GameScene.typeCounts[type]--;
        
        if(icon >= 33 && ((Animal)this).isStepping) return;
        GameScene.updateUnits();
    }


    /**
     * Returns the first matching type, so an icon of -1 yields type 2.
     */
    public static final byte findIconIndex(byte icon)
    {
        for(byte i=0; i<typeIcons.length; i++)
        {
            if (icon == typeIcons[i]) return i;
        }
        return -1;
    }


    /**
     * Types 1 to 5 get the smallest n from 1 up that no label in GameScene.unitList uses. With
     * "name 1" and "name 2" taken, the result is "name 3". A name id of -1 gives "".
     */
    public static final String buildLabel(GameObject object)
    {
        String str = "";
        if (typeNameIds[object.type] == -1) return str;
        str = SaveData.getString(typeNameIds[object.type]);
        if (object.type >= 1 && object.type <= 5)
        {
            for (int n = 1;; n++)
            {
                boolean p = true;
                Animal a = GameScene.unitList;
                while(a != null)
                {
                    if(a.label.equals(str + " " + n)) { p = false; break; }
                    a = a.nextAnimal;
                }

                if (p) return str + " " + n;
            }
        }
        return str;
    }


    /**
     * The object goes before the first node with a strictly larger position[1], so it follows
     * nodes with an equal value. An empty list makes it the head, and reaching the end appends it
     * after the last node.
     */
    public static final void insertSorted(GameObject object)
    {
        GameObject prev = null, cur = GameScene.itemList;
        while(cur != null)
        {
            if (object.position[1] < cur.position[1])
            {
                object.next = cur;
                object.previous = cur.previous;
                if (cur.previous != null) cur.previous.next = object;
                cur.previous = object;
                // Inserting before the head makes the object the new head.
                if (cur == GameScene.itemList) GameScene.itemList = object;
                return;
            }
            prev = cur;
            cur = cur.next;
        }

        if (prev == null)
        {
            object.previous = null;
            object.next = null;
            GameScene.itemList = object;
        }
        else
        {
            object.next = null;
            object.previous = prev;
            prev.next = object;
        }
    }


    /**
     * Types 9 through 17 are items.
     */
    public final boolean isItem()
    {
        if(type >= 9 && type <= 17) return true;
        return false;
    }


}
