import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A sprite: one or more parts (animations), each a row of frames, and a clock
// that steps through the frames of the current part.
public final class FrameImage
{

    private Frame[][] parts;

    private int part;

    private int frame;

    // milliseconds spent in the current frame
    private int clock;

    private boolean loop;

    private boolean done;

    public FrameImage(Frame[][] parts, boolean loop)
    {
        this.parts = parts;
        this.loop = loop;
    }

    public FrameImage(Frame[] frames, boolean loop)
    {
        this(new Frame[][] { frames }, loop);
    }

    public FrameImage(int id)
    {
        this(ImageLoader.load(id, false), true);
    }

    public FrameImage(Image image)
    {
        this(new Frame[] { new Frame(image, 0, 0, image.getWidth(), image.getHeight(), 0) }, false);
    }

    // draws the current frame with the sprite's reference point at x, y
    public final void draw(Graphics g, int x, int y)
    {
        Frame f = parts[part][frame];
        g.drawImage(f.image, x + f.x, y + f.y, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawAt(int x, int y)
    {
        draw(Display.getCanvas().g, x, y);
    }

    // runs the clock; ms may be negative
    public final void advance(int ms)
    {
        clock += ms;
        Frame[] frames = parts[part];
        while (!done && frames[frame].time > 0 && clock >= frames[frame].time)
        {
            clock -= frames[frame].time;
            if (frame + 1 < frames.length)
                frame++;
            else if (loop)
                frame = 0;
            else
                done = true;
        }
    }

    public final void setFrame(int frame)
    {
        this.frame = frame;
        clock = 0;
        done = false;
    }

    // selects a part and its first frame (a negative frame means frame 0)
    public final void setPart(int part, int frame, boolean loop)
    {
        this.part = part;
        this.loop = loop;
        setFrame(frame < 0 ? 0 : frame);
    }

    public final void setFrameTime(int ms)
    {
        clock = ms;
    }

    public final Frame getFrame()
    {
        return parts[part][frame];
    }

    // the hotspots of the current frame
    public final Frame[] getFrames()
    {
        return parts[part][frame].spots;
    }

    public final int frameCount()
    {
        return parts[part].length;
    }

    // true once a part that does not loop has shown its last frame
    public final boolean isDone()
    {
        return done;
    }

    // a sprite with the same images and its own clock
    public final FrameImage copy()
    {
        FrameImage sprite = new FrameImage(parts, loop);
        sprite.part = part;
        sprite.frame = frame;
        sprite.clock = clock;
        sprite.done = done;
        return sprite;
    }

    public final int getWidth()
    {
        return parts[part][frame].width;
    }

    public final int getHeight()
    {
        return parts[part][frame].height;
    }

    public final void release()
    {
        parts = null;
    }
}
