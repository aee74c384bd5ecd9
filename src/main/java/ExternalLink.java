/**
 * The link that the extra main-menu screen offers. It is read from the JAD property "Link-URL";
 * without it the menu has no extra item. Setting url makes the run loop open it and end the game.
 */
public final class ExternalLink {
    /**
     * The Link-URL property as read, null when absent; MenuScreen.paint draws it as the link's
     * label.
     */
    public static String link;
    public static String url;

    public static final void init() {
        link = cMIDlet.instance.getAppProperty("Link-URL");
        // An empty value counts as absent too.
        MenuScreen.hasLink = link != null && link.length() > 0;
    }
}
