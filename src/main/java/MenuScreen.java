/*
 * Paints a fixed 240 by 320 screen: the title in white, the link in black on a yellow bar, and the
 * two soft-key labels. open stores the heading and item for later paints. On select, handleKey
 * copies the link into ExternalLink.url for the run loop to pick up, and returns whether the
 * screen should close.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The extra main-menu screen: shows the title and the link, opens the link on select and closes
 * on back.
 */
public final class MenuScreen {
    /** Set when there is a link, which adds the eighth main-menu item. */
    public static boolean hasLink;
    public static String title;
    public static int selected;

    public static final void open(String heading, int item) {
        title = heading;
        selected = item;
    }

    public static final void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.setColor(0xFFFFFF);
        g.drawString(title, 120, 40, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xFFCC00);
        g.fillRect(10, 150, 220, 24);
        g.setColor(0);
        g.drawString(ExternalLink.link, 120, 154, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xFFFFFF);
        g.drawString("OK", 4, 316, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("Back", 236, 316, Graphics.BOTTOM | Graphics.RIGHT);
    }

    // Key codes: 1 up, 2 down, 3 left, 4 right, 5 select, 6 back. Returns true to close.
    public static final boolean handleKey(int key) {
        // Select hands the link over and closes, back only closes, and every other key keeps the
        // screen open.
        if (key == 5) {
            ExternalLink.url = ExternalLink.link;
            return true;
        }
        return key == 6;
    }
}
