/*
 * Creates eight static fonts from the proportional system face on the first start, then hands
 * control to GameState's startApp. setLanguage loads the language in the chosen row of Display's
 * list before calling releaseLoaders, and destroyApp2 runs the shutdown from within the game.
 */
import java.io.IOException;
import javax.microedition.lcdui.Font;

// The MIDlet: its fonts (the system font, white with a black outline), the language switch and the exit.
public final class DCThrillNY extends GameState
{
    static BitmapFont titleFont;

    static BitmapFont textFont;

    static BitmapFont smallFont;

    static BitmapFont scoreFont;

    static BitmapFont messageFont;

    static BitmapFont labelFont;

    static BitmapFont menuFont;

    static BitmapFont font;

    protected final void startApp()
    {
        // The null check on titleFont limits font creation to the first startApp; a MIDP startApp
        // call after a pause keeps the existing fonts.
        if (titleFont == null)
        {
            titleFont = systemFont(Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            textFont = systemFont(Font.STYLE_PLAIN, Font.SIZE_SMALL);
            smallFont = systemFont(Font.STYLE_PLAIN, Font.SIZE_SMALL);
            scoreFont = systemFont(Font.STYLE_BOLD, Font.SIZE_LARGE);
            messageFont = systemFont(Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            labelFont = systemFont(Font.STYLE_PLAIN, Font.SIZE_SMALL);
            menuFont = systemFont(Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            font = systemFont(Font.STYLE_BOLD, Font.SIZE_SMALL);
        }
        super.startApp();
    }

    private static BitmapFont systemFont(int style, int size)
    {
        try
        {
            return new BitmapFont(null, null, Font.getFont(Font.FACE_PROPORTIONAL, style, size), 0xFFFFFF, 0);
        }
        catch (IOException e)
        {
            // A failed font stays null, and a null titleFont makes the next startApp rebuild all
            // eight.
            return null;
        }
    }

    final void setLanguage(int index)
    {
        // The language code is the second entry of the chosen row, so the index must lie within
        // getLanguages().
        Display.loadLanguage(Display.getLanguages()[index][1]);
        releaseLoaders();
    }

    // Leaves the game (the trial reminder's exit).
    final void destroyApp2(boolean unconditional)
    {
        // notifyDestroyed does not make the platform call destroyApp, so the cleanup is run here
        // first.
        destroyApp(unconditional);
        notifyDestroyed();
    }
}
