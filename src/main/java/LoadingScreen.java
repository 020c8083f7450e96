/*
 * Full-screen loading canvas. A thread running run() advances two tick counters and repaints about
 * every 50 ms, while another thread reports stages through setProgress and setStatus. paint draws
 * a header, the title, a progress bar with its percentage, the status with cycling dots, and a
 * block sliding along the bottom edge. finish stops the loop, then runs the completion callback if
 * one is set.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class LoadingScreen extends Canvas implements Runnable {
    private MyMidlet midlet;
    private String title;
    private String statusText;
    private int progress;
    /**
     * These flags are volatile because finish is called from a different thread than the one
     * looping in run.
     */
    private volatile boolean running = true;
    private volatile boolean finished = false;
    private Runnable onComplete;
    private int dotsTick = 0;
    private int animTick = 0;

    public LoadingScreen(MyMidlet midlet, String title, String statusText) {
        this.midlet = midlet;
        this.title = title;
        this.statusText = statusText;
        this.progress = 0;
        setFullScreenMode(true);
    }

    public void setProgress(int p) {
        // Clamps to 0..100 so the filled width never leaves the bar; 150 becomes 100 and -5
        // becomes 0.
        progress = p < 0 ? 0 : (p > 100 ? 100 : p);
        repaint();
    }

    public void setStatus(String s) {
        statusText = s;
        repaint();
    }

    public void setOnComplete(Runnable r) {
        onComplete = r;
    }

    public void finish() {
        finished = true;
        running = false;
        // The callback runs on whichever thread calls finish, after the loop flag is cleared.
        if (onComplete != null) onComplete.run();
    }

    protected void keyPressed(int keyCode) {
    }

    public void run() {
        while (running) {
            try {
                dotsTick++;
                animTick++;
                repaint();
                // serviceRepaints waits for the pending paint, so each frame is drawn before the
                // sleep.
                serviceRepaints();
                Thread.sleep(50);
            } catch (Exception e) {
                // An interrupt or any other error ends the animation for good.
                break;
            }
        }
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        Font fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font fontLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        int topBarH = fontLarge.getHeight() + 6;

        g.setColor(0x1A1A2E);
        g.fillRect(0, 0, w, h);

        g.setColor(0x16213E);
        g.fillRect(0, 0, w, topBarH);

        g.setColor(0x00A2E8);
        g.fillRect(0, topBarH - 2, w, 2);

        g.setFont(fontLarge);
        g.setColor(0xFFD54F);
        g.drawString("JAVABLOX", w / 2, topBarH / 2 + fontLarge.getHeight() / 2, Graphics.HCENTER | Graphics.BOTTOM);

        g.setFont(fontLarge);
        g.setColor(0xFFFFFF);
        g.drawString(title, w / 2, h / 2 - 30, Graphics.HCENTER | Graphics.BOTTOM);

        int barW = w - 40;
        // Side margins shrink on narrow screens: w=240 gives 200, w=90 gives 50 then 70, w=40
        // gives 0, then 20, then 30.
        if (barW < 60) barW = w - 20;
        if (barW < 40) barW = w - 10;
        int barH = 12;
        int barX = (w - barW) / 2;
        int barY = h / 2;

        g.setColor(0x252540);
        g.fillRect(barX, barY, barW, barH);

        // The fill is proportional; barW 200 at 37% gives 74 px.
        int fillW = (barW * progress) / 100;
        if (fillW > 0) {
            g.setColor(0x00A2E8);
            g.fillRect(barX, barY, fillW, barH);
        }

        g.setColor(0x00A2E8);
        g.drawRect(barX, barY, barW, barH);

        g.setFont(fontSmall);
        g.setColor(0xFFFFFF);
        g.drawString(progress + "%", w / 2, barY + barH + 15, Graphics.HCENTER | Graphics.BOTTOM);

        // The dot count steps every 4 ticks, about 200 ms, through 0, 1, 2, 3 and back to 0.
        int dots = (dotsTick / 4) % 4;
        String dotsStr = "";
        for (int i = 0; i < dots; i++) dotsStr += ".";
        g.setColor(0xCCCCCC);
        g.drawString(statusText + dotsStr, w / 2, barY + barH + 35, Graphics.HCENTER | Graphics.BOTTOM);

        g.setColor(0x16213E);
        g.fillRect(0, h - 4, w, 4);

        // The 20 px block moves 4 px per tick with period w+20, so at w=240 its x runs from -20,
        // off-screen left, up to 236.
        int anim = (animTick * 4) % (w + 20) - 20;
        g.setColor(0x00A2E8);
        g.fillRect(anim, h - 4, 20, 4);
    }
}
