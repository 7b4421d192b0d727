/*
 * Checks Particle motion against the arena that Particle.init builds from a 200x100 mode and a
 * 16x16 sprite. One test traces gravity and reflection at all four edges, the other checks that
 * successive particles take successive angles, wrapping from the last angle back to zero.
 */
import static org.junit.Assert.assertEquals;

import java.awt.DisplayMode;
import java.awt.image.BufferedImage;

import org.junit.Before;
import org.junit.Test;

public class ParticleTest {

    @Before
    public void init(){
        // A 200x100 mode with a 16x16 sprite gives an arena of 184x84.
        Particle.init(new DisplayMode(200, 100, 32, 60), GameFrame.getScreenDevice().getDefaultConfiguration(), new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
    }

    @Test
    public void gravityAndReflectionAtEachEdge(){
        // Angle 0 gives a particle at the arena centre, 184/2 = 92 and 84/2 = 42, moving with dy
        // 5; one update adds 0.2 to dy first, then moves y to 47.2.
        Particle.nextAngle = 0;
        Particle p = new Particle(null);
        assertEquals(92, p.x, 0);
        assertEquals(42, p.y, 0);
        p.update();
        assertEquals(5.2f, p.dy, 1e-4);
        assertEquals(47.2f, p.y, 1e-4);

        // x 1 - 3 = -2 reflects off 0 to 2 with dx flipped; dy becomes -2.8, y reaches -1.8 and
        // reflects to 1.8.
        p.x = 1; p.dx = -3;
        p.y = 1; p.dy = -3;
        p.update();
        assertEquals(2, p.x, 1e-4);
        assertEquals(3, p.dx, 1e-4);
        assertEquals(1.8f, p.y, 1e-4);
        assertEquals(2.8f, p.dy, 1e-4);

        // x 183 + 3 = 186 reflects off 184 to 182; dy becomes 3.2, y reaches 86.2 and reflects to
        // 84 - 2.2 = 81.8 with dy flipped.
        p.x = 183; p.dx = 3;
        p.y = 83; p.dy = 3;
        p.update();
        assertEquals(182, p.x, 1e-4);
        assertEquals(-3, p.dx, 1e-4);
        assertEquals(81.8f, p.y, 1e-4);
        assertEquals(-3.2f, p.dy, 1e-4);
    }

    @Test
    public void successiveParticlesTakeSuccessiveDirections(){
        // The last angle is one step short of a full turn, so last gets dx -5 sin(step), and the
        // next particle wraps to angle 0.
        Particle.nextAngle = Particle.NUM_ANGLES - 1;
        Particle last = new Particle(null);
        Particle first = new Particle(last);
        Particle second = new Particle(first);
        double step = 2 * Math.PI / Particle.NUM_ANGLES;
        assertEquals(-5 * Math.sin(step), last.dx, 1e-4);
        assertEquals(5 * Math.cos(step), last.dy, 1e-4);
        assertEquals(0, first.dx, 1e-4);
        assertEquals(5, first.dy, 1e-4);
        assertEquals(5 * Math.sin(step), second.dx, 1e-4);
        assertEquals(5 * Math.cos(step), second.dy, 1e-4);
    }
}
