import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Makes the sprites: every image is a plain placeholder rectangle whose size,
// frames, frame time, reference point, colours and hotspots come from sprites.txt.
public final class ImageLoader
{

    // id -> { width, height, frames, ms per frame, ref x, ref y, colour, colour of odd frames,
    //        then 6 values per hotspot }
    private static Hashtable table;

    // sprites made with keep = true, and the others (dropped by free())
    private static Hashtable kept = new Hashtable();

    private static Hashtable cache = new Hashtable();

    // an id the table does not list
    private static final int[] DEFAULT_ENTRY = { 8, 8, 1, 0, 0, 0, 0x808080, 0x808080 };

    // reads sprites.txt once
    public static void start()
    {
        if (table != null)
            return;
        table = new Hashtable();
        byte[] text = readText();
        Integer key = null;
        int[] entry = null;
        Vector tokens = new Vector();
        int pos = 0;
        while (pos < text.length)
        {
            int end = pos;
            while (end < text.length && text[end] != '\n')
                end++;
            tokens.removeAllElements();
            int i = pos;
            while (i < end && text[i] != '#')
            {
                if (text[i] <= ' ')
                {
                    i++;
                    continue;
                }
                int start = i;
                while (i < end && text[i] > ' ')
                    i++;
                tokens.addElement(new String(text, start, i - start));
            }
            pos = end + 1;
            if (tokens.size() == 0)
                continue;
            if (tokens.elementAt(0).equals("+"))
            {
                // + <frame or *> <index> <x> <y> <width> <height>
                int[] grown = new int[entry.length + 6];
                System.arraycopy(entry, 0, grown, 0, entry.length);
                for (int k = 0; k < 6; k++)
                {
                    String s = (String) tokens.elementAt(k + 1);
                    grown[entry.length + k] = s.equals("*") ? -1 : Integer.parseInt(s);
                }
                entry = grown;
            }
            else
            {
                // <id> <width> <height> <frames> <ms> <ref x> <ref y> <colour> [<colour of odd frames>]
                key = new Integer(Integer.parseInt((String) tokens.elementAt(0), 16));
                entry = new int[8];
                for (int k = 0; k < 6; k++)
                    entry[k] = Integer.parseInt((String) tokens.elementAt(k + 1));
                entry[6] = Integer.parseInt((String) tokens.elementAt(7), 16);
                entry[7] = tokens.size() > 8 ? Integer.parseInt((String) tokens.elementAt(8), 16) : entry[6];
            }
            table.put(key, entry);
        }
    }

    private static byte[] readText()
    {
        byte[] bytes = new byte[0];
        try
        {
            InputStream in = ImageLoader.class.getResourceAsStream("/sprites.txt");
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0)
            {
                byte[] grown = new byte[bytes.length + n];
                System.arraycopy(bytes, 0, grown, 0, bytes.length);
                System.arraycopy(buffer, 0, grown, bytes.length, n);
                bytes = grown;
            }
            in.close();
        }
        catch (IOException e)
        {
        }
        return bytes;
    }

    // forgets every sprite made so far
    public static void initialize()
    {
        kept = new Hashtable();
        cache = new Hashtable();
    }

    // drops the sprites that were not loaded to be kept
    public static void free()
    {
        cache = new Hashtable();
    }

    // images are made at once: nothing is ever waiting
    public static int pendingLoads()
    {
        return 0;
    }

    // the frames of one sprite
    public static Frame[] load(int id, boolean keep)
    {
        start();
        Integer key = new Integer(id);
        Frame[] frames = (Frame[]) kept.get(key);
        if (frames == null)
            frames = (Frame[]) cache.get(key);
        if (frames == null)
        {
            frames = make(id);
            (keep ? kept : cache).put(key, frames);
        }
        return frames;
    }

    // several sprites as the parts of one
    public static Frame[][] loadSet(int[] ids, boolean keep)
    {
        Frame[][] parts = new Frame[ids.length][];
        for (int i = 0; i < ids.length; i++)
            parts[i] = load(ids[i], keep);
        return parts;
    }

    public static Image loadImage(int id)
    {
        if (id == -1)
            return null;
        return load(id, true)[0].image;
    }

    private static Frame[] make(int id)
    {
        int[] e = (int[]) table.get(new Integer(id));
        if (e == null)
            e = DEFAULT_ENTRY;
        int width = e[0];
        int height = e[1];
        Image[] shades = new Image[2];
        shades[0] = placeholder(width, height, e[6]);
        shades[1] = e[7] != e[6] ? placeholder(width, height, e[7]) : shades[0];
        Frame[] frames = new Frame[e[2]];
        for (int k = 0; k < frames.length; k++)
        {
            Frame f = frames[k] = new Frame(shades[k & 1], -e[4], -e[5], width, height, k);
            f.time = e[3];
            int count = 0;
            for (int s = 8; s < e.length; s += 6)
                if (e[s] == -1 || e[s] == k)
                    count++;
            f.spots = new Frame[count];
            count = 0;
            for (int s = 8; s < e.length; s += 6)
                if (e[s] == -1 || e[s] == k)
                    f.spots[count++] = new Frame(null, e[s + 2], e[s + 3], e[s + 4], e[s + 5], e[s + 1]);
        }
        return frames;
    }

    // a filled rectangle with a darker one-pixel border
    private static Image placeholder(int width, int height, int colour)
    {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, width, height);
        g.setColor((colour >> 1) & 0x7f7f7f);
        g.drawRect(0, 0, width - 1, height - 1);
        return image;
    }
}
