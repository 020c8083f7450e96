/*
 * Shows a full-screen about screen with a header, two label/value rows, word-wrapped body text
 * clipped to the space left over, a three-item menu and a key hint footer. Key presses move
 * selectedIndex between 0 and 2. FIRE or 5 runs the selected item, which either asks the midlet to
 * open one of two URLs or returns to a new LobbyForm. paint recomputes the whole layout from the
 * current font and screen size on every call. It uses wrapText, wrapParagraph, splitBySpaces and
 * trimToWord to fit the body text to the width.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class AboutForm extends Canvas implements CommandListener {

    private MyMidlet midlet;
    /**
     * Index of the highlighted menu row: 0 and 1 match ITEM_SITE and ITEM_TG, 2 is the close row,
     * and keyPressed keeps it within 0..2.
     */
    private int selectedIndex = 0;

    private static final int ITEM_SITE = 0;
    private static final int ITEM_TG = 1;

    private static final String SITE_URL = "https://site.example";
    private static final String TG_URL = "https://t.me/ExampleChannel";

    private Command cmdBack;

    public AboutForm(MyMidlet midlet) {
        this.midlet = midlet;

        // The canvas draws its own header and footer over the whole screen; the Back command is
        // still routed to commandAction through the listener set below.
        setFullScreenMode(true);
        cmdBack = new Command(Lang.back(), Command.BACK, 1);
        addCommand(cmdBack);
        setCommandListener(this);
    }

    protected void keyPressed(int keyCode) {
        int action = 0;
        // getGameAction throws IllegalArgumentException for key codes the device does not map, so
        // action stays 0 and only the raw digit codes below can match.
        try { action = getGameAction(keyCode); } catch (Exception e) {}

        // Both the digit keys and the directional game actions are accepted; movement clamps
        // instead of wrapping, so pressing up on row 0 leaves it at 0.
        if (keyCode == Canvas.KEY_NUM2 || action == Canvas.UP) {
            selectedIndex--;
            if (selectedIndex < 0) selectedIndex = 0;
        } else if (keyCode == Canvas.KEY_NUM8 || action == Canvas.DOWN) {
            selectedIndex++;
            if (selectedIndex > 2) selectedIndex = 2;
        } else if (keyCode == Canvas.KEY_NUM5 || action == Canvas.FIRE) {
            handleSelect();
        }

        // Repaints after every key, including unhandled ones, so the highlight always follows
        // selectedIndex.
        repaint();
    }

    private void handleSelect() {
        // Any index other than the two link rows, which keyPressed limits to 2, closes the screen.
        if (selectedIndex == ITEM_SITE) {
            midlet.openUrl(SITE_URL);
        } else if (selectedIndex == ITEM_TG) {
            midlet.openUrl(TG_URL);
        } else {
            goBack();
        }
    }

    private void goBack() {
        // Leaving builds a fresh LobbyForm with the current username rather than reusing an
        // earlier instance.
        midlet.getDisplay().setCurrent(new LobbyForm(midlet, midlet.getUsername()));
    }

    public void commandAction(Command c, Displayable d) {
        if (c == cmdBack) goBack();
    }

    protected void paint(Graphics g) {
        int W = getWidth();
        int H = getHeight();
        Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font fB = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // Heights come from font metrics so the layout scales with the device font; with a 12 px
        // font for both styles, hdrH is 18 and rowH and footH are 16.
        int hdrH = fB.getHeight() + 6;
        int rowH = f.getHeight() + 4;
        int footH = f.getHeight() + 4;

        g.setColor(0x1a1a2e);
        g.fillRect(0, 0, W, H);

        g.setColor(0x16213e);
        g.fillRect(0, 0, W, hdrH);
        g.setColor(0x00a2e8);
        g.fillRect(0, hdrH - 2, W, 2);
        g.setFont(fB);
        g.setColor(0xFFD54F);
        // A BASELINE anchor at half the band plus half the font height places the text roughly
        // centered vertically in the header band.
        g.drawString(Lang.aboutTitle(), W / 2, hdrH / 2 + fB.getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);

        int y = hdrH + 8;
        g.setFont(f);

        g.setColor(0x1e2a4a);
        g.fillRect(3, y, W - 6, rowH);
        g.setColor(0xaaaaaa);
        g.drawString(Lang.aboutVersion(), 6, y + rowH / 2 + f.getHeight() / 2, Graphics.LEFT | Graphics.BASELINE);
        g.setColor(0xffffff);
        g.drawString("1.4.0", W - 6, y + rowH / 2 + f.getHeight() / 2, Graphics.RIGHT | Graphics.BASELINE);
        y += rowH + 2;

        g.setColor(0x1e2a4a);
        g.fillRect(3, y, W - 6, rowH);
        g.setColor(0xaaaaaa);
        g.drawString(Lang.aboutTeam(), 6, y + rowH / 2 + f.getHeight() / 2, Graphics.LEFT | Graphics.BASELINE);
        g.setColor(0xffffff);
        g.drawString("example_dev", W - 6, y + rowH / 2 + f.getHeight() / 2, Graphics.RIGHT | Graphics.BASELINE);
        y += rowH + 2;

        y += 6;
        // Reserves room for the three menu rows, each rowH plus a 2 px gap, and 12 px for the
        // separator, so the body text stops above the menu; with rowH 16 this is 3*18+12 = 66.
        int menuH = 3 * (rowH + 2) + 12;
        int textTop = y;
        // Example: with H 320, footH 16 and menuH 66, textBottom is 234; starting at textTop 68
        // with lineH 14, maxVisible is (234-68)/14 = 11 lines.
        int textBottom = H - footH - menuH - 4;
        // On a very short screen the text band collapses to zero height instead of going negative.
        if (textBottom < textTop) textBottom = textTop;

        g.setColor(0xe0e8f5);
        String[] lines = wrapText(Lang.aboutText(), f, W - 12);
        int lineH = f.getHeight() + 2;
        int maxVisible = (textBottom - textTop) / lineH;
        // At least one line is drawn even when the band has no room, so some of the text stays
        // visible.
        if (maxVisible < 1) maxVisible = 1;
        boolean truncated = lines.length > maxVisible;
        int drawn = Math.min(lines.length, maxVisible);
        for (int i = 0; i < drawn; i++) {
            String line = lines[i];
            // When lines were dropped, the last drawn line is shortened so that an appended
            // ellipsis fits the width, marking that more text exists.
            if (i == drawn - 1 && truncated) {
                line = trimToWord(line, f, W - 12) + "\u2026";
            }
            g.drawString(line, 6, textTop + f.getHeight(), Graphics.LEFT | Graphics.BASELINE);
            textTop += lineH;
        }

        y = textTop + 8;
        // The separator is drawn only when it and its spacing fit above the footer.
        if (y + 12 < H - footH) {
            g.setColor(0x00a2e8);
            g.fillRect(3, y, W - 6, 2);
            y += 8;
        }

        String[] menu = {Lang.aboutSite(), Lang.aboutTg(), Lang.aboutClose()};
        for (int i = 0; i < menu.length; i++) {
            // Rows that would overlap the footer are not drawn; the loop stops at the first one
            // that does not fit.
            if (y + rowH > H - footH) break;
            if (i == selectedIndex) {
                g.setColor(0x00a2e8);
                g.fillRect(3, y, W - 6, rowH);
                g.setColor(0xFFD54F);
                g.fillRect(3, y, 3, rowH);
                g.setColor(0xffffff);
            } else {
                g.setColor(0x252540);
                g.fillRect(3, y, W - 6, rowH);
                g.setColor(0xdddddd);
            }
            g.setFont(f);
            g.drawString(menu[i], 10, y + rowH / 2 + f.getHeight() / 2, Graphics.LEFT | Graphics.BASELINE);
            y += rowH + 2;
        }

        // The footer is painted last, so it covers anything drawn below H - footH.
        g.setColor(0x16213e);
        g.fillRect(0, H - footH, W, footH);
        g.setColor(0xcccccc);
        g.setFont(f);
        g.drawString("2\u2191 8\u2193 5=OK", W / 2, H - footH / 2 + f.getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
    }

    /**
     * Splits on newline characters and wraps each paragraph separately, so explicit line breaks
     * are kept; null becomes empty text, which yields one empty line. The loop runs up to i ==
     * length so the final paragraph, even an empty one after a trailing newline, is also
     * processed.
     */
    private String[] wrapText(String text, Font font, int maxWidth) {
        Vector lines = new Vector();
        if (text == null) text = "";
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '\n') {
                String para = text.substring(start, i);
                wrapParagraph(para, font, maxWidth, lines);
                start = i + 1;
            }
        }
        String[] arr = new String[lines.size()];
        lines.copyInto(arr);
        return arr;
    }

    private void wrapParagraph(String para, Font font, int maxWidth, Vector lines) {
        // An empty paragraph adds a blank line, so consecutive newlines keep their vertical gap.
        if (para.length() == 0) { lines.addElement(""); return; }
        String[] words = splitBySpaces(para);
        StringBuffer cur = new StringBuffer();
        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            // Runs of spaces produce empty words from splitBySpaces; skipping them collapses
            // multiple spaces to one.
            if (word.length() == 0) continue;
            // Greedy fill: the word joins the current line if the joined text fits maxWidth;
            // otherwise the current line is emitted and the word starts a new one.
            String test = (cur.length() == 0) ? word : cur.toString() + " " + word;
            if (font.stringWidth(test) <= maxWidth) {
                cur.setLength(0);
                cur.append(test);
            } else {
                if (cur.length() > 0) lines.addElement(cur.toString());
                // A word wider than the whole width is hard-split into the longest prefixes that
                // fit, and the remaining piece that fits becomes the start of the next line.
                if (font.stringWidth(word) > maxWidth) {
                    String part = word;
                    while (font.stringWidth(part) > maxWidth) {
                        // cut shrinks from the full length one character at a time; the cut > 1
                        // floor keeps at least one character per piece, so the loop still
                        // progresses when a single character is wider than maxWidth.
                        int cut = part.length();
                        while (cut > 1 && font.stringWidth(part.substring(0, cut)) > maxWidth) cut--;
                        lines.addElement(part.substring(0, cut));
                        part = part.substring(cut);
                    }
                    cur.setLength(0);
                    cur.append(part);
                } else {
                    cur.setLength(0);
                    cur.append(word);
                }
            }
        }
        // Flushes the last partially filled line.
        if (cur.length() > 0) lines.addElement(cur.toString());
    }

    /**
     * Returns s shortened so that s plus an ellipsis fits maxWidth, without the ellipsis itself,
     * which the caller appends. It first cuts back at spaces and trims surrounding whitespace, and
     * if no such prefix fits it falls back to cutting single characters.
     */
    private String trimToWord(String s, Font font, int maxWidth) {
        String ell = "\u2026";
        if (font.stringWidth(s + ell) <= maxWidth) return s;
        int end = s.length();
        while (end > 0) {
            String cand = s.substring(0, end);
            String trimmed = cand.trim();
            if (font.stringWidth(trimmed + ell) <= maxWidth) return trimmed;
            // Moves end to the previous space; a space at index 0, or no space at all, stops the
            // word-based search.
            int sp = s.lastIndexOf(' ', end - 1);
            if (sp <= 0) break;
            end = sp;
        }
        // Character fallback keeps at least one character, even if that character plus the
        // ellipsis is still too wide.
        end = s.length();
        while (end > 1 && font.stringWidth(s.substring(0, end) + ell) > maxWidth) end--;
        return s.substring(0, end);
    }

    /**
     * Splits only on the space character, so n spaces always give n+1 pieces, including empty ones
     * for leading, trailing or repeated spaces; for example "a  b" gives a, an empty piece, and b.
     */
    private String[] splitBySpaces(String s) {
        Vector v = new Vector();
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == ' ') {
                v.addElement(s.substring(start, i));
                start = i + 1;
            }
        }
        v.addElement(s.substring(start));
        String[] arr = new String[v.size()];
        v.copyInto(arr);
        return arr;
    }
}
