/*
 * Drives the whole program from its main method. startMain runs main on its own thread and polls
 * the open windows for the showing DisplayModeDialog. start then sets the list and boxes on the
 * event thread, clicks OK, and finds the running ParticleAnim as a key listener of a showing
 * frame. Tests then send keys through key and read the program's fields and the screen. The shared
 * anim field links these steps to the quit teardown, which presses escape while the program still
 * runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

/**
 * Starts the program through ParticleAnim.main, answers its start-up dialog through the dialog's
 * controls and sends keys to its frames as key events.
 */
public class ParticleAnimTest {

    /**
     * Set by start and read by key, screenHas and quit; a test that starts the program several
     * times sets it back to null after each run.
     */
    ParticleAnim anim;

    @After
    public void quit() throws Exception {
        // Escape ends the program; the wait then holds until neither frame is displayable, so the
        // next test starts with no frames left over.
        if(anim != null && anim.running){
            key(KeyEvent.VK_ESCAPE);
            waitUntil(() -> !anim.gf.getWindowMode().isDisplayable() && !anim.gf.getFullScreenMode().isDisplayable());
        }
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // One 20-second deadline for every wait; the condition is polled every 20 ms and the test
        // fails with "timed out" once the deadline passes.
        long end = System.currentTimeMillis() + 20000;
        while(!condition.getAsBoolean()){
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Runs main in its own thread and returns its dialog once it is showing. */
    static Thread startMain(DisplayModeDialog[] dialog) throws Exception {
        // main blocks while its modal dialog shows, so it runs on its own thread and the test can
        // answer the dialog.
        Thread main = new Thread(() -> ParticleAnim.main(new String[0]));
        main.start();
        waitUntil(() -> {
            for(Window w : Window.getWindows()){
                // The array slot hands the dialog found inside the lambda back to the caller.
                if(w instanceof DisplayModeDialog && w.isShowing())dialog[0] = (DisplayModeDialog)w;
            }
            return dialog[0] != null;
        });
        return main;
    }

    static void click(Button button) throws Exception {
        // The ActionEvent goes straight to the button's listeners, here the dialog's
        // actionPerformed; invokeAndWait returns only after it has been handled.
        EventQueue.invokeAndWait(() -> button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getActionCommand())));
    }

    ParticleAnim start(boolean fullScreen, boolean acceleration, boolean buffers) throws Exception {
        DisplayModeDialog[] dialog = new DisplayModeDialog[1];
        Thread main = startMain(dialog);
        DisplayModeDialog d = dialog[0];
        EventQueue.invokeAndWait(() -> {
            // The last listed mode is chosen; 295 checks that the program ends up using that very
            // DisplayMode object.
            d.modeList.select(d.getDisplayModes().length - 1);
            d.fullScreenBox.setState(fullScreen);
            d.hwAccelerationBox.setState(acceleration);
            d.buffersBox.setState(buffers);
        });
        click(d.okButton);
        main.join(20000);
        // OK disposes the dialog, so it must no longer be displayable.
        assertFalse(d.isDisplayable());
        for(Frame f : Frame.getFrames()){
            if(!f.isShowing())continue;
            // The program is reached through its key listener on whichever frame is showing.
            for(KeyListener l : f.getKeyListeners()){
                if(l instanceof ParticleAnim)anim = (ParticleAnim)l;
            }
        }
        assertNotNull("no frame of the program is showing", anim);
        assertSame(d.getDisplayModes()[d.getDisplayModes().length - 1], anim.currentDM);
        return anim;
    }

    void key(int code) throws Exception {
        Frame frame = anim.gf.currentFrame;
        // Keys are sent as KEY_RELEASED events on the event thread and invokeAndWait waits for the
        // listener, so assertions made right after key see its effect.
        EventQueue.invokeAndWait(() -> frame.dispatchEvent(new KeyEvent(frame, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED)));
    }

    /** Presses space and waits for the render loop to apply the next mode. */
    void applyNextMode() throws Exception {
        key(KeyEvent.VK_SPACE);
        // Space only asks for the change; the wait holds until the current mode string has caught
        // up with the new one.
        waitUntil(() -> anim.currentModeString.string.equals(anim.newModeString.string));
    }

    static boolean renderThreadRunning(){
        // The render thread is recognised by any thread stack that contains ParticleAnim.run.
        for(StackTraceElement[] stack : Thread.getAllStackTraces().values()){
            for(StackTraceElement e : stack){
                if(e.getClassName().equals("ParticleAnim") && e.getMethodName().equals("run"))return true;
            }
        }
        return false;
    }

