/*
 * Moving sprites that fall under constant gravity and bounce inside a rectangle the size of the
 * display minus one sprite. init must run first: it copies the source image into several
 * compatible images with different transparency, sets the bounds and fills shared sine and cosine
 * tables for starting velocities. Particles link to each other through next, and update advances
 * one particle by one step. render draws it with whichever image imageType names, restoring the
 * VolatileImage when its contents are lost.
 */
import java.awt.AlphaComposite;
import java.awt.DisplayMode;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;

public class Particle {

    
    static BufferedImage sourceImage;
    
    static BufferedImage autoImage;
    static BufferedImage maskedAutoImage;
    
    
    static VolatileImage volatileImage;
    
    static BufferedImage fullAutoImage;
    static BufferedImage fullAutoImageAcc;
    
    
    /**
     * Image types are numbered 0 to 4 with VOLATILE in slot 2, so a counter taken modulo this
     * count visits every type.
     */
    static final int NUM_IMAGE_TYPES = 5;
    
    static final int AUTO = 0;
    static final int AUTO_MASKED = 1;
    static final int AUTO_FULL = 3;
    static final int AUTO_FULL_ACC = 4;
    static final int VOLATILE = 2;
    
    
    
    
    
    /**
     * Read by every particle in render, so it should change only between frames.
     */
    public static int imageType = AUTO;
    
    
    /**
     * 720 entries split the circle into half-degree steps.
     */
    static final int NUM_ANGLES = 720;
    /**
     * Added to dy on each update, so downward speed grows by 0.2 pixels per step.
     */
    static final float G = 0.2f;
    
    /**
     * Shared cursor into the tables, so consecutive particles leave the centre in directions half
     * a degree apart.
     */
    static int nextAngle = 0;
    
    static float[] sin = new float[NUM_ANGLES];
    static float[] cos = new float[NUM_ANGLES];
    
    
    static int particleWidth, particleHeight;
    /**
     * Largest x and y a sprite's top-left corner may reach while the sprite stays fully on screen,
     * for example 624 for a 640-wide mode and a 16-pixel sprite.
     */
    static int arenaWidth, arenaHeight;
    
    
    float x,y;
    float dx,dy;
    Particle next;
    
    public static void init(DisplayMode dm, GraphicsConfiguration gc, BufferedImage image){
        
        sourceImage = image;
        
        particleWidth = sourceImage.getWidth(null);
        particleHeight = sourceImage.getHeight(null);
        
        setArenaBounds(dm);
        
        
        //autoimage
        
        autoImage = gc.createCompatibleImage(particleWidth, particleHeight, BufferedImage.OPAQUE);
        Graphics2D g;
        
        g = (Graphics2D)autoImage.getGraphics();
        // Src copies the source pixels, alpha included, instead of blending them onto the new
        // image's initial contents.
        g.setComposite(AlphaComposite.Src);
        g.drawImage(sourceImage, 0, 0, null);
        g.dispose();
        
        
        //masked autoimage
        
        maskedAutoImage = gc.createCompatibleImage(particleWidth, particleHeight, BufferedImage.BITMASK);
        
        // BITMASK keeps each pixel either fully opaque or fully transparent, where the OPAQUE copy
        // above has no transparency at all.
        g = (Graphics2D)maskedAutoImage.getGraphics();
        g.setComposite(AlphaComposite.Src);
        g.drawImage(sourceImage, 0, 0, null);
        g.dispose();
        
        
        //fullalpha autoimage
        
        fullAutoImage = gc.createCompatibleImage(particleWidth, particleHeight, BufferedImage.TRANSLUCENT);
        // The return value is discarded; this call is the only difference between fullAutoImage
        // and fullAutoImageAcc.
        fullAutoImage.getRaster().getDataBuffer();
        g = (Graphics2D)fullAutoImage.getGraphics();
        g.setComposite(AlphaComposite.Src);
        g.drawImage(sourceImage, 0, 0, null);
        g.dispose();
        
        
        //accelerated fullalpha autoimage
        
        fullAutoImageAcc = gc.createCompatibleImage(particleWidth, particleHeight, BufferedImage.TRANSLUCENT);
        g = (Graphics2D)fullAutoImageAcc.getGraphics();
        g.setComposite(AlphaComposite.Src);
        g.drawImage(sourceImage, 0, 0, null);
        g.dispose();
        
        
        //volatile image
        
        volatileImage = gc.createCompatibleVolatileImage(particleWidth, particleHeight);
        
        // Fills the new VolatileImage with the source image before first use.
        restoreVolatile(gc);
        
        
        //starting velocities, spread evenly around the circle
        
        for(int i=0;i<NUM_ANGLES;i++){
            // Each of the 720 angles gets a vector of length 5, so every particle starts at 5
            // pixels per step whatever its direction; sin feeds dx and cos feeds dy.
            double angle = 2 * Math.PI * i / NUM_ANGLES;
            sin[i] = (float)(Math.sin(angle) * 5);
            cos[i] = (float)(Math.cos(angle) * 5);
        }
        
    }


