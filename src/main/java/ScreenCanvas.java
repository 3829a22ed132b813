import javax.microedition.lcdui.Graphics;

// The Graphics of the frame being painted, for the screens that draw through Display.getCanvas().
public final class ScreenCanvas
{
    public Graphics g;

    public final void setGraphics(Graphics graphics)
    {
        g = graphics;
    }

    public final void resetColor()
    {
        g.setColor(0);
    }

    public final void fillRect(int x, int y, int width, int height)
    {
        g.fillRect(x, y, width, height);
    }
}
