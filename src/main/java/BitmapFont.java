/*
 * Draws text either from a glyph atlas image or, when no atlas surface is given, from a device
 * Font with an optional one-pixel outline. The constructor reads per-glyph metrics from a
 * DataReader and registers each character in an open-addressing hash, which indexOf and findHash
 * consult when measuring and drawing. stringWidth, getHeight and drawText each branch on whether
 * image is null, so one object serves both modes. In atlas mode each glyph is drawn by clipping to
 * its cell and blitting the whole atlas, offset so that the glyph's region lands in that cell.
 */
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{

    public BitmapFont(OffscreenImage surface, DataReader reader, Font font, int colour, int shadowColour) throws IOException
    {
        if(surface != null)
        {
            image = surface.image;
            // Glyph count; the header goes on with spacing, ascent and descent, one byte each.
            int k = reader.readShort();
            spacing = reader.readByte();
            ascent = reader.readByte();
            descent = reader.readByte();
            int l;
            // Rounds the table size up to a power of two so masking can replace modulo: 5 glyphs
            // give 8 slots, 8 glyphs give 8 (a full table), and 0 or 1 give 1.
            for(l = 1; l < k; l <<= 1);
            int l2 = l;
            hashTable = new int[l2];
            xOffsets = new short[k];
            yOffsets = new short[k];
            advances = new byte[k];
            glyphHeights = new byte[k];
            topBearings = new byte[k];
            // Reads runs until all k glyphs are filled; each run is a count byte and a 16-bit
            // start character, and covers that many consecutive characters.
            do
            {
                if(k <= 0)
                    break;
                int i1 = reader.readUnsignedByte();
                char j1 = (char)(reader.readByte() << 8 | reader.readUnsignedByte());
                do
                {
                    int j = i1;
                    i1 = j - 1;
                    if(j <= 0)
                        break;
                    // Glyphs are stored from the last index downward, so k doubles as the fill
                    // cursor and the outer loop ends when it reaches zero.
                    k--;
                    xOffsets[k] = (short)reader.readUnsignedByte();
                    yOffsets[k] = (short)reader.readShort();
                    advances[k] = (byte)reader.readByte();
                    glyphHeights[k] = (byte)reader.readByte();
                    topBearings[k] = (byte)reader.readByte();
                    insertHash(j1, k);
                    j1++;
                } while(true);
            } while(true);
        }
        this.font = font;
        this.colour = colour;
        this.shadowColour = shadowColour;
        // A shadow colour of -1 turns the outline off.
        shadow = shadowColour != -1;
    }

    final int indexOf(char ch)
    {
        // Characters missing from the font fall back to the space glyph; the result is -1 only if
        // space is missing too, and callers use it directly as an array index.
        int i = findHash(ch);
        if(i == -1)
            i = findHash(' ');
        return i;
    }

    public final int stringWidth(String s)
    {
        int i = 0;
        if(image != null)
        {
            int j = 0;
            // Sums advance plus spacing for each character; with spacing 1 and advances 5 and 6,
            // "ab" measures 13.
            for(int k = s.length(); --k >= 0;)
            {
                int l = indexOf(s.charAt(k));
                j += advances[l] + spacing;
            }

            // Negative spacing is taken back once to drop the trailing gap: advances 5 and 6 with
            // spacing -1 sum to 9, then become 10.
            if(spacing < 0)
                j -= spacing;
            return j;
        }
        // The outline adds one pixel on each side, hence 2.
        if(shadow)
            i = 2;
        else
            i = 0;
        i += font.stringWidth(s);
        return i;
    }

    public final int getHeight()
    {
        int i = 0;
        // Atlas height ignores the shadow flag.
        if(image != null)
            return ascent + descent;
        else
            i = font.getHeight();
        if(shadow)
            i += 2;
        return i;
    }

    public final void drawText(Graphics g, String s, int x, int y, int alignment)
    {
        if(image != null)
        {
            // Alignment uses the Graphics anchor bits: HCENTER (1) and RIGHT (8) move x left by
            // half or all of the width, TOP (16) and BOTTOM (32) move y onto the baseline by
            // ascent or descent.
            if((alignment & 1) != 0)
                x -= stringWidth(s) >> 1;
            else
            if((alignment & 8) != 0)
                x -= stringWidth(s);
            if((alignment & 0x10) != 0)
                y += ascent;
            else
            if((alignment & 0x20) != 0)
                y -= descent;
            // Glyphs are drawn only when the VCENTER bit (2) is clear.
            if((alignment & 2) == 0)
            {
                // The caller's clip is saved because each glyph narrows it; it is put back after
                // the loop.
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                int length = s.length();
                for(int l = 0; l < length; l++)
                {
                    char ch = s.charAt(l);
                    int index = indexOf(ch);
                    byte advance = advances[index];
                    // Spaces draw nothing but still advance x.
                    if(ch != ' ')
                    {
                        byte top = topBearings[index];
                        byte height = glyphHeights[index];
                        short srcX = xOffsets[index];
                        int clipRight = clipX + clipWidth;
                        int clipBottom = clipY + clipHeight;
                        int left = Math.max(clipX, x);
                        int upper = Math.max(clipY, y - top);
                        // Limit drawing to this glyph's cell inside the caller's clip
                        g.setClip(left, upper, Math.max(left, Math.min(clipRight, x + advance)) - left,
                                Math.max(upper, Math.min(clipBottom, y - top + height)) - upper);
                        // Anchor 20 is TOP|LEFT; drawing the whole atlas at x - srcX, y - yOffsets
                        // - top puts the glyph's atlas cell at (srcX, yOffsets) onto the pen
                        // position, and the clip hides the rest. Math.max above keeps clip sizes
                        // at zero rather than negative when the cell lies outside the clip.
                        g.drawImage(image, x - srcX, y - yOffsets[index] - top, 20);
                    }
                    x += advance + spacing;
                }

                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        } else
        {
            g.setFont(font);
            int oldColor = g.getColor();
            if(shadow)
            {
                // The outline spans one pixel each way, so LEFT/RIGHT and TOP/BOTTOM anchors are
                // pulled one pixel inward to keep it inside the 2 pixels that stringWidth and
                // getHeight add.
                if((alignment & 4) != 0)
                    x++;
                else
                if((alignment & 8) != 0)
                    x--;
                if((alignment & 0x10) != 0)
                    y++;
                else
                if((alignment & 0x20) != 0)
                    y--;
                // Four copies offset up, left, right and down form the outline beneath the main
                // text.
                g.setColor(shadowColour);
                g.drawString(s, x, y - 1, alignment);
                g.drawString(s, x - 1, y, alignment);
                g.drawString(s, x + 1, y, alignment);
                g.drawString(s, x, y + 1, alignment);
            }
            g.setColor(colour);
            g.drawString(s, x, y, alignment);
            // Restores the caller's colour; the font stays set.
            g.setColor(oldColor);
        }
    }

    // Open-addressing table: high 16 bits hold the char, low 16 bits the glyph index
    private void insertHash(char ch, int i)
    {
        // Probing starts at the character's low bits and walks forward, wrapping through the mask,
        // for at most one pass over the table; a zero slot counts as empty.
        int j = ch;
        int mask = hashTable.length - 1;
        for(int k = mask; k >= 0; k--)
        {
            j &= mask;
            if(hashTable[j] == 0)
            {
                hashTable[j] = ch << 16 | i;
                return;
            }
            j++;
        }

    }

    private int findHash(char ch)
    {
        int j = ch;
        int mask = hashTable.length - 1;
        for(int k = mask; k >= 0; k--)
        {
            int l;
            // The unsigned shift extracts the stored char; the first empty slot on the probe path
            // ends the search, since insertion never skips an empty slot.
            if((l = hashTable[j & mask]) >>> 16 == ch)
                return l & 0xffff;
            if(l == 0)
                return -1;
            j++;
        }

        return -1;
    }

    /**
     * Null selects device-font mode in every method.
     */
    Image image;

    Font font;

    private int colour;

    private int shadowColour;

    boolean shadow;

    int spacing;

    private int ascent;

    private int descent;

    private short xOffsets[];

    private short yOffsets[];

    byte advances[];

    private byte glyphHeights[];

    private byte topBearings[];

    private int hashTable[];
}
