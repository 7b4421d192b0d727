/*
 * Shows one GameFrame windowed at 320x240 in each of three render modes in turn, fills a frame
 * with a colour between startRender and endRender, and reads a pixel back from the screen with
 * Robot. The second test checks that show and dispose throw IllegalStateException between
 * startRender and endRender. The @After dispose runs after every test on the shared frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.DisplayMode;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Robot;

import org.junit.After;
import org.junit.Test;

public class GameFrameTest {

    GameFrame gf = new GameFrame();
    DisplayMode dm = new DisplayMode(320, 240, 32, 60);

    @After
    public void dispose(){
        gf.dispose();
    }

    /** Draws one frame in the colour and reads it back from the screen inside the window. */
    void drawAndCheck(Color color) throws Exception {
        Graphics g = gf.startRender();
        g.setColor(color);
        g.fillRect(0, 0, dm.getWidth(), dm.getHeight());
        gf.endRender();
        Frame frame = gf.getWindowMode();
        Point p = frame.getLocationOnScreen();
        // Gives the screen time to show the finished frame before Robot samples it.
        Thread.sleep(100);
        // The pixel 50,50 is offset by the insets so it lands inside the drawing area rather than
        // on the window border.
        assertEquals(color, new Robot().getPixelColor(p.x + frame.getInsets().left + 50, p.y + frame.getInsets().top + 50));
    }

    @Test
    public void showsWindowInEachRenderModeAndDrawsThroughStartAndEndRender() throws Exception {
        gf.show(dm, false, GameFrame.BACKBUFFER);
        Frame frame = gf.getWindowMode();
        assertTrue(frame.isShowing());
        assertEquals(dm.getWidth(), frame.getWidth());
        assertEquals(dm.getHeight(), frame.getHeight());
        assertNotNull(gf.backBuffer);
        drawAndCheck(Color.red);

        // show is called again on the same GameFrame, so the frame taken at 179 is still the one
        // whose buffer strategy gf.bs must match.
        gf.show(dm, false, GameFrame.BUFFER_STRATEGY);
        assertNull(gf.backBuffer);
        assertSame(frame.getBufferStrategy(), gf.bs);
        drawAndCheck(Color.green);

        gf.show(dm, false, GameFrame.NO_BUFFER);
        drawAndCheck(Color.blue);
    }

    @Test
    public void showAndDisposeRefusedPartWayThroughAFrame(){
        gf.show(dm, false, GameFrame.BUFFER_STRATEGY);
        gf.startRender();
        try{
            gf.show(dm, false, GameFrame.BACKBUFFER);
            fail("show part way through a frame");
        }catch(IllegalStateException e){}
        try{
            gf.dispose();
            fail("dispose part way through a frame");
        }catch(IllegalStateException e){}
        // Ending the frame lets the @After dispose go through, since dispose is refused part way
        // through a frame.
        gf.endRender();
    }
}
