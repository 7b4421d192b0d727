/*
 * Measures drawing speed by adding particles while the average frame rate is above a target and
 * removing them while it is below, so the particle count shows how many sprites each rendering
 * setup sustains. The constructor takes settings from a dialog, shows a GameFrame and starts a
 * worker thread running run. Each pass of run updates the particles, draws a frame with text
 * labels and applies pending display changes between frames. Keys, handled on the AWT event
 * thread, only change fields and label strings; the worker later applies display changes through
 * the volatile displayChange flag and image-type changes through newImageType. Escape ends the
 * loop, after which the worker disposes the frames.
 */
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.DisplayMode;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ParticleAnim
    implements Runnable, KeyListener, ImageObserver
{   
    
    GameFrame gf = new GameFrame();
    
    /**
     * Volatile because it is cleared on the event thread and read by the worker loop.
     */
    volatile boolean running = true;
    
    DisplayMode currentDM;
    DisplayMode[] displayModes;

    /**
     * Set on the event thread by Space and consumed by the worker, which alone calls
     * GameFrame.show, so show never runs between startRender and endRender.
     */
    volatile boolean displayChange = false;
    /**
     * Index into displayModes of the mode Space will switch to; Up and Down move it with
     * wraparound.
     */
    int dmIndex;
    /**
     * Render mode chosen with the arrow keys, copied into renderMode only when the display change
     * is applied.
     */
    int newRenderMode;
    boolean fullscreen;
    boolean composite = false;
    
    boolean hardwareCompositing;
    
    
    boolean showingHelp = true;
    
    int renderMode;
    /**
     * Image type chosen with Enter, copied into Particle.imageType by the worker just before
     * rendering so every particle in a frame uses the same type.
     */
    int newImageType;
    
    
    Particle particleHead;
    int targetFPS = 30;
    
    StringComponent currentModeString;
    StringComponent newModeString;
    StringComponent targetFPSString;
    StringComponent particleCountString;
    StringComponent fpsString;
    StringComponent imageTypeString;
    StringComponent compositeString;
    
    
    public ParticleAnim(){
        
        try{
            // setProperty throws when a security manager forbids it, and the dialog is then told
            // hardware translucency is unavailable.
            System.setProperty("sun.java2d.translaccel", "true");
            hardwareCompositing = true;
        }catch(Exception e){hardwareCompositing = false;}
        
        
        Frame frame = new Frame();
        DisplayModeDialog dmd = new DisplayModeDialog(frame, null, null);
        dmd.setHardwareTranslucency(hardwareCompositing);
        dmd.setHardwareTranslucencyEnabled(false);
        dmd.show();
        frame.dispose();
        // On cancel the constructor returns before show is called or the worker starts.
        if(dmd.dialogCancelled())return;
        
        currentDM = dmd.getDisplayMode();
        displayModes = dmd.getDisplayModes();
        dmIndex = dmd.getDisplayModeIndex(currentDM);
        fullscreen = dmd.getFullScreen();
        
        // Hardware acceleration picks a BufferStrategy and the buffers option picks its size: both
        // give 3, acceleration alone 2, buffers alone the software back buffer 1, and neither 0.
        newRenderMode = dmd.getHWAcceleration() ? 
                (dmd.getBuffers() ? 
                    GameFrame.BUFFER_STRATEGY_TRIPLE 
                    :
                    GameFrame.BUFFER_STRATEGY
                )
                :
                (dmd.getBuffers() ?
                    GameFrame.BACKBUFFER
                    :
                    GameFrame.NO_BUFFER
                );
        
        
        renderMode = newRenderMode;
        
        gf.show(currentDM, fullscreen, renderMode);


        Toolkit.getDefaultToolkit();
        
        BufferedImage image = null;
        
        try{
            // Loaded from the classpath relative to this class; on IOException the image stays
            // null and is handed to Particle.init as it is.
            image = ImageIO.read(this.getClass().getResource("images/ball.gif"));
        }catch(IOException e){
            System.out.println("failed loading image");
        }
              

        gf.addKeyListener(this);
        
        // Labels sit at x=10 with baselines 20 pixels apart; the New Mode label starts equal to
        // the current one and changes as keys pick another mode.
        currentModeString = new StringComponent(getModeDescription(currentDM, fullscreen, renderMode), 10, 20);
        newModeString = new StringComponent(getModeDescription(currentDM, fullscreen, renderMode), 10, 40);
        fpsString = new StringComponent("0", 10, 80);
        targetFPSString = new StringComponent(Integer.toString(targetFPS), 10, 100);
        particleCountString = new StringComponent("0", 10, 120);
        imageTypeString = new StringComponent("AutoImage", 10, 140);
        compositeString = new StringComponent("OFF", 10, 160);
        
        

        // Uses the windowed frame's configuration even when starting full screen, and must come
        // before the worker's first addParticle, which reads the tables Particle.init fills.
        Particle.init(currentDM, gf.getWindowMode().getGraphicsConfiguration(), image);
        
        newImageType = Particle.imageType;

        
        Thread thread = new Thread(this);
        // Minimum priority plus the yield at the end of each frame leaves time for the event
        // thread that handles keys.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        
    }


    public String getModeDescription(DisplayMode dm, boolean full, int renderMode){
        return dm.getWidth()+"x"+dm.getHeight()+" "+dm.getBitDepth()+"bit @"+dm.getRefreshRate()+"htz "+(full ? "FullScreen ":"Windowed ")+GameFrame.getRenderModeName(renderMode);
    }

    /**
     * Returning false stops further notifications once the image is complete, failed or aborted,
     * and notifyAll wakes any thread waiting on this object; partial progress prints a dot and
     * asks for more updates.
     */
    public synchronized boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height)
    {
        if((infoflags & ImageObserver.ALLBITS) == ImageObserver.ALLBITS){
            System.out.println("COMPLETE");
            notifyAll();
            return false;
        }
        if((infoflags & ImageObserver.ERROR) == ImageObserver.ERROR){
            System.out.println("ERROR!");
            notifyAll();
            return false;
        }
        if((infoflags & ImageObserver.ABORT) == ImageObserver.ABORT){
            System.out.println("ABORT!");
            notifyAll();
            return false;
        }
        System.out.print(".");
        return true;
    }
    
    
    
    /**
     * Ten percent opacity for particles when composite mode is on, so overlapping sprites build up
     * brightness.
     */
    AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.1f);
    
    public void render(Graphics2D g){
        g.setColor(Color.black);
        // Clears the whole display-mode area each frame, since earlier particle positions are not
        // erased otherwise.
        g.fillRect(0,0,currentDM.getWidth(),currentDM.getHeight());


        
        g.setComposite(composite ? ac : AlphaComposite.SrcOver);
        

        // Software modes 0 and 1 draw a message instead of particles when VolatileImages are
        // selected.
        if(renderMode < GameFrame.BUFFER_STRATEGY && Particle.imageType == Particle.VOLATILE){
            g.setColor(Color.red);
            g.drawString("VolatileImages cannot be used in 'Normal' mode", 10, currentDM.getHeight()/2);
        }else{
            for(Particle p = particleHead; p != null; p = p.next){
                p.render(g);
            }
        }
        
        // Restores full opacity so the text labels are not faded by the composite.
        g.setComposite(AlphaComposite.SrcOver);
        

        
        g.setColor(Color.blue);
        currentModeString.render(g);

        g.setColor(Color.red);
        newModeString.render(g);

        g.setColor(Color.yellow);
        particleCountString.render(g);
        targetFPSString.render(g);
        fpsString.render(g);
        imageTypeString.render(g);
        compositeString.render(g);
        
        if(showingHelp){
            g.setColor(Color.yellow);
            // Hints sit 400 pixels right of the long mode strings and 120 pixels right of the
            // short counters.
            g.drawString("<- Current Mode", currentModeString.x + 400, currentModeString.y);
            g.drawString("<- New Mode (space)", newModeString.x + 400, newModeString.y);
        
            g.drawString("<- PARTICLE COUNT", particleCountString.x + 120, particleCountString.y);
            g.drawString("<- TARGET FPS (pgup/pgdn)", targetFPSString.x + 120, targetFPSString.y);
            g.drawString("<- CURRENT FPS", fpsString.x + 120, fpsString.y);
            g.drawString("<- IMAGE TYPE (enter)", imageTypeString.x + 120, imageTypeString.y);
            g.drawString("<- AlphaComposite Mode (a)", compositeString.x + 120, compositeString.y);
            g.drawString("F1 to toggle help, Escape to Quit", 10, newModeString.y + 140);
            
            g.setColor(Color.red);
            
            // Red key hints drawn 15 pixels under the New Mode string, spaced to fall beneath the
            // parts of that description each key changes.
            g.drawString("     (up/down arrows)           (f)                     (left/right arrows)", 10, newModeString.y + 15);
        }
        
    }
    
    
    int particleCount = 0;
    static final int FPS_AVERAGING = 5;
    
    
    
    
    /**
     * Removes the newest particle, the list head; an empty list is left as it is and the count
     * stays at zero.
     */
    public void removeParticle(){
        if(particleHead != null){
            particleHead = particleHead.next;
            particleCount--;
            particleCountString.string = Integer.toString(particleCount);
        }
    }
    
    /**
     * Pushes the new particle on the head, so removal always drops the one added most recently.
     */
    public void addParticle(){
        particleCount++;
        particleCountString.string = Integer.toString(particleCount);
        particleHead = new Particle(particleHead);
    }
    

    int totalFPS = 0;
    int averageFPS = 0;
    /**
     * Ring of the last five one-second frame counts; totalFPS is kept equal to their sum.
     */
    int[] previousFPS = new int[FPS_AVERAGING];
    int fpsIndex = 0;
    
    int paints = 0;
    long lastTime;
    public void run(){
        
        lastTime =  System.currentTimeMillis();
        
        
        while(running){
            
            // Advancing lastTime by exactly 1000 instead of resetting it to the current time keeps
            // the one-second windows from drifting.
            if((System.currentTimeMillis() - lastTime) > 1000){
                
                lastTime += 1000;
                
                // Replaces the oldest slot in the running sum: with five slots of 30 (total 150)
                // and 20 paints this second, the total becomes 140 and averageFPS 28. Before five
                // seconds have passed the empty slots count as zero, so a first second of 40
                // paints gives an average of 8.
                totalFPS -= previousFPS[fpsIndex];
                totalFPS += paints;

                averageFPS = totalFPS / FPS_AVERAGING;
                
                previousFPS[fpsIndex] = paints;
                fpsIndex = (fpsIndex + 1) % FPS_AVERAGING;
                
                
                // Shows the last second's raw count, not the average.
                fpsString.string = Integer.toString(paints);
                paints = 0;
            }
            
            // Runs once per frame, not once per second, so the count moves by one particle per
            // frame until the five-second average reaches the target; equal values leave it
            // unchanged.
            if(averageFPS > targetFPS){
                //add particle
                addParticle();
                
            }else if(averageFPS < targetFPS){
                removeParticle();
            }
            
            
            if(displayChange){
                displayChange = false;
                // Applied here, between endRender and the next startRender, as show requires; the
                // pending label becomes the current one and the bounds follow the new size.
                gf.show(currentDM = displayModes[dmIndex], fullscreen, renderMode = newRenderMode);
                currentModeString.string = newModeString.string;
                Particle.setArenaBounds(currentDM);
            }
            
            
            Particle particle = particleHead;
            while(particle != null){
                particle.update();
                particle = particle.next;
            }


            Particle.imageType = newImageType;

            // startRender must be followed by endRender for the frame to appear.
            render((Graphics2D)gf.startRender()); 
            gf.endRender();
            paints++;
            Thread.yield();
        }
        // Runs after Escape ends the loop, on this thread, so no frame is in progress.
        gf.dispose();
    }
    
    
    
    
    
    public static void main(String[] args){
        
        new ParticleAnim();
        
    }

    public void keyPressed(KeyEvent e){

        }
    /**
     * Keys act on release; most change a pending setting and refresh the New Mode label, which
     * takes effect only when Space sets displayChange.
     */
    public void keyReleased(KeyEvent e){     
        switch(e.getKeyCode()){
            case KeyEvent.VK_ESCAPE:
                running = false;
                break;
            
            case KeyEvent.VK_F1:
                showingHelp = !showingHelp;
                break;
            
            
            // Only flips the setting for the next display change; the current frame stays until
            // Space is released.
            case KeyEvent.VK_F:
                fullscreen = !fullscreen;
                newModeString.string = getModeDescription(displayModes[dmIndex], fullscreen, newRenderMode);
                break;

            case KeyEvent.VK_A:
                composite = !composite;
                compositeString.string = composite ? "ON" : "OFF";
                break;
                
            case KeyEvent.VK_ENTER:
                newImageType++;
                // Wraps 4 back to 0, cycling through the types in numeric order: AUTO,
                // AUTO_MASKED, VOLATILE, AUTO_FULL, AUTO_FULL_ACC.
                newImageType %= Particle.NUM_IMAGE_TYPES;
                switch(newImageType){
                    case Particle.AUTO:
                        imageTypeString.string = "AutoImage";
                        break;

                    case Particle.AUTO_MASKED:
                        imageTypeString.string = "Masked AutoImage";
                        break;
                    
                    case Particle.AUTO_FULL:
                        imageTypeString.string = "FullAlpha AutoImage";
                        break;    
                        
                    case Particle.AUTO_FULL_ACC:
                        imageTypeString.string = "Accelerated FullAlpha";
                        break;

                    case Particle.VOLATILE:
                        imageTypeString.string = "VolatileImage";
                        break;
                }
                break;
                
            case KeyEvent.VK_SPACE:
                 displayChange = true;
                break;
        
            case KeyEvent.VK_UP:
                dmIndex = (dmIndex + 1) % displayModes.length;
                newModeString.string = getModeDescription(displayModes[dmIndex], fullscreen, newRenderMode);
                break;
                
            case KeyEvent.VK_DOWN:
                // Adding the length before the modulo keeps the index non-negative: with 4 modes,
                // 0 becomes 3.
                dmIndex = (dmIndex - 1 + displayModes.length) % displayModes.length;
                newModeString.string = getModeDescription(displayModes[dmIndex], fullscreen, newRenderMode);
                break;
        
            case KeyEvent.VK_PAGE_UP:
                targetFPS++;
                targetFPSString.string = Integer.toString(targetFPS);
                break;

            case KeyEvent.VK_PAGE_DOWN:
                // The target never drops below 1.
                if(targetFPS > 1)
                    targetFPS--;
                targetFPSString.string = Integer.toString(targetFPS);
                break;
        
            case KeyEvent.VK_RIGHT:
                // No upper limit: values above 3 are passed to createBufferStrategy as a buffer
                // count when applied.
                newRenderMode++;
                newModeString.string = getModeDescription(displayModes[dmIndex], fullscreen, newRenderMode);
                break;
                
             case KeyEvent.VK_LEFT:
                 // Stops at NO_BUFFER so the mode never goes negative.
                 if(newRenderMode > GameFrame.NO_BUFFER)
                     newRenderMode--;
                newModeString.string = getModeDescription(displayModes[dmIndex], fullscreen, newRenderMode);
                break;

            
        }
            
                
                
    }
    public void keyTyped(KeyEvent e){}


    /**
     * A mutable label drawn at a fixed baseline position; its string is replaced from both threads
     * and read by render.
     */
    class StringComponent{
        String string;
        int x;
        int y;
        public StringComponent(String string, int x, int y){
            this.string = string;
            this.x = x;
            this.y = y;
        }
        public void render(Graphics g){
            g.drawString(string, x, y);
        }
        
    }
    
}