    @Test
    public void okShowsChosenModeFullScreenOrWindowedInMappedRenderMode() throws Exception {
        // Each row is full screen, acceleration and buffers, and row i expects renderModes[i]:
        // windowed with both on gives BUFFER_STRATEGY_TRIPLE, full screen without buffers gives
        // BUFFER_STRATEGY, windowed without acceleration gives BACKBUFFER, full screen with
        // neither gives NO_BUFFER.
        boolean[][] boxes = {{false, true, true}, {true, true, false}, {false, false, true}, {true, false, false}};
        int[] renderModes = {GameFrame.BUFFER_STRATEGY_TRIPLE, GameFrame.BUFFER_STRATEGY, GameFrame.BACKBUFFER, GameFrame.NO_BUFFER};
        for(int i=0;i<boxes.length;i++){
            start(boxes[i][0], boxes[i][1], boxes[i][2]);
            assertEquals(renderModes[i], anim.renderMode);
            Frame shown = boxes[i][0] ? anim.gf.getFullScreenMode() : anim.gf.getWindowMode();
            assertSame(shown, anim.gf.currentFrame);
            assertTrue(shown.isShowing());
            // The device's full-screen window is the full-screen frame only in full-screen runs
            // and null otherwise.
            assertEquals(boxes[i][0] ? shown : null, anim.gf.gd.getFullScreenWindow());
            assertEquals(anim.getModeDescription(anim.currentDM, boxes[i][0], renderModes[i]), anim.currentModeString.string);
            // Quitting here lets the next row start a fresh program; clearing anim keeps the
            // @After from quitting again.
            quit();
            anim = null;
        }
    }

