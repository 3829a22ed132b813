/*
 * A text menu: configure sizes a set of per-item slot arrays, the set methods fill slots as plain,
 * option or grid items, and build (called from setBounds, layout or setFocus) wraps the texts,
 * measures each item and clamps the scroll. Key events reach handleInput, which moves the focus,
 * scrolls, changes an item's value or stores a pending result. update then runs the timers and
 * hands that result out once. paint draws the frame, the title, the clipped and scrolled items and
 * the scroll arrows. configure has to come before any set call, and a size before painting.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A box of stacked items under an optional title: wraps and scrolls text, moves a focus over the
// selectable items and reports item and soft-key commands through update().
public final class Menu
{

    /**
     * Thickness of the frame drawn by styles 4 and 5, and the inset setStyle gives them on each
     * side.
     */
    private static final int FRAME = 3;
    private static final int ITEM_GAP = 2;
    private static final int TITLE_GAP = 4;
    /**
     * Milliseconds over which hide slides the vertical centring offset down to zero.
     */
    private static final int HIDE_TIME = 300;
    /**
     * A held scroll key first repeats after 400 ms, then every 100 ms: update subtracts
     * REPEAT_TIME each time heldTime reaches REPEAT_DELAY.
     */
    private static final int REPEAT_DELAY = 400;
    private static final int REPEAT_TIME = 100;

    private static final int COLOUR_DARK = 0x000000;
    private static final int COLOUR_EDGE = 0xF2C230;
    private static final int COLOUR_FILL = 0x1E2F5A;
    private static final int COLOUR_BAR = 0x3A5BA0;
    private static final int COLOUR_FOCUS = 0xE08A1E;

    private static final int FORM_PLAIN = 0;
    private static final int FORM_OPTION = 1;
    private static final int FORM_GRID = 2;

    public Menu()
    {
        // The third font draws option values and sizes grid cells; it starts as the text font
        // until setFonts changes it.
        titleFont = DCThrillNY.titleFont;
        textFont = DCThrillNY.menuFont;
        thirdFont = DCThrillNY.menuFont;
    }

    /**
     * n is the number of item slots; align bit 1 centres and bit 8 right-aligns horizontally, and
     * bit 2 centres the block vertically.
     */
    public final void configure(int a, int n, int align)
    {
        rowCount = n;
        this.align = align;
        // No soft keys until the caller fills these two slots with command ids.
        softKeys = new int[] {
            -1, -1
        };
        selectedIndex = 0;
        focusSet = false;
        itemKinds = new int[n];
        // -1 marks an empty slot, which arrange skips and isSelectable rejects.
        for(int i = 0; i < n; i++)
            itemKinds[i] = -1;
        itemForms = new int[n];
        itemTexts = new String[n];
        itemImages = new Image[n][];
        itemCommands = new int[n];
        itemValues = new int[n];
        itemSprites = new FrameImage[n];
        optionSprites = new FrameImage[n];
        optionWidths = new int[n];
        // The cell arrays stay null until the first set call allocates them through clearItem.
        itemTimings = null;
        cellTypes = null;
        cellValues = null;
        cellTexts = null;
        cellImages = null;
        cellIcons = null;
        itemLines = new String[n][];
        itemTops = new int[n];
        itemHeights = new int[n];
        scroll = 0;
        result = null;
    }

    public final void setTitle(String text, Image image, int anchor)
    {
        title = text;
        titleImg = image;
        titleAnchor = anchor;
    }

    public final void setItem(int idx, int kind, String text, Image images[], int cmd)
    {
        // kind 0 makes the item selectable if it has something to show; other kinds are drawn but
        // never take the focus.
        clearItem(idx, kind, text, cmd);
        itemImages[idx] = images;
    }

    public final void setIconCell(int idx, int kind, String text, FrameImage sprite, int cmd)
    {
        clearItem(idx, kind, text, cmd);
        itemSprites[idx] = sprite;
    }

    /**
     * Options are either texts or images; the count comes from options, or from optionImages when
     * options is null.
     */
    public final void setOptionItem(int idx, String text, Image images[], String options[], Image optionImages[], int cmd)
    {
        clearItem(idx, 0, text, cmd);
        itemImages[idx] = images;
        itemForms[idx] = FORM_OPTION;
        int count = options != null ? options.length : optionImages.length;
        cellTexts[idx] = options;
        cellImages[idx] = optionImages;
        // For an option item, cellValues holds {count, 1}; changeValue cycles the value modulo
        // count.
        cellValues[idx] = new int[] {
            count, 1
        };
        cellTypes[idx] = new int[count];
        int w = 0;
        for(int k = 0; k < count; k++)
        {
            if(options != null && options[k] != null)
                w = Math.max(w, thirdFont.stringWidth(options[k]));
            if(optionImages != null && optionImages[k] != null)
            {
                // A cellTypes entry of 1 marks an image option, which paintItem draws instead of
                // text.
                cellTypes[idx][k] = 1;
                w = Math.max(w, optionImages[k].getWidth());
            }
        }
        // Width reserved at the right for the widest value, e.g. texts 30 and 28 pixels wide give
        // 30.
        optionWidths[idx] = w;
    }

    public final void setGridItem(int idx, String text, Image images[], int cols, int rows, int cmd)
    {
        clearItem(idx, 0, text, cmd);
        // The item's value counts filled cells from 0 to cols * rows; two images act as the empty
        // and the filled cell.
        itemForms[idx] = FORM_GRID;
        cellImages[idx] = images;
        cellValues[idx] = new int[] {
            cols, rows
        };
    }

    // A slot is set anew: drop what an earlier item left in it.
    private void clearItem(int idx, int kind, String text, int cmd)
    {
        if(cellTypes == null)
        {
            // Allocated once per configure, sized for all rowCount slots.
            cellTypes = new int[rowCount][];
            cellValues = new int[rowCount][];
            cellTexts = new String[rowCount][];
            cellImages = new Image[rowCount][];
        }
        if(cellIcons == null)
            cellIcons = new FrameImage[rowCount][];
        cellTypes[idx] = null;
        cellValues[idx] = null;
        cellTexts[idx] = null;
        cellImages[idx] = null;
        cellIcons[idx] = null;
        itemKinds[idx] = kind;
        itemForms[idx] = FORM_PLAIN;
        itemTexts[idx] = text;
        // Cleared here and set again by the caller after this returns.
        itemImages[idx] = null;
        itemSprites[idx] = null;
        itemCommands[idx] = cmd;
    }

    public final void setStyle(int style)
    {
        this.style = style;
        // Only styles 4 and 5 draw a frame, so only they inset the content by FRAME on each side;
        // style 3 draws just a title band.
        if(style == 4 || style == 5)
        {
            padding = getBorderWidth();
            borderWidth = getBorderHeight();
        } else
        {
            padding = 0;
            borderWidth = 0;
        }
    }

    public final void setFonts(BitmapFont title, BitmapFont text, BitmapFont third)
    {
        // A null font keeps the one already set.
        if(title != null)
            titleFont = title;
        if(text != null)
            textFont = text;
        if(third != null)
            thirdFont = third;
    }

    // The focused item is drawn with the first font.
    public final void setFocus(int idx)
    {
        selectedIndex = idx;
        // focusSet draws the item in the focus font even when it cannot be selected.
        focusSet = true;
        // Before a size is set, only the index is stored; the first build uses it.
        if(width > 0)
            build();
    }

    public final void setBounds(int x, int y, int w, int h)
    {
        this.x = x;
        this.y = y;
        width = w;
        height = h;
        build();
    }

    /**
     * Keeps the current position; only the size changes.
     */
    public final void layout(int w, int h, boolean unused)
    {
        width = w;
        height = h;
        build();
    }

    public final int measureHeight(int w, int maxH)
    {
        // Also leaves contentWidth, the wrapped lines and the heights set for width w.
        arrange(w);
        // Twice the border, 4-pixel margins top and bottom, then the block: border 3, title 12,
        // gap 4 and items 40 give 70, capped at maxH.
        int need = (borderWidth << 1) + 8 + blockHeight();
        return Math.min(need, maxH);
    }

    public final int preferredWidth(int maxW)
    {
        // A width this large breaks lines only at explicit breaks, so each paragraph is measured
        // whole.
        int wide = Integer.MAX_VALUE >> 1;
        int w = widest(wrapText(title, titleFont, wide), titleFont);
        if(titleImg != null)
            w = Math.max(w, titleImg.getWidth());
        if(hasTitleImage && titleImage != null)
            w = Math.max(w, titleImage.getWidth());
        for(int i = 0; i < rowCount; i++)
        {
            if(itemKinds[i] == -1)
                continue;
            String lines[] = wrapText(itemTexts[i], titleFont, wide);
            // Both fonts are measured because the focused item switches to the title font.
            int lw = Math.max(widest(lines, titleFont), widest(lines, textFont));
            // An option item adds a 4-pixel gap plus its widest value; a grid needs cols cells of
            // cellSize + 2.
            if(itemForms[i] == FORM_OPTION)
                lw += 4 + optionWidths[i];
            else
            if(itemForms[i] == FORM_GRID)
                lw = Math.max(lw, cellValues[i][0] * (cellSize(i) + 2));
            w = Math.max(w, Math.max(lw, visualWidth(i)));
        }
        // Adds the padding on both sides and the 4-pixel margins, capped at maxW.
        return Math.min(maxW, w + (padding << 1) + 8);
    }

    // Re-lays out the items for the current size.
    public final void build()
    {
        // Moves the focus to the first selectable item; with none, the index stays as it was.
        if(!isSelectable(selectedIndex))
        {
            for(int i = 0; i < rowCount; i++)
                if(isSelectable(i))
                {
                    selectedIndex = i;
                    break;
                }
        }
        arrange(width);
        // Height left for the items; with items 120 high in an 80-pixel area, maxScroll is 40.
        int area = height - (borderWidth << 1) - 8 - titleHeight - titleGap();
        maxScroll = Math.max(0, itemsHeight - area);
        if(scroll > maxScroll)
            scroll = maxScroll;
        // Screen y four pixels under the title, including the centring offset; update recomputes
        // it while the menu hides.
        bottom = y + borderWidth + 4 + blockOffset() + titleHeight + 4;
    }

    public final void open()
    {
        hidden = false;
        resetScroll();
        refresh();
        build();
        // Replaces the Display soft keys with this menu's own; the side each goes to depends on
        // its id, not the slot.
        if(softKeys[0] >= 0 || softKeys[1] >= 0)
        {
            Display.clearSoftKeys();
            for(int i = 0; i < softKeys.length; i++)
                if(softKeys[i] >= 0)
                    Display.setSoftKey(softKeys[i], 0);
        }
    }

    public final void refresh()
    {
        // Restarts the clock that drives blinking items and drops any pending result.
        clock = 0;
        heldDir = 0;
        result = null;
    }

    public final void resetScroll()
    {
        scroll = 0;
        heldDir = 0;
    }

    // The title moves up to the top of the box; bottom follows it.
    public final void hide()
    {
        hidden = true;
        // blockOffset now shrinks to zero over HIDE_TIME as update adds to hideTime.
        hideTime = 0;
    }

    public final int[] update(int dt)
    {
        // The clock keeps growing; itemTimings use it modulo their period.
        clock += dt;
        if(hidden && hideTime < HIDE_TIME)
        {
            hideTime += dt;
            // Keeps bottom in step with the title while it slides up.
            bottom = y + borderWidth + 4 + blockOffset() + titleHeight + 4;
        }
        if(hasTitleImage && titleImage != null)
            titleImage.advance(dt);
        if(itemSprites != null)
            for(int i = 0; i < rowCount; i++)
                if(itemSprites[i] != null)
                    itemSprites[i].advance(dt);
        if(heldDir != 0)
        {
            heldTime += dt;
            // Can fire several steps in one call when dt is large.
            while(heldTime >= REPEAT_DELAY)
            {
                heldTime -= REPEAT_TIME;
                scrollBy(heldDir);
            }
        }
        // Returns {item, command} or {-1, soft-key command} once and then clears it; null when
        // nothing happened.
        int r[] = result;
        result = null;
        return r;
    }

    public final void handleInput(int key, int evType)
    {
        if(evType == 3)
        {
            // A soft-key command counts only when it is one of this menu's two soft keys.
            if(key >= 0 && (key == softKeys[0] || key == softKeys[1]))
                result = new int[] {
                    -1, key
                };
            return;
        }
        if(evType == 1)
        {
            // Releasing any key stops the scroll repeat.
            heldDir = 0;
            return;
        }
        if(evType != 0)
            return;
        int action = Display.getAction(key);
        if(action == 50 || action == 56)
        {
            int dir = action == 50 ? -1 : 1;
            // With selectable items, up and down move the focus and do not repeat; otherwise they
            // scroll one text line and start the repeat timer.
            if(hasSelectable())
            {
                moveFocus(dir);
            } else
            {
                scrollBy(dir);
                heldDir = dir;
                heldTime = 0;
            }
        } else
        if(action == 52 || action == 54)
        {
            // Left and right change the value of an option or grid item; plain items ignore them.
            if(isSelectable(selectedIndex) && itemForms[selectedIndex] != FORM_PLAIN)
                changeValue(selectedIndex, action == 52 ? -1 : 1, false);
        } else
        if(action == 53 && isSelectable(selectedIndex))
        {
            // Fire steps an option or grid value forward with wrap-around; on a plain item it
            // reports the item's command unless that is -1.
            int i = selectedIndex;
            if(itemForms[i] != FORM_PLAIN)
                changeValue(i, 1, true);
            else
            if(itemCommands[i] != -1)
                result = new int[] {
                    i, itemCommands[i]
                };
        }
    }

    // Options cycle; a grid value runs 0..cols*rows, FIRE wraps it round.
    private void changeValue(int i, int step, boolean fire)
    {
        int v = itemValues[i] + step;
        if(itemForms[i] == FORM_OPTION)
        {
            int n = cellValues[i][0];
            // Keeps the value in 0..n-1 for negative steps too: with n = 3, 0 - 1 = -1 becomes (-1
            // % 3 + 3) % 3 = 2.
            v = (v % n + n) % n;
        } else
        {
            int max = cellValues[i][0] * cellValues[i][1];
            // For a 5 x 1 grid at 5, right stays at 5 while fire wraps to 0; below 0 the value
            // stays 0.
            if(v > max)
                v = fire ? 0 : max;
            if(v < 0)
                v = 0;
        }
        // A result is reported only when the value really changed.
        if(v != itemValues[i])
        {
            itemValues[i] = v;
            result = new int[] {
                i, itemCommands[i]
            };
        }
    }

    private void moveFocus(int dir)
    {
        int i = selectedIndex;
        // Steps at most rowCount times with wrap-around; when no other item is selectable it comes
        // back to where it started.
        for(int n = 0; n < rowCount; n++)
        {
            i += dir;
            if(i < 0)
                i = rowCount - 1;
            else
            if(i >= rowCount)
                i = 0;
            if(isSelectable(i))
                break;
        }
        selectedIndex = i;
        // Rebuilt first because the focus font can change item heights and tops.
        build();
        int area = height - (borderWidth << 1) - 8 - titleHeight - titleGap();
        // Scrolls just enough to show the whole item: to its top when above the view, otherwise
        // its bottom at the bottom edge, capped at maxScroll.
        if(itemTops[i] < scroll)
            scroll = itemTops[i];
        else
        if(itemTops[i] + itemHeights[i] > scroll + area)
            scroll = Math.min(maxScroll, itemTops[i] + itemHeights[i] - area);
    }

    private void scrollBy(int dir)
    {
        // One step is one line of the text font, clamped to 0..maxScroll.
        scroll += dir * textFont.getHeight();
        if(scroll > maxScroll)
            scroll = maxScroll;
        if(scroll < 0)
            scroll = 0;
    }

    private boolean isSelectable(int i)
    {
        // Selectable means kind 0 within range and something to draw: text, images, a sprite or an
        // option or grid form.
        return i >= 0 && i < rowCount && itemKinds[i] == 0 && (itemTexts[i] != null || itemImages[i] != null || itemSprites[i] != null || itemForms[i] != FORM_PLAIN);
    }

    private boolean hasSelectable()
    {
        for(int i = 0; i < rowCount; i++)
            if(isSelectable(i))
                return true;
        return false;
    }

    public final void paint(Graphics g)
    {
        paint(g, x, y);
    }

    public final void paint(Graphics g, int px, int py)
    {
        // Draws nothing after dispose or before configure.
        if(itemKinds == null)
            return;
        if(style == 4 || style == 5)
        {
            // Three nested fills leave a 1-pixel dark outline and a 2-pixel edge ring around the
            // fill.
            g.setColor(COLOUR_DARK);
            g.fillRect(px, py, width, height);
            g.setColor(COLOUR_EDGE);
            g.fillRect(px + 1, py + 1, width - 2, height - 2);
            g.setColor(COLOUR_FILL);
            g.fillRect(px + FRAME, py + FRAME, width - (FRAME << 1), height - (FRAME << 1));
        }
        // Content starts 4 pixels inside the padding and border.
        int left = px + padding + 4;
        int top = py + borderWidth + 4;
        int innerH = height - (borderWidth << 1) - 8;
        int titleY = top + blockOffset();
        if(titleHeight > 0)
        {
            if(style == 5)
            {
                g.setColor(COLOUR_BAR);
                // Style 5 fills a band from the top of the frame interior to 2 pixels under the
                // title and underlines it with a 1-pixel edge line.
                g.fillRect(px + FRAME, py + FRAME, width - (FRAME << 1), titleY + titleHeight + 2 - py - FRAME);
                g.setColor(COLOUR_EDGE);
                g.fillRect(px + FRAME, titleY + titleHeight + 2, width - (FRAME << 1), 1);
            } else
            if(style == 3)
            {
                g.setColor(COLOUR_BAR);
                // Style 3 draws a band across the full width, 4 pixels above and below the title.
                g.fillRect(px, titleY - 4, width, titleHeight + 8);
            }
            paintTitle(g, left, titleY);
        }
        int itemsTop = titleY + titleHeight + titleGap();
        // The clip is saved here and restored after the items, so the arrows and later drawing are
        // not clipped.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // Clips to the item area, widened 2 pixels at each side and 1 pixel above and below to
        // leave room for the focus highlight.
        g.clipRect(left - 2, itemsTop - 1, contentWidth + 4, top + innerH - itemsTop + 2);
        for(int i = 0; i < rowCount; i++)
        {
            if(itemHeights[i] == 0)
                continue;
            int iy = itemsTop + itemTops[i] - scroll;
            // Only items that overlap the visible area are painted.
            if(iy + itemHeights[i] > itemsTop && iy < top + innerH)
                paintItem(g, i, left, iy);
        }
        g.setClip(clipX, clipY, clipW, clipH);
        // An up arrow shows while scrolled down, a down arrow while more lies below.
        if(maxScroll > 0)
        {
            int ax = px + width - padding - 4;
            g.setColor(COLOUR_EDGE);
            if(scroll > 0)
                g.fillTriangle(ax - 6, itemsTop + 5, ax, itemsTop + 5, ax - 3, itemsTop);
            if(scroll < maxScroll)
            {
                int by = top + innerH;
                g.fillTriangle(ax - 6, by - 5, ax, by - 5, ax - 3, by);
            }
        }
    }

    private void paintTitle(Graphics g, int left, int ty)
    {
        if(titleImg != null)
        {
            // Title image, title sprite and title lines stack downward in that order, each aligned
            // by titleAnchor.
            g.drawImage(titleImg, alignX(left, contentWidth, titleImg.getWidth(), titleAnchor), ty, Graphics.TOP | Graphics.LEFT);
            ty += titleImg.getHeight();
        }
        if(hasTitleImage && titleImage != null)
        {
            drawSprite(g, titleImage, alignX(left, contentWidth, titleImage.getWidth(), titleAnchor), ty);
            ty += titleImage.getHeight();
        }
        if(titleLines != null)
            for(int k = 0; k < titleLines.length; k++)
            {
                titleFont.drawText(g, titleLines[k], alignX(left, contentWidth, titleFont.stringWidth(titleLines[k]), titleAnchor), ty, Graphics.TOP | Graphics.LEFT);
                ty += titleFont.getHeight();
            }
    }

    private void paintItem(Graphics g, int i, int left, int iy)
    {
        // Must match the font choice in arrange, or the wrapped lines would not fit.
        boolean focused = i == selectedIndex && (focusSet || isSelectable(i));
        if(focused && isSelectable(i))
        {
            g.setColor(COLOUR_FOCUS);
            g.fillRect(left - 2, iy - 1, contentWidth + 4, itemHeights[i] + 2);
        }
        if(itemTimings != null && itemTimings[i] != null)
        {
            // itemTimings hold {shown, hidden} milliseconds: {500, 250} hides the item while clock
            // % 750 is 500 or more; the highlight stays drawn.
            int period = itemTimings[i][0] + itemTimings[i][1];
            if(period > 0 && clock % period >= itemTimings[i][0])
                return;
        }
        BitmapFont font = focused ? titleFont : textFont;
        int vh = visualHeight(i);
        if(vh > 0)
        {
            int vx = alignX(left, contentWidth, visualWidth(i), align);
            if(itemSprites[i] != null)
            {
                drawSprite(g, itemSprites[i], vx, iy);
            } else
            {
                Image images[] = itemImages[i];
                for(int k = 0; k < images.length; k++)
                    if(images[k] != null)
                    {
                        g.drawImage(images[k], vx, iy, Graphics.TOP | Graphics.LEFT);
                        vx += images[k].getWidth() + 2;
                    }
            }
            // Text starts 2 pixels under the images or sprite.
            iy += vh + 2;
        }
        String lines[] = itemLines[i];
        int ly = iy;
        if(lines != null)
            for(int k = 0; k < lines.length; k++)
            {
                // An option's label is left-aligned so its value can sit at the right edge.
                int lx = itemForms[i] == FORM_OPTION ? left : alignX(left, contentWidth, font.stringWidth(lines[k]), align);
                font.drawText(g, lines[k], lx, ly, Graphics.TOP | Graphics.LEFT);
                ly += font.getHeight();
            }
        if(itemForms[i] == FORM_OPTION)
        {
            int v = itemValues[i];
            int right = left + contentWidth;
            if(optionSprites[i] != null)
            {
                // The option sprite's frame number is the value; otherwise an image option or a
                // text option is drawn right-aligned.
                optionSprites[i].setFrame(v);
                drawSprite(g, optionSprites[i], right - optionSprites[i].getWidth(), iy);
            } else
            if(cellTypes[i][v] == 1)
                g.drawImage(cellImages[i][v], right, iy, Graphics.TOP | Graphics.RIGHT);
            else
            if(cellTexts[i] != null && cellTexts[i][v] != null)
                thirdFont.drawText(g, cellTexts[i][v], right - thirdFont.stringWidth(cellTexts[i][v]), iy, Graphics.TOP | Graphics.LEFT);
        } else
        if(itemForms[i] == FORM_GRID)
        {
            int cols = cellValues[i][0];
            int rows = cellValues[i][1];
            int cs = cellSize(i);
            // The grid is cols * (cs + 2) - 2 wide, the last gap dropped, and aligned like the
            // text.
            int gx = alignX(left, contentWidth, cols * (cs + 2) - 2, align);
            int gy = ly + 2;
            Image images[] = cellImages[i];
            for(int r = 0; r < rows; r++)
                for(int c = 0; c < cols; c++)
                {
                    // Cells fill row by row: in a 5-column grid, value 3 fills the first three
                    // cells of row 0.
                    boolean filled = r * cols + c < itemValues[i];
                    int cx = gx + c * (cs + 2);
                    int cy = gy + r * (cs + 2);
                    // With an image pair, image 0 draws an empty cell and image 1 a filled one;
                    // otherwise squares are drawn in the edge colour.
                    if(images != null && images.length > 1)
                    {
                        g.drawImage(images[filled ? 1 : 0], cx, cy, Graphics.TOP | Graphics.LEFT);
                    } else
                    {
                        g.setColor(COLOUR_EDGE);
                        if(filled)
                            g.fillRect(cx, cy, cs, cs);
                        else
                            g.drawRect(cx, cy, cs - 1, cs - 1);
                    }
                }
        }
    }

    public final void dispose()
    {
        // The sprites belong to the callers: only the references are dropped.
        itemKinds = null;
        // Dropping the arrays also makes paint return at once.
        itemTexts = null;
        itemImages = null;
        itemSprites = null;
        optionSprites = null;
        itemLines = null;
        titleLines = null;
        titleImage = null;
        titleImg = null;
        cellTypes = null;
        cellValues = null;
        cellTexts = null;
        cellImages = null;
        cellIcons = null;
        itemTimings = null;
        result = null;
    }

    // Wraps the texts at width w and measures the items.
    private void arrange(int w)
    {
        // Width inside the padding and 4-pixel margins: w 176 with padding 3 gives 162; never
        // below 1.
        int cw = w - (padding << 1) - 8;
        if(cw < 1)
            cw = 1;
        contentWidth = cw;
        titleLines = wrapText(title, titleFont, cw);
        int th = titleLines.length * titleFont.getHeight();
        if(titleImg != null)
            th += titleImg.getHeight();
        if(hasTitleImage && titleImage != null)
            th += titleImage.getHeight();
        titleHeight = th;
        int top = 0;
        for(int i = 0; i < rowCount; i++)
        {
            itemTops[i] = top;
            int h = 0;
            itemLines[i] = null;
            if(itemKinds[i] != -1)
            {
                BitmapFont font = i == selectedIndex && (focusSet || isSelectable(i)) ? titleFont : textFont;
                int vh = visualHeight(i);
                int tw = cw;
                // Option text wraps in the width left after the value and a 4-pixel gap.
                if(itemForms[i] == FORM_OPTION)
                    tw = Math.max(1, cw - optionWidths[i] - 4);
                String lines[] = wrapText(itemTexts[i], font, tw);
                if(lines.length > 0)
                    itemLines[i] = lines;
                h = lines.length * font.getHeight();
                if(itemForms[i] == FORM_OPTION)
                {
                    int valueH = thirdFont.getHeight();
                    if(optionSprites[i] != null)
                        valueH = Math.max(valueH, optionSprites[i].getHeight());
                    if(cellImages[i] != null)
                        for(int k = 0; k < cellImages[i].length; k++)
                            if(cellImages[i][k] != null)
                                valueH = Math.max(valueH, cellImages[i][k].getHeight());
                    // An option row is as tall as the taller of its text and its tallest value.
                    h = Math.max(h, valueH);
                } else
                if(itemForms[i] == FORM_GRID)
                    h += 2 + cellValues[i][1] * (cellSize(i) + 2) - 2;
                if(vh > 0)
                    h += h > 0 ? vh + 2 : vh;
            }
            itemHeights[i] = h;
            // Empty items take no space and add no gap.
            if(h > 0)
                top += h + ITEM_GAP;
        }
        // The gap after the last item is removed.
        itemsHeight = top > 0 ? top - ITEM_GAP : 0;
    }

    private int titleGap()
    {
        return titleHeight > 0 && itemsHeight > 0 ? TITLE_GAP : 0;
    }

    private int blockHeight()
    {
        return titleHeight + titleGap() + itemsHeight;
    }

    // Offset of the title and items below the top of the content area (vertical centring).
    private int blockOffset()
    {
        int innerH = height - (borderWidth << 1) - 8;
        int off = 0;
        // Centres only when align bit 2 is set and the block fits: inner height 100 and block 60
        // give an offset of 20.
        if((align & 2) != 0 && blockHeight() < innerH)
            off = innerH - blockHeight() >> 1;
        // While hiding, the offset falls linearly: halfway through HIDE_TIME it is half.
        if(hidden)
            off = off * Math.max(0, HIDE_TIME - hideTime) / HIDE_TIME;
        return off;
    }

    private int visualHeight(int i)
    {
        // A sprite takes the place of the images for the height and width.
        if(itemSprites[i] != null)
            return itemSprites[i].getHeight();
        int h = 0;
        if(itemImages[i] != null)
            for(int k = 0; k < itemImages[i].length; k++)
                if(itemImages[i][k] != null)
                    h = Math.max(h, itemImages[i][k].getHeight());
        return h;
    }

    private int visualWidth(int i)
    {
        if(itemSprites[i] != null)
            return itemSprites[i].getWidth();
        int w = 0;
        if(itemImages[i] != null)
            for(int k = 0; k < itemImages[i].length; k++)
                if(itemImages[i][k] != null)
                    w += itemImages[i][k].getWidth() + 2;
        // Image widths plus 2-pixel gaps, minus the last gap.
        return w > 0 ? w - 2 : 0;
    }

    private int cellSize(int i)
    {
        Image images[] = cellImages[i];
        if(images != null && images.length > 1 && images[0] != null)
            return images[0].getWidth();
        // An image pair sets the cell size from image 0; otherwise it is the third font's height
        // minus 4.
        return thirdFont.getHeight() - 4;
    }

    private static int alignX(int left, int w, int itemW, int anchor)
    {
        // Bit 1 and bit 8 match Graphics.HCENTER and Graphics.RIGHT; anything else aligns left.
        if((anchor & 1) != 0)
            return left + (w - itemW >> 1);
        if((anchor & 8) != 0)
            return left + w - itemW;
        return left;
    }

    // Draws a sprite with the top-left of its current frame at (x, y).
    private static void drawSprite(Graphics g, FrameImage sprite, int x, int y)
    {
        Frame f = sprite.getFrame();
        // Undoes the frame's offset, because FrameImage.draw adds it.
        sprite.draw(g, x - f.x, y - f.y);
    }

    private static int widest(String lines[], BitmapFont font)
    {
        int w = 0;
        for(int k = 0; k < lines.length; k++)
            w = Math.max(w, font.stringWidth(lines[k]));
        return w;
    }

    public static int getBorderWidth()
    {
        // getBorderWidth becomes padding and getBorderHeight becomes borderWidth in setStyle; both
        // are FRAME.
        return FRAME;
    }

    public static int getBorderHeight()
    {
        return FRAME;
    }

    // Height a frame adds above and below a band.
    public static int extraHeight()
    {
        return FRAME << 1;
    }

    // Breaks s into lines no wider than w: at spaces, at '\n' and at the two characters '\\' 'n'.
    public static String[] wrapText(String s, BitmapFont font, int w)
    {
        Vector lines = new Vector();
        // A null string gives no lines.
        if(s != null)
        {
            int len = s.length();
            int start = 0;
            while(true)
            {
                int end = start;
                // A paragraph ends at '\n' or at a backslash followed by 'n'; a lone backslash
                // stays in the text.
                while(end < len && s.charAt(end) != '\n' && (s.charAt(end) != '\\' || end + 1 >= len || s.charAt(end + 1) != 'n'))
                    end++;
                wrapParagraph(s.substring(start, end), font, w, lines);
                if(end >= len)
                    break;
                // Skips one character for '\n' and two for the backslash pair.
                start = end + (s.charAt(end) == '\n' ? 1 : 2);
            }
        }
        String result[] = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static void wrapParagraph(String p, BitmapFont font, int w, Vector lines)
    {
        String line = "";
        int len = p.length();
        int start = 0;
        while(start <= len)
        {
            // Fills a line greedily word by word; two spaces in a row yield an empty word, so the
            // space is kept.
            int end = p.indexOf(' ', start);
            if(end < 0)
                end = len;
            String word = p.substring(start, end);
            String joined = line.length() == 0 ? word : line + " " + word;
            if(font.stringWidth(joined) <= w)
            {
                line = joined;
            } else
            {
                if(line.length() > 0)
                    lines.addElement(line);
                // A word wider than the line is cut where it no longer fits.
                while(word.length() > 1 && font.stringWidth(word) > w)
                {
                    // Takes the longest prefix that fits, at least one character; the rest of the
                    // word goes round again.
                    int k = word.length() - 1;
                    while(k > 1 && font.stringWidth(word.substring(0, k)) > w)
                        k--;
                    lines.addElement(word.substring(0, k));
                    word = word.substring(k);
                }
                // The last piece of a cut word starts the next line.
                line = word;
            }
            start = end + 1;
        }
        // The last line is always added, even when empty.
        lines.addElement(line);
    }

    // Fills the rectangle with horizontal bands from rgbTop to rgbBottom, band pixels high;
    // leaves the colour at rgbBottom.
    public static void drawGradient(Graphics g, int x, int y, int w, int h, int rgbTop, int rgbBottom, int band)
    {
        int r0 = rgbTop >> 16 & 0xff;
        int g0 = rgbTop >> 8 & 0xff;
        int b0 = rgbTop & 0xff;
        int r1 = rgbBottom >> 16 & 0xff;
        int g1 = rgbBottom >> 8 & 0xff;
        int b1 = rgbBottom & 0xff;
        for(int i = 0; i < h; i += band)
        {
            // Each band is interpolated at its top row: with h 100, the band at i = 50 is halfway
            // between the two colours; the last band is cut to fit.
            g.setColor(r0 + (r1 - r0) * i / h, g0 + (g1 - g0) * i / h, b0 + (b1 - b0) * i / h);
            g.fillRect(x, y + i, w, Math.min(band, h - i));
        }
        g.setColor(rgbBottom);
    }

    /**
     * Two soft-key command ids, -1 for none, filled in by the caller after configure.
     */
    int softKeys[];
    int selectedIndex;
    int rowCount;
    int width;
    int height;
    int padding;
    int borderWidth;
    int style;
    /**
     * Index of the chosen option, or the number of filled grid cells.
     */
    int itemValues[];
    /**
     * Per item {shown, hidden} milliseconds for blinking, or null to always show.
     */
    int itemTimings[][];
    FrameImage itemSprites[];
    FrameImage optionSprites[];
    int optionWidths[];
    boolean hasTitleImage;
    FrameImage titleImage;
    int cellTypes[][];
    /**
     * {option count, 1} for an option item, {cols, rows} for a grid.
     */
    int cellValues[][];
    String cellTexts[][];
    Image cellImages[][];
    FrameImage cellIcons[][];
    /**
     * Set by build and update.
     */
    int bottom;

    private int x;
    private int y;
    private int align;
    private String title;
    private Image titleImg;
    private int titleAnchor;
    private BitmapFont titleFont;
    private BitmapFont textFont;
    private BitmapFont thirdFont;
    private int itemKinds[];
    private int itemForms[];
    private String itemTexts[];
    private Image itemImages[][];
    private int itemCommands[];
    private String titleLines[];
    private String itemLines[][];
    private int itemTops[];
    private int itemHeights[];
    private int contentWidth;
    private int titleHeight;
    private int itemsHeight;
    /**
     * Pixels the items are scrolled up, 0..maxScroll.
     */
    private int scroll;
    private int maxScroll;
    /**
     * -1, 0 or 1: the direction of the held scroll key, 0 when none.
     */
    private int heldDir;
    private int heldTime;
    /**
     * Milliseconds since refresh; it drives the blinking items.
     */
    private int clock;
    private boolean focusSet;
    private boolean hidden;
    private int hideTime;
    private int result[];
}
