import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Dialog;
import java.awt.DisplayMode;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GridLayout;
import java.awt.List;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Modal start-up dialog. It lists the display modes of a device for the user to pick one, and has
 * boxes for full-screen and the render options. show() blocks until OK, Cancel or the close box,
 * each of which disposes the dialog.
 */
public class DisplayModeDialog extends Dialog implements ActionListener {
    
    DisplayMode[] displayModes;
    DisplayMode initialDisplayMode;
    
    List modeList = new List(6);
    Checkbox fullScreenBox = new Checkbox("Full Screen", false);
    Checkbox hwAccelerationBox = new Checkbox("Hardware Acceleration", true);
    Checkbox buffersBox = new Checkbox("Buffers", true);
    Checkbox hwTranslucencyBox = new Checkbox("Hardware Translucency", false);
    Button okButton = new Button("OK");
    Button cancelButton = new Button("Cancel");
    
    // Only OK clears this, so the close box counts as a cancel.
    boolean cancelled = true;
    
    /**
     * A null device means the default screen device. A null mode means the device's current mode
     * is the one selected at first.
     */
    public DisplayModeDialog(Frame owner, GraphicsDevice gd, DisplayMode initial){
        super(owner, "Display Mode", true);
        
        if(gd == null)gd = GameFrame.getScreenDevice();
        if(initial == null)initial = gd.getDisplayMode();
        initialDisplayMode = initial;
        
        displayModes = gd.getDisplayModes();
        for(int i=0;i<displayModes.length;i++){
            DisplayMode dm = displayModes[i];
            modeList.add(dm.getWidth()+"x"+dm.getHeight()+" "+dm.getBitDepth()+"bit @"+dm.getRefreshRate()+"htz");
        }
        int index = getDisplayModeIndex(initial);
        if(index >= 0)modeList.select(index);
        
        Panel boxes = new Panel(new GridLayout(2, 2));
        boxes.add(fullScreenBox);
        boxes.add(hwAccelerationBox);
        boxes.add(buffersBox);
        boxes.add(hwTranslucencyBox);
        
        Panel buttons = new Panel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);
        
        add(modeList, BorderLayout.NORTH);
        add(boxes, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        addWindowListener(new WindowAdapter(){
            public void windowClosing(WindowEvent e){
                dispose();
            }
        });
        
        pack();
        setLocationRelativeTo(owner);
    }
    
    public void actionPerformed(ActionEvent e){
        cancelled = e.getSource() != okButton;
        dispose();
    }
    
    public void setHardwareTranslucency(boolean on){
        hwTranslucencyBox.setState(on);
    }
    
    public void setHardwareTranslucencyEnabled(boolean enabled){
        hwTranslucencyBox.setEnabled(enabled);
    }
    
    public boolean dialogCancelled(){
        return cancelled;
    }
    
    /**
     * The mode picked in the list, or the initial mode when none is picked.
     */
    public DisplayMode getDisplayMode(){
        int index = modeList.getSelectedIndex();
        return index < 0 ? initialDisplayMode : displayModes[index];
    }
    
    public DisplayMode[] getDisplayModes(){
        return displayModes;
    }
    
    /**
     * The index of dm in getDisplayModes(), or -1 when it is not listed.
     */
    public int getDisplayModeIndex(DisplayMode dm){
        for(int i=0;i<displayModes.length;i++){
            if(displayModes[i].equals(dm))return i;
        }
        return -1;
    }
    
    public boolean getFullScreen(){
        return fullScreenBox.getState();
    }
    
    public boolean getHWAcceleration(){
        return hwAccelerationBox.getState();
    }
    
    public boolean getBuffers(){
        return buffersBox.getState();
    }
    
}
