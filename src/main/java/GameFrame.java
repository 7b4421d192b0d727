/*
 * Owns two AWT frames for one screen device, a decorated window and an undecorated full-screen
 * frame with a hidden cursor, and routes drawing to whichever one show last selected. show
 * switches device state (full-screen window, display mode) with half-second pauses between steps.
 * It then prepares one of three drawing targets: the frame's own Graphics, an off-screen
 * compatible image, or a BufferStrategy with the requested buffer count. Each frame of drawing is
 * a startRender/endRender pair sharing the rendering flag and activeGraphics. show must run before
 * the first startRender, and neither show nor dispose may be called between the pair.
 */
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferStrategy;
import java.awt.image.BufferedImage;

public class GameFrame {
    
    /**
     * Taken from the current frame at the end of show; endRender uses it only when
     * softwareBackBuffer is false.
     */
    BufferStrategy bs;
    Frame currentFrame;
    
    /**
     * True for modes 0 and 1, where drawing goes through plain Graphics instead of a
     * BufferStrategy; backBuffer then tells which of the two is in use.
     */
    boolean softwareBackBuffer = false;
    BufferedImage backBuffer;

    
    
    /**
     * Render modes passed to show; any value of 2 or more is used directly as the BufferStrategy
     * buffer count, so 3 asks for triple buffering.
     */
    public static final int NO_BUFFER = 0;
    public static final int BACKBUFFER = 1;
    public static final int BUFFER_STRATEGY = 2;
    public static final int BUFFER_STRATEGY_TRIPLE = 3;
    
    public final GraphicsDevice gd;
    
    /**
     * Set once by the static block: a fully transparent custom cursor, or null when the toolkit
     * reports no usable cursor size.
     */
    static Cursor nullCursor;
    
    Frame window;
    Frame full;
    
    /**
     * Captured at construction so that leaving full screen can restore the mode the device had
     * before any change.
     */
    final DisplayMode initialDisplayMode;
    
    public GameFrame(){
        this(null);
    }

    public GameFrame(GraphicsDevice gd){
        // A null device falls back to the default screen device of the local graphics environment.
        if(gd == null)gd = getScreenDevice();
        
        this.gd = gd;
        initialDisplayMode = gd.getDisplayMode();

        window = createFrame();
        full = createFrame();
        full.setUndecorated(true);
        full.setCursor(nullCursor);
        
    }

    /**
     * Every value at or below NO_BUFFER reads as no buffer, and any value above BACKBUFFER is
     * printed as a count, so 5 gives "BufferStrategy with 5 buffers".
     */
    public static String getRenderModeName(int renderMode){
        if(renderMode <= NO_BUFFER)return "No Back Buffer";
        if(renderMode == BACKBUFFER)return "Software Back Buffer";
        return "BufferStrategy with "+renderMode+" buffers";
    }

    /**
     * Both frames ignore repaint events because all drawing is driven through
     * startRender/endRender, and they use no layout manager.
     */
    private Frame createFrame(){
        Frame frame = new Frame();
        frame.setIgnoreRepaint(true);
        frame.setResizable(false);
        frame.setLayout(null);
        return frame;
    }
    
    public Frame getWindowMode(){
        return window;
    }
    
    public Frame getFullScreenMode(){
        return full;
    }
    
    /**
     * Each listener is registered on both frames so the same handler keeps receiving events
     * whichever frame show makes visible.
     */
    public void addKeyListener(KeyListener l){
        window.addKeyListener(l);
        full.addKeyListener(l);
    }
    public void addMouseListener(MouseListener l){
        window.addMouseListener(l);
        full.addMouseListener(l);
    }
    public void addMouseMotionListener(MouseMotionListener l){
        window.addMouseMotionListener(l);
        full.addMouseMotionListener(l);
    }

    /*
     * if fullscreen is true, then the 'full' frame is used.
     * if fullscreen is false, then the 'window' frame is used
     */
    