    public static void setArenaBounds(DisplayMode dm){
        // Subtracting the sprite size keeps the whole sprite inside the display.
        arenaWidth = dm.getWidth() - particleWidth;
        arenaHeight = dm.getHeight() - particleHeight;
    }
    

    
    private static void restoreVolatile(GraphicsConfiguration gc){
        // validate reports whether the image still matches gc, and IMAGE_OK needs nothing;
        // IMAGE_INCOMPATIBLE recreates the image and then falls through into the IMAGE_RESTORED
        // case so the new image is filled as well.
        switch(volatileImage.validate(gc)){
            
            //restore the VolatileImage
            
            case VolatileImage.IMAGE_INCOMPATIBLE:
                System.out.println("VolatileImage incompatible");
                volatileImage.flush();
                volatileImage = gc.createCompatibleVolatileImage(particleWidth, particleHeight);
                if(volatileImage == null){
                    System.out.println("ERROR: gc.createCompatibleVolateImage() returned null!");
                    System.out.println("When using 'Normal' rendering mode, you cannot use VolatileImages");
                    System.out.println("Its going to bomb out :P");
                }
            case VolatileImage.IMAGE_RESTORED:
                System.out.println("VolatileImage restoring");
                Graphics2D g = volatileImage.createGraphics();
                g.setComposite(AlphaComposite.Src);
                g.drawImage(sourceImage, 0, 0, null);
                g.dispose();
                System.out.println("VolatileImage restored");
        }
        
    }
    
    
    
    /**
     * Each new particle is placed in front of next, starts at the arena centre and takes the next
     * angle from the shared tables, wrapping from 719 back to 0.
     */
    public Particle(Particle next){
        this.next = next;
        this.x = arenaWidth / 2;
        this.y = arenaHeight / 2;
        dx = sin[nextAngle];
        dy = cos[nextAngle];
        nextAngle = (nextAngle + 1) % NUM_ANGLES;
        
    }
    
    public void update(){
        // Gravity is applied before moving, so it already affects this step's position.
        dy += G;
        
        x += dx;
        y += dy;
        
        // Crossing an edge reflects the position back inside and reverses that velocity component:
        // with arenaWidth 600, an x of 605 becomes 1200 - 605 = 595 and dx changes sign.
        if(x < 0){
            x = -x;
            dx = -dx;
        }else if(x > arenaWidth){
            x = 2 * arenaWidth - x;
            dx = -dx;
        }
        
        if(y < 0){
            y = -y;
            dy = -dy;
        }else if(y > arenaHeight){
            y = 2 * arenaHeight - y;
            dy = -dy;
        }
        
    }
    
    
    public void render(Graphics2D g){
        switch(imageType){
            case AUTO:  
                // Positions are truncated to whole pixels.
                g.drawImage(autoImage, (int)x, (int)y, null);
                break;
            case AUTO_MASKED:  
                g.drawImage(maskedAutoImage, (int)x, (int)y, null);
                break;
            case AUTO_FULL:  
                g.drawImage(fullAutoImage, (int)x, (int)y, null);
                break;    
            case AUTO_FULL_ACC:  
                g.drawImage(fullAutoImageAcc, (int)x, (int)y, null);
                break;
            case VOLATILE:
                //restore the image if it has to be          
                do{
                    // Draws and checks for loss; if the contents were lost, the image is restored
                    // for the Graphics' own configuration and drawn again, looping until a draw
                    // completes without loss.
                    g.drawImage(volatileImage, (int)x, (int)y, null);
                    if(volatileImage.contentsLost()){
                        restoreVolatile(g.getDeviceConfiguration());
                    }else{
                        break;
                    }
                    
                }while(true);
        }
    }
    
    
}
