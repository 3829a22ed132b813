import javax.microedition.lcdui.Image;

// One frame of a sprite, or one hotspot of a frame: a rectangle placed
// relative to the sprite's reference point.
public final class Frame
{

    int x;

    int y;

    int width;

    int height;

    // frame number, or the id of a hotspot (a car's seat)
    int index;

    // null for a hotspot
    Image image;

    // milliseconds the frame is shown, 0 = until the frame is changed
    int time;

    Frame[] spots;

    public Frame(Image image, int x, int y, int width, int height, int index)
    {
        this.image = image;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.index = index;
    }
}