    public void show(DisplayMode dm, boolean fullscreen, int renderMode){
        
        // Throwing here keeps the frame, back buffer and strategy from being swapped while
        // activeGraphics still points into the old target.
        if(rendering){
            throw new IllegalStateException("show can not be called part way through rendering a frame");
        }
        
        // Null means keep the device's current mode, which in windowed mode also sets the window
        // size.
        if(dm == null)dm = gd.getDisplayMode();
        
        Frame frame;
        
        if(fullscreen){
            frame = full;
            window.setVisible(false);
            // Full-screen ownership comes first because the device generally accepts display mode
            // changes only while in full-screen exclusive mode.
            gd.setFullScreenWindow(full);

            /*
             * give the system some time between the change in full screen
             * and the change in display mode
             */
            try{
                Thread.sleep(500);}
            catch(InterruptedException e){}
            
            gd.setDisplayMode(dm);
            
            /*
             * give the system some time after the change in display mode
             */
            try{
                Thread.sleep(500);}
            catch(InterruptedException e){}
        
        }else{
            
            frame = window;
            
            // Full screen is undone only if a window currently holds it: the initial mode is
            // restored while still full screen, and only then is the window released, the reverse
            // of the order used when entering.
            if(gd.getFullScreenWindow() != null){
                gd.setDisplayMode(initialDisplayMode);
                
                /*
                 * give the system some time between the change in display mode
                 * and the change in fullscreen
                 */
                try{
                    Thread.sleep(500);}
                catch(InterruptedException e){}

                gd.setFullScreenWindow(null);
                
                /*
                 * give the system some time after leaving fullscreen
                 */
                try{
                    Thread.sleep(500);}
                catch(InterruptedException e){}
                
            }

            full.setVisible(false);
            
            // setSize sets the outer frame size, so decorations take part of the area; startRender
            // offsets drawing by the insets to compensate.
            window.setSize(dm.getWidth(), dm.getHeight());
            window.setLocationRelativeTo(null);
            window.setVisible(true);
            
            /*
             * give the system some time for the window to be shown
             * before creating the BufferStrategy
             */
            try{
                Thread.sleep(500);}
            catch(InterruptedException e){}
            
            
        }

        // Modes 0 and 1 share the software path: mode 1 gets a compatible RGB image of the display
        // mode's size, and mode 0 has no image and draws onto the frame's Graphics directly.
        if(renderMode < BUFFER_STRATEGY){
            
            softwareBackBuffer = true;
            
            if(renderMode == BACKBUFFER){
                backBuffer = frame.getGraphicsConfiguration().createCompatibleImage(dm.getWidth(), dm.getHeight(), BufferedImage.TYPE_INT_RGB);
            }else{
                backBuffer = null;
            }
        }else{
            
            softwareBackBuffer = false;
            backBuffer = null;
            // Any other mode, such as 3, creates a strategy with that many buffers on the chosen
            // frame.
            frame.createBufferStrategy(renderMode);
        }
        
        /*
         * give the system some time for the BufferStrategy to be created
         * before getting it with getBufferStrategy()
         */
        try{
            Thread.sleep(500);}
        catch(InterruptedException e){}
        
        
        // In software modes this may be null or a strategy left from an earlier show; it is
        // ignored there because softwareBackBuffer is true.
        bs = frame.getBufferStrategy();
        currentFrame = frame;

    }
    

    static{
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Dimension d = toolkit.getBestCursorSize(1,1);
        // The OR of the two sizes is zero only when both are zero, the toolkit's answer when
        // custom cursors are unsupported; otherwise a blank ARGB image of that size makes the
        // pointer invisible over the full-screen frame.
        if((d.width | d.height) != 0){
            nullCursor = toolkit.createCustomCursor(new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB), 
                                                new Point(0,0), 
                                                 "nullCursor");
        }else{
            nullCursor = null;
        }
    }
    
    
    
    
    boolean rendering = false;
    Graphics activeGraphics = null;
        
    /**
     * The Graphics is obtained only when no frame is in progress; the origin is then moved by the
     * frame's insets so that (0,0) is the top-left of the client area, an offset of zero for the
     * undecorated full-screen frame.
     */
    public Graphics startRender(){
        if(!rendering){
            rendering = true;
            if(softwareBackBuffer){
                if(backBuffer == null){
                    activeGraphics = currentFrame.getGraphics();
                }else{
                    activeGraphics = backBuffer.getGraphics();
                }
            }else{
                activeGraphics = bs.getDrawGraphics();
            }
        }
        
        Insets insets = currentFrame.getInsets();
        activeGraphics.translate(insets.left, insets.top);
        return activeGraphics;
    }
    
    public void endRender(){
        
        if(rendering){
            rendering = false;
            
            // The drawing Graphics is released before the result is presented.
            activeGraphics.dispose();

            // With a back buffer the whole image is copied onto the frame at (0,0), since the
            // insets offset was already applied while drawing into it; with no back buffer,
            // drawing went straight to the frame and nothing more is needed.
            if(softwareBackBuffer){
                if(backBuffer != null){
                    Graphics g = currentFrame.getGraphics();
                    g.drawImage(backBuffer, 0, 0, null);
                    g.dispose();
                }
            }else{
                // Presents the buffer just drawn by the strategy.
                bs.show();    

            }
        }
        
    }

    /*
     * disposes of all the allocated system resources - frames, etc.
     */
    public void dispose(){
        
        // Refused mid-frame for the same reason as show; both frames are disposed whichever one is
        // showing.
        if(rendering){
            throw new IllegalStateException("dispose should not be called part way through rendering a frame");
        }
        
        window.dispose();
        full.dispose();
    }

    
    /**
     * Used by the constructor when it receives null.
     */
    public static GraphicsDevice getScreenDevice(){
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
    }

}
