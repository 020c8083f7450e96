/*
 * Checks the offline world opened from login menu row 2: bot count, wandering, player movement, a
 * chat answered by the nearest bot, a follower turning to the player, spawn bounds and a delayed
 * chat bubble. To keep outcomes independent of the bots' random AI, the tests freeze bots by
 * pushing their next move and chat times to Long.MAX_VALUE and place them by hand. Whether a
 * bubble is visible is judged by painting the canvas into an image and reading one pixel beside
 * the text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class OfflineTest {

    @Test
    public void offlineWorldHasWanderingBotsThePlayerMovesAndTheNearestBotAnswers() throws Exception {
        LoginForm login = Emu.login();
        Emu.select(login, 2);
        final OfflineCanvas world = Emu.waitFor(OfflineCanvas.class);
        final Hashtable bots = (Hashtable) Emu.get(world, "bots");
        assertEquals(ScreenInfo.getBotCount(), bots.size());
        // Positions are snapshotted as x,y strings, so Hashtable.equals compares values and any
        // move by any bot counts as wandering.
        final Hashtable start = positions(bots);
        Emu.waitUntil("bots wander", new Emu.Check() {
            public boolean ok() {
                return !positions(bots).equals(start);
            }
        });

        for (Enumeration e = bots.elements(); e.hasMoreElements();) {
            BotData b = (BotData) e.nextElement(); // hold the world still, so one bot is the nearest
            b.isMoving = b.isFollower = false;
            // Long.MAX_VALUE times are never reached by the clock, so no bot moves or talks on its
            // own from here.
            b.nextMoveTime = b.nextChatTime = Long.MAX_VALUE;
        }
        Thread.sleep(300); // let the AI tick that may be running end
        for (Enumeration e = bots.elements(); e.hasMoreElements();) {
            BotData b = (BotData) e.nextElement(); // park the bots far away, out of the player's path
            // At 1700,1300 the bots stay inside the 1800 by 1400 world checked below, yet far from
            // the player's start.
            b.x = 1700;
            b.y = 1300;
        }
        int x = (Integer) Emu.get(world, "playerX");
        // The key is held rather than tapped, so the game's movement loop sees it down for 300 ms.
        Emu.hold(world, Settings.getKeyRight(), 300);
        assertTrue((Integer) Emu.get(world, "playerX") > x);

        final BotData near = (BotData) bots.elements().nextElement();
        near.x = (Integer) Emu.get(world, "playerX") + 30;
        near.y = (Integer) Emu.get(world, "playerY") + 30;
        // The canvas is asked which bot it will treat as nearest, so the answer is awaited from
        // that bot's name rather than assumed to be near.
        final BotData answering = (BotData) Emu.invoke(world, "findNearestBot");
        Emu.command(world, Lang.gChat());
        // Non-Latin text checks that the message survives the text box and the bot's echo
        // unchanged.
        Emu.answer("привет");
        assertEquals("привет", Emu.get(world, "myMessage"));
        final Hashtable said = (Hashtable) Emu.get(world, "botMessages");
        Emu.waitUntil("the nearest bot answers", new Emu.Check() {
            public boolean ok() {
                MessageData m = (MessageData) said.get(answering.name);
                return m != null && "привет".equals(m.text);
            }
        });

        // An end time of Long.MAX_VALUE keeps the bot a follower; moving it to 1000,1000 forces it
        // to pick a new target, which must land within 30 of the player's x.
        near.isFollower = true;
        near.followerEndTime = Long.MAX_VALUE;
        near.x = 1000;
        near.y = 1000;
        Emu.waitUntil("a follower heads for the player", new Emu.Check() {
            public boolean ok() throws Exception {
                return Math.abs(near.targetX - (Integer) Emu.get(world, "playerX")) <= 30;
            }
        });

        Emu.command(world, Command.BACK);
        Emu.waitFor(LoginForm.class);
    }

    @Test
    public void botsSpawnWhollyInsideTheWorldAndADelayedAnswerShowsOnlyFromItsTime() throws Exception {
        LoginForm login = Emu.login();
        Emu.select(login, 2);
        OfflineCanvas world = Emu.waitFor(OfflineCanvas.class);
        Hashtable bots = (Hashtable) Emu.get(world, "bots");
        int size = (Integer) Emu.get(world, "playerSize");
        bots.clear();
        // Every bot spawned here must lie wholly inside 20..1800 by 20..1400; with a size of 20,
        // for example, x may be at most 1780.
        Emu.invoke(world, "spawnBots", 3000);
        for (Enumeration e = bots.elements(); e.hasMoreElements();) {
            BotData b = (BotData) e.nextElement();
            assertTrue(b.x + "," + b.y, b.x >= 20 && b.y >= 20 && b.x + size <= 1800 && b.y + size <= 1400);
        }

        BotData b = (BotData) bots.elements().nextElement();
        // Clearing the table leaves b as the only bot, so no other bot or bubble can cover the
        // sampled pixel.
        bots.clear();
        b.x = (Integer) Emu.get(world, "playerX") + 40;
        b.y = (Integer) Emu.get(world, "playerY") + 60;
        b.nextMoveTime = Long.MAX_VALUE;
        b.nextChatTime = Long.MAX_VALUE;
        bots.put(b.name, b);
        long answerAt = System.currentTimeMillis() + 1500;
        ((Hashtable) Emu.get(world, "botMessages")).put(b.name, new MessageData("..........", answerAt));
        assertFalse(bubbleShown(world, b));
        while (System.currentTimeMillis() < answerAt + 100) Thread.sleep(20);
        assertTrue(bubbleShown(world, b));
        Emu.command(world, Command.BACK);
    }

    /** Paints the world and looks for the white bubble just left of the bot's text. */
    private static boolean bubbleShown(OfflineCanvas world, BotData b) throws Exception {
        // Each paint moves the camera part of the way, so repeated paints let it settle before
        // camX and camY are read.
        for (int i = 0; i < 30; i++) Emu.render(world); // let the camera settle
        Image shot = Emu.render(world);
        Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int size = (Integer) Emu.get(world, "playerSize");
        // Bot screen x plus half its size gives its centre; half the text width back gives the
        // text's left edge, and 2 more steps into the bubble's padding, e.g. b.x 500, camX 400,
        // size 20, width 40 gives 100 + 10 - 20 - 2 = 88.
        int x = b.x - (Integer) Emu.get(world, "camX") + size / 2 - f.stringWidth("..........") / 2 - 2;
        int y = b.y - (Integer) Emu.get(world, "camY") - f.getHeight() / 2 - 10;
        return Emu.pixel(shot, x, y) == 0xFFFFFF;
    }

    private static Hashtable positions(Hashtable bots) {
        Hashtable p = new Hashtable();
        for (Enumeration e = bots.elements(); e.hasMoreElements();) {
            BotData b = (BotData) e.nextElement();
            p.put(b.name, b.x + "," + b.y);
        }
        return p;
    }
}
