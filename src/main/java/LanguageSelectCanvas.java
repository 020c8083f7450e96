/*
 * Lets the user choose between two languages with UP/DOWN or keys 2/8, and confirm with FIRE, key
 * 5 or the OK command, all of which call apply. apply stores the choice in Lang and then either
 * hands control back to the midlet on first run or opens a new SettingsForm. paint draws a title
 * bar, two highlighted rows with a label and a code each, and a hint line at the bottom.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Language select screen (RU / EN) with 2 large buttons.
 * Used both at first run and from Settings.
 */
public class LanguageSelectCanvas extends Canvas implements CommandListener {

    private MyMidlet midlet;
    /**
     * Clamped to 0..1 by keyPressed, and it starts at 0 whatever language is currently set.
     */
    private int selectedIndex = 0;   // 0 = RU, 1 = EN
    /**
     * Decides where apply goes next: midlet.onLanguageChosen when true, a new SettingsForm
     * otherwise.
     */
    private boolean firstRun;

    public LanguageSelectCanvas(MyMidlet midlet, boolean firstRun) {
        this.midlet = midlet;
        this.firstRun = firstRun;
        setFullScreenMode(true);
        this.selectedIndex = 0;

        // The OK label is read from Lang when the canvas is built, so it shows the language active
        // at that moment.
        addCommand(new Command(Lang.ok(), Command.OK, 1));
        setCommandListener(this);
    }

    protected void keyPressed(int keyCode) {
        int action = 0;
        // If getGameAction throws, action stays 0 and only the numeric key checks can match.
        try { action = getGameAction(keyCode); } catch (Exception e) {}
        if (keyCode == Canvas.KEY_NUM2 || action == Canvas.UP) {
            selectedIndex--;
            if (selectedIndex < 0) selectedIndex = 0;
        } else if (keyCode == Canvas.KEY_NUM8 || action == Canvas.DOWN) {
            selectedIndex++;
            if (selectedIndex > 1) selectedIndex = 1;
        } else if (keyCode == Canvas.KEY_NUM5 || action == Canvas.FIRE) {
            apply();
        }
        repaint();
    }

    /**
     * Index 0 sets Lang.RU and anything else sets Lang.EN. On first run control goes back to the
     * midlet. Otherwise a new SettingsForm is shown.
     */
    private void apply() {
        Lang.set(selectedIndex == 0 ? Lang.RU : Lang.EN);
        if (firstRun) {
            midlet.onLanguageChosen();
        } else {
            midlet.getDisplay().setCurrent(new SettingsForm(midlet));
        }
    }

    public void commandAction(Command cmd, Displayable d) {
        apply();
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        Font fontSm = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font fontLg = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        int titleH = fontLg.getHeight() + 12;
        int rowH   = fontSm.getHeight() + 8;

        g.setColor(0x1A1A2E);
        g.fillRect(0, 0, w, h);

        g.setColor(0x16213E);
        g.fillRect(0, 0, w, titleH);
        g.setColor(0x00A2E8);
        g.fillRect(0, titleH - 2, w, 2);
        g.setColor(0xFFD54F);
        g.setFont(fontLg);
        g.drawString(Lang.langTitle(), w / 2, titleH / 2 + fontLg.getHeight() / 2,
                     Graphics.HCENTER | Graphics.BASELINE);

        int y = titleH + 30;

        String[] labels = { Lang.langRu(), Lang.langEn() };
        String[] codes  = { "RU", "EN" };
        for (int i = 0; i < labels.length; i++) {
            boolean sel = (i == selectedIndex);
            // Each button is one small-font height taller than rowH, and both texts sit in its
            // upper rowH part. For example, a 14 px font gives rowH 22 and buttons 36 px tall.
            int rh = rowH + fontSm.getHeight();
            if (sel) {
                g.setColor(0x00A2E8);
                g.fillRect(3, y, w - 6, rh);
                g.setColor(0xFFD54F);
                g.fillRect(3, y, 3, rh);
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(0x252540);
                g.fillRect(3, y, w - 6, rh);
                g.setColor(0xDDDDDD);
            }
            g.setFont(fontLg);
            g.drawString(labels[i], 12, y + rowH / 2 + fontLg.getHeight() / 2,
                         Graphics.LEFT | Graphics.BASELINE);
            g.setFont(fontSm);
            g.setColor(sel ? 0xCCE8FF : 0x888888);
            // The code is right-aligned 12 px from the edge and drawn lighter on the selected row.
            g.drawString(codes[i], w - 12, y + rowH / 2 + fontSm.getHeight() / 2,
                         Graphics.RIGHT | Graphics.BASELINE);
            // Buttons are spaced 6 px apart.
            y += rh + 6;
        }

        g.setFont(fontSm);
        g.setColor(0xCCCCCC);
        // The hint's baseline sits 6 px above the bottom edge.
        g.drawString(Lang.langHint(), w / 2, h - 6, Graphics.HCENTER | Graphics.BASELINE);
    }
}