    @Test
    public void cancelAndCloseBoxShowNothingAndStartNoRenderThread() throws Exception {
        // Pass 0 uses the Cancel button and pass 1 the close box; both must leave dialogCancelled
        // true and end main.
        for(int i=0;i<2;i++){
            DisplayModeDialog[] dialog = new DisplayModeDialog[1];
            Thread main = startMain(dialog);
            DisplayModeDialog d = dialog[0];
            if(i == 0){
                click(d.cancelButton);
            }else{
                EventQueue.invokeAndWait(() -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)));
            }
            main.join(20000);
            assertFalse(main.isAlive());
            assertTrue(d.dialogCancelled());
            // Nothing may be left open, and no render thread may have been started.
            for(Window w : Window.getWindows()){
                assertFalse(w.isDisplayable());
            }
            assertFalse(renderThreadRunning());
        }
    }

    @Test
    public void escapeEndsLoopAndDisposesFrames() throws Exception {
        start(true, true, true);
        // Waiting for the loop first makes sure escape ends a loop that was really running.
        waitUntil(ParticleAnimTest::renderThreadRunning);
        key(KeyEvent.VK_ESCAPE);
        waitUntil(() -> !renderThreadRunning());
        assertFalse(anim.gf.getWindowMode().isDisplayable());
        assertFalse(anim.gf.getFullScreenMode().isDisplayable());
    }

    @Test
    public void keysChangeOverlayAndSpaceAppliesNextMode() throws Exception {
        start(false, true, true);
        String windowed3 = anim.currentModeString.string;

        key(KeyEvent.VK_PAGE_UP);
        key(KeyEvent.VK_PAGE_UP);
        key(KeyEvent.VK_PAGE_DOWN);
        // With the target starting at 30, two page-ups and one page-down give 30 + 1 + 1 - 1 = 31.
        assertEquals("31", anim.targetFPSString.string);

        String[] imageTypes = {"Masked AutoImage", "VolatileImage", "FullAlpha AutoImage", "Accelerated FullAlpha", "AutoImage"};
        // Enter cycles the image type in this order; five types and five presses bring it back to
        // where it started.
        for(String imageType : imageTypes){
            key(KeyEvent.VK_ENTER);
            assertEquals(imageType, anim.imageTypeString.string);
        }

        key(KeyEvent.VK_A);
        assertEquals("ON", anim.compositeString.string);
        key(KeyEvent.VK_A);
        assertEquals("OFF", anim.compositeString.string);
        key(KeyEvent.VK_F1);
        // A single F1 press leaves help hidden.
        assertFalse(anim.showingHelp);

        int modes = anim.displayModes.length;
        int index = anim.dmIndex;
        key(KeyEvent.VK_UP);
        // Up and down wrap the mode index: with 5 modes and index 0, up gives 1 and two downs then
        // give 4.
        assertEquals((index + 1) % modes, anim.dmIndex);
        key(KeyEvent.VK_DOWN);
        key(KeyEvent.VK_DOWN);
        assertEquals((index - 1 + modes) % modes, anim.dmIndex);
        // This up brings the index back to where it started, so currentDM stays the mode that is
        // described next.
        key(KeyEvent.VK_UP);

        // Nothing changes before space.
        key(KeyEvent.VK_F);
        // F switches to full screen and left steps the render mode down from triple buffering to
        // BUFFER_STRATEGY, changing only the pending mode.
        key(KeyEvent.VK_LEFT);
        String full2 = anim.getModeDescription(anim.currentDM, true, GameFrame.BUFFER_STRATEGY);
        assertEquals(full2, anim.newModeString.string);
        assertEquals(windowed3, anim.currentModeString.string);
        assertSame(anim.gf.getWindowMode(), anim.gf.currentFrame);

        applyNextMode();
        assertEquals(full2, anim.currentModeString.string);
        assertSame(anim.gf.getFullScreenMode(), anim.gf.currentFrame);
        assertEquals(GameFrame.BUFFER_STRATEGY, anim.renderMode);

        key(KeyEvent.VK_F);
        // F goes back to windowed, and two rights from BUFFER_STRATEGY reach mode 4, which uses no
        // software back buffer.
        key(KeyEvent.VK_RIGHT);
        key(KeyEvent.VK_RIGHT);
        applyNextMode();
        assertEquals(anim.getModeDescription(anim.currentDM, false, 4), anim.currentModeString.string);
        assertSame(anim.gf.getWindowMode(), anim.gf.currentFrame);
        assertTrue(anim.gf.getWindowMode().isShowing());
        assertFalse(anim.gf.getFullScreenMode().isShowing());
        assertEquals(4, anim.renderMode);
        assertFalse(anim.gf.softwareBackBuffer);

        // Left stops at no buffer.
        for(int i=0;i<5;i++)key(KeyEvent.VK_LEFT);
        // Five lefts from mode 4 would go past NO_BUFFER, but it stays there.
        assertEquals(GameFrame.NO_BUFFER, anim.newRenderMode);
        // One step up from NO_BUFFER is BACKBUFFER, the mode with a software back buffer.
        key(KeyEvent.VK_RIGHT);
        applyNextMode();
        assertEquals(GameFrame.BACKBUFFER, anim.renderMode);
        assertTrue(anim.gf.softwareBackBuffer);
        assertNotNull(anim.gf.backBuffer);

        // In a software mode a VolatileImage is not drawn: the warning stands in for the
        // particles.
        waitUntil(() -> anim.particleCount > 0);
        int height = anim.currentDM.getHeight();
        Rectangle all = new Rectangle(0, 0, anim.currentDM.getWidth(), height);
        // The warning band is 400 wide and 20 high, from 15 above the vertical middle.
        Rectangle warning = new Rectangle(0, height / 2 - 15, 400, 20);
        assertTrue(screenHas(new Color(0xe0e0ff), all));
        key(KeyEvent.VK_ENTER);
        // From AutoImage, two presses pass Masked AutoImage and reach VolatileImage.
        key(KeyEvent.VK_ENTER);
        assertEquals("VolatileImage", anim.imageTypeString.string);
        // Gives the render loop half a second to draw frames with the new image type.
        Thread.sleep(500);
        assertFalse(screenHas(new Color(0xe0e0ff), all));
        assertTrue(screenHas(Color.red, warning));
    }

    /** Whether the given part of the frame's drawing area shows the colour. */
    boolean screenHas(Color color, Rectangle part) throws Exception {
        Frame frame = anim.gf.currentFrame;
        Rectangle onScreen = new Rectangle(part);
        onScreen.translate(frame.getLocationOnScreen().x + frame.getInsets().left, frame.getLocationOnScreen().y + frame.getInsets().top);
        BufferedImage shot = new Robot().createScreenCapture(onScreen);
        for(int y=0;y<shot.getHeight();y++){
            for(int x=0;x<shot.getWidth();x++){
                // Alpha is masked off and one exactly matching pixel anywhere in the part is
                // enough.
                if((shot.getRGB(x, y) & 0xffffff) == (color.getRGB() & 0xffffff))return true;
            }
        }
        return false;
    }

    @Test
    public void particleCountFollowsTarget() throws Exception {
        start(false, true, true);
        // The frame rate is above the target of 30, so particles are added.
        waitUntil(() -> anim.particleCount >= 100);
        // The overlay shows the exact particle count.
        assertEquals(Integer.toString(anim.particleCount), anim.particleCountString.string);
        assertTrue(Integer.parseInt(anim.fpsString.string) > 0);

        // With the target far above the frame rate they are removed again.
        int above = anim.averageFPS * 2 + 100;
        while(anim.targetFPS < above)key(KeyEvent.VK_PAGE_UP);
        int count = anim.particleCount;
        // Particles must drop below half the count taken before the target was raised.
        waitUntil(() -> anim.particleCount < count / 2);
    }
}
