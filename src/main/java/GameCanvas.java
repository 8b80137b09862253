/*
 * Runs a full-screen MIDP game as a numbered state machine: the screen field picks what paint
 * draws and how handleKeys reacts, and the thread started by startThread drives every step. Each
 * pass of run updates the GameView scene on screen 3, requests a repaint and waits for it with
 * serviceRepaints, applies the sceneReady and switchScreen hand-offs, handles the queued key and
 * sleeps out the rest of frameDelay. Key callbacks only record keyCode and flags, which run later
 * turns into menu moves or into the scene's keyCommand. Shared images are cut from one resource by
 * imageSizes, and level unlocks and highScores persist as one 17-byte record in a record store.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so run can be the frame loop on its own thread, while paint and the key
 * callbacks run on the UI thread; all of them read and write the fields below without any locking.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Drawn by screen 99; handleKeys sets it to 2 on every call.
     */
    int debugValue;
    String label;
    /**
     * Start time of the current frame, which run uses with frameElapsed to sleep only for the rest
     * of frameDelay.
     */
    long lastFrameTime = 0;
    long frameElapsed =0;
    AxeMIDlet midlet;
    GameView scene;
    Graphics graphics;
    DirectGraphics directGraphics;
    /**
     * Fixed at 176 by 208 in the constructor rather than read from the canvas; every layout
     * coordinate in this class assumes that size.
     */
    public final int screenWidth;
    public final int screenHeight;
    /**
     * Target frame period in milliseconds: 60 while the splash runs, then 130 once screen 0 hands
     * over to the menu.
     */
    private int frameDelay;
    /**
     * Byte length of each image stored back to back in the resource; createImages cuts the data in
     * this order, so entry i is the length of images[i] and the list must match the resource
     * exactly.
     */
    private int[] imageSizes = { 319, 318, 321, 915, 6976, 142, 166, 180, 1395, 1931, 1910, 1709, 456, 237, 216, 247, 211, 212, 195, 206, 208, 247, 216, 203, 187, 129, 125, 228, 244, 259, 258, 256, 260, 240, 244, 256, 257, 240, 208, 189, 187};
    /**
     * Static, so the images outlive this canvas instance; paint on screen 0 loads them only while
     * this is null.
     */
    private static Image[] images;
    
    private final byte	spriteSlot0	=	0;
    private final byte	spriteSlot1	=	1;
    private final byte	spriteSlot2	=	2;
    private final byte	spriteSlot3	=	3;
    private final byte	spriteSlot4	=	4;
    private final byte	spriteSlot5	=	5;
    private final byte	spriteSlot6	=	6;
    private final byte	spriteSlot7	=	7;
    private final byte	spriteSlot8	=	8;
    private final byte	spriteSlot9	=	9;
    private final byte	spriteSlot10	=	10;
    private final byte	spriteSlot11	=	11;
    private final byte	spriteSlot12	=	12;
    private final byte	spriteSlot13	=	13;
    private final byte	spriteSlot14	=	14;
    private final byte	spriteSlot15	=	15;
    private final byte	spriteSlot16	=	16;
    private final byte	spriteSlot17	=	17;
    private final byte	spriteSlot18	=	18;
    private final byte	spriteSlot19	=	19;
    private final byte	spriteSlot20	=	20;
    private final byte	spriteSlot21	=	21;
    private final byte	spriteSlot22	=	22;
    private final byte	spriteSlot23	=	23;
    private final byte	spriteSlot24	=	24;
    private final byte	spriteSlot25	=	25;
    private final byte	spriteSlot26	=	26;
    private final byte	spriteSlot27	=	27;
    private final byte	spriteSlot28	=	28;
    private final byte	spriteSlot29	=	29;
    private final byte	spriteSlot30	=	30;
    private final byte	spriteSlot31	=	31;
    private final byte	spriteSlot32	=	32;
    private final byte	spriteSlot33	=	33;
    private final byte	spriteSlot34	=	34;
    private final byte	spriteSlot35	=	35;
    private final byte	spriteSlot36	=	36;
    private final byte	spriteSlot37	=	37;
    private final byte	spriteSlot38	=	38;
    private final byte	spriteSlot39	=	39;
    private final byte	spriteSlot40	=	40;

    private Thread thread;
    /**
     * Current state, read by paint, handleKeys and run: 0 splash and image load, 2 level or
     * fighter select, 3 play, 4 and 5 end cards, 6 main menu pages, 7 in-game menu, 8 level data
     * load, 9 splash then menu, 10 intro, 11 epilogue, 12 briefing, 13 wipe, 14 next-level map, 15
     * pause, 99 debug value.
     */
    private int screen;
    /**
     * Page of screen 6: 0 main menu, 1 sound settings, 2 help, 3 about, 4 fight-mode start; run
     * also reads the value 4 to build the scene in fight mode.
     */
    private int subScreen;
    /**
     * Animation clock for the splash and the main menu title; drawSplash and the menu page advance
     * it from paint, and several transitions reset it to 0 so the animation replays.
     */
    public int tickCounter = 0;
    /**
     * Set by the main menu's last item; run checks it once per frame, leaves its loop and calls
     * destroyApp.
     */
    private boolean quitRequested = false;
    
    /**
     * True from keyPressed until the key is used up. Most screens clear it in handleKeys, but
     * during play it stays set so handleRepeat reissues the command each frame until
     * clearKeyAction.
     */
    private boolean keyPending;
    /**
     * Only the most recent press is kept, so a second press before the next frame replaces the
     * first.
     */
    private int keyCode;
    boolean releasePending;
    /**
     * Set false by keyPressed and back to true by handleKeys once a non-play screen has handled
     * the key, or by handleRepeat two frames after a release during play.
     */
    boolean inputReady;
    /**
     * Frames counted by handleRepeat since a release; reaching 2 ends the held command.
     */
    byte repeatTicks;
    /**
     * Current help page, 0 to 2, on subScreen 2.
     */
    private byte menuCursor = 0;
    private byte settingsOpenedFrom;
    private byte helpOpenedFrom;
    /**
     * Frames during which screen 6 defers keys; handleKeys sets it to 4 after each handled key and
     * run counts it down, so at 130 ms a frame the menu accepts a key about every half second.
     */
    private int cooldown = 0;
    
    public static boolean soundEnabled = true;
    
    /**
     * One selection shared by all menus, each in its own range: 0 to 5 main menu, 6 and 7 sound on
     * or off, 8 to 11 in-game menu, 12 and up level select. Code that opens a menu sets the cursor
     * into that menu's range.
     */
    private int cursor;
    
    private final byte actionState0   =  0;
    private final byte actionState1   =  1;
    private final byte actionState2   =  2;
    private final byte actionState3   =  3;
    private final byte actionState4   =  4;
    private final byte actionState5   =  5;
    private final byte actionState6   =  6;
    private final byte actionState7   =  7;
    private final byte actionState8   =  8;
    private final byte actionState9   =  9;
    private final byte actionState10  =  10;
    private final byte actionState11  =  11;
    private final byte actionState12  =  12;
    private final byte actionState13  =  13;
    private final byte actionState14  =  14;
    private final byte actionState15  =  15;

    private final byte actionState99  =   99;

    private final byte menuOption0 = 0;
    private final byte menuOption1 = 1;
    private final byte menuOption2 = 2;
    private final byte menuOption3 = 3;
    private final byte menuOption4 = 4;
    
    private final byte dialogOption0 = 0;
    private final byte dialogOption1 = 1;
    private final byte dialogOption2 = 2;
    private final byte dialogOption3 = 3;
    private final byte dialogOption4 = 4;
    private final byte dialogOption5 = 5;
    private final byte dialogOption6 = 6;
    private final byte dialogOption7 = 7;
    private final byte dialogOption8 = 8;
    private final byte dialogOption9 = 9;
    private final byte dialogOption10= 10;
    private final byte dialogOption11 = 11;
    private final byte dialogOption12 = 12;
    
    public Graphics overlayGraphics;
    /**
     * Raised by the main menu. The next paint moves screen 6 to 8 and run then builds the scene in
     * the same pass, so paint must see it before run clears it.
     */
    public boolean switchScreen = false;
    /**
     * Raised when the intro ends or a story level is chosen; run consumes it after the repaint and
     * moves to briefing 12, or in fight mode straight to play.
     */
    public boolean sceneReady = false;
    private int textColor = 0x91d0c8;
    /**
     * Reopened by each save method and closed again in its finally block.
     */
    private RecordStore recordStore;
    
    /**
     * Extra right-hand range for the level-select cursor; at 0 the right key keeps cursor at 12.
     */
    private int cursorBonus =0;
    
    /**
     * Only stores settings; images, the save data and the scene are created later by paint and
     * run, once the frame loop is going.
     */
    public GameCanvas(AxeMIDlet midlet) {
        super();
        screenWidth = 176;
        screenHeight = 208;
        frameDelay = 60;
        this.midlet=midlet;
        releasePending=false;
        inputReady=true;
    }

    /**
     * Order matters: ensureSaveRecord creates record 1 on first launch, so that loadSave has a
     * record to read.
     */
    private final void initSaveData() {
        ensureSaveRecord();
        loadSave();
    }

    /**
     * Builds the GameView only the first time, with the Graphics paint last stored, and later
     * reuses it with the mode switched and currentLevel back at 0. Clearing secretStep means the
     * settings key sequence has to be entered again after each start.
     */
    private void prepareScene(boolean fightMode) {
        secretStep = 0;
        if (scene == null) {
            scene = new GameView(screenWidth, screenHeight, screenWidth, screenHeight, graphics, fightMode);
        }
        scene.setFightMode(fightMode);
        scene.currentLevel = 0;
    }

    /**
     * An index into levelIds, levelNames and levelBriefings, not a level id.
     */
    private int selectedLevel =0;
    
    /**
     * Three byte pairs saved after the unlock flags; writeSave and loadSave both rely on exactly
     * three rows of two.
     */
    public static byte[][] highScores={
        {5,15},{6,8},{4,3}
    };
    
    /**
     * One flag per levelIds entry, with only the first open at start; loadSave overwrites all 11
     * from the save record.
     */
    public static boolean[] unlocked = {
        true, false, false, false, false, false, false, false, false, false, false
    };     
    /**
     * Ids of the selectable levels in menu order. unlockLevel, indexOfLevel and drawBriefing turn
     * an id into its index here, and that index also picks a name, a briefing and a map position.
     */
    public static byte[] levelIds = {
        0, 5, 10, 13, 16, 20, 25, 30, 36, 41, 42
    };     

    // progress through the hidden key sequence on the settings screen
    private byte secretStep = 0;
    /**
     * Load step on screen 8; also reset to 0 whenever play or a briefing starts.
     */
    private int stepCounter = 0;
    
    /**
     * Parallel to levelIds: row i holds the heading and title shown in the briefing for
     * levelIds[i].
     */
    private String[][] levelNames = {
     {"Level 1","Skirmish"},
     {"Level 2","Ewan City"},   
     {"Level 3 A","Messenger"},   
     {"Level 3 B","Dragoon"},   
     {"Level 4 A","Ghost Forest"},   
     {"Level 4 B","Surrounded by Enemy"},   
     {"Level 5","Succubae Forest"},
     {"Level 6","Martyrdom Forest"},   
     {"Level 7 A","Evil Castle East"},   
     {"Level 7 B","Evil Castle West"},   
     {"Level 8","Final Combat"},
    };
    /**
     * Parallel to levelIds; rows have two to five lines, and drawBriefing draws them all 18 px
     * apart from y 100, so five lines end at y 172.
     */
    private String[][] levelBriefings = {
      {"Dark Prince Frick's troops","seize Ewan city and going","through Town Orlin is the","only way to reach it."},
      {"Ewan awaits liberation, but","Frick's demons greedily hold","the city in their grasp."},
      {"Watch out for attackers while","delivering the confidential","message to the camp of King","Acres."},
      {"Frick dispatches his arrogant","dragoons to patrol the","borders of the Ghost Forest."},
      {"Follow the route provided by","the Wizard and venture into","the Ghost Forest as a ","shortcutto reach the King's","camp."},
      {"Frick's soldiers lie in wait in","the deep forest. Before ", "reaching King Acres, a battle ","here is inevitable."},
      {"Facing the dark, horrible ","forest haunted by succubae, ", "the brave warriors, protected","by brightfire, must not falter."},
      {"Frick slaughtered countless","people here as they did not","surrender. Now the ghosts","seek someone to fight for","justice."},
      {"Frick's castle: the site of","ultimate evil is close at hand."},
      {"Frick's castle: the site of","ultimate evil is close at hand."},
      {"The final battle, deciding the","fate of King Acres and all of","humankind, is near."},
    };

    /**
     * Only ever set to true in this class, so after the first full load later visits to screen 8
     * go straight to initLevelData and startGame.
     */
    boolean loadingDone=false;

     /**
      * level is an index into levelIds, used for both drawList and the caption images[27+level];
      * callers must pass an index found by indexOfLevel, since -1 lies outside drawList.
      */
     public void drawLevelMarker(int level)
     { 
         // Marker position on the map image, in screen pixels, one row per levelIds index.
         short[][] drawList = {{48, 69}, {59, 54}, {84, 34}, {64, 36}, {88, 54}, 
                                               {78, 72}, {99, 93}, {117,117}, {82, 138}, {94, 138}, {88, 134}
                                                  };  

         graphics.drawImage(images[4], screenWidth/2, 3, Graphics.HCENTER |Graphics.TOP);
         // frameCount%3 cycles the marker through images 5, 6 and 7, one image per frame.
         graphics.drawImage(images[5+frameCount%3], drawList[level][0], drawList[level][1], Graphics.VCENTER |Graphics.HCENTER);
         graphics.drawImage(images[25], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
         graphics.drawImage(images[27+level], screenWidth/2, screenHeight-25, Graphics.BOTTOM | Graphics.HCENTER);
     }
  
     /**
      * Direction 1 searches right for the next unlocked index and direction 2 searches left; with
      * none found the current selectedLevel comes back unchanged. Example: unlocked {T,T,F,T,...}
      * and selectedLevel 1 gives 3 for direction 1 and 0 for direction 2.
      */
     public int nextSelectableLevel(byte direction) {
        int idx = selectedLevel;

        if (direction == 1 && idx < unlocked.length) {
            for (int i = idx + 1; i < unlocked.length; i++) {
                if (unlocked[i]) {idx = i; break;}
            }
        }
        if (direction == 2 && idx > 0) {
            for (int i = idx - 1; i >= 0; i--) {
                if (unlocked[i]) {return i;}
            }
        }
        
        return idx;
    }

     /**
      * run calls this every play frame with the current level id, but it writes the save only when
      * the id is in levelIds and still locked, so it saves once per new unlock. Example: id 10
      * unlocks index 2.
      */
     public void unlockLevel(int level) {
        for (int i = 0; i < levelIds.length; i++) {
            if (level == levelIds[i] && !unlocked[i]) {
                unlocked[i] = true;
                writeSave();
                break;
            }
        }
    }
     
    /**
     * In story mode an id found in levelIds shows its name and briefing; any other id, and every
     * id in fight mode, shows only a loading line and moves on to play.
     */
    public void drawBriefing(int level) {
        
        int briefingIndex = -1;
        graphics.setColor(0xffffff);
        
         if(!scene.fightMode)
        {          
            for (int i = 0; i < levelIds.length; i++) {
                if (level == levelIds[i]) 
                {
                    briefingIndex = i;
                    break;
                }
            }        
            if (briefingIndex >= 0) 
            {
               drawShadowText(levelNames[briefingIndex][0], screenWidth/2, 40, Graphics.HCENTER | Graphics.BOTTOM, textColor);
               drawShadowText(levelNames[briefingIndex][1], screenWidth/2, 68, Graphics.HCENTER | Graphics.BOTTOM, textColor);

               for(int i =0;i<levelBriefings[briefingIndex].length;i++)
               {
                   drawShadowText(levelBriefings[briefingIndex][i], 16, 100+i*18, Graphics.LEFT| Graphics.TOP, textColor);
                   graphics.setColor(textColor);
                   graphics.drawString("Press 5 to skip", screenWidth/2, screenHeight-2, Graphics.HCENTER | Graphics.BOTTOM); 
               }
            }
            else
              {
                  graphics.drawString("Loading...", screenWidth/2, screenHeight-4, Graphics.HCENTER | Graphics.BOTTOM);
              }
         }
         else
         {
                graphics.drawString("Loading...", screenWidth/2, screenHeight-4, Graphics.HCENTER | Graphics.BOTTOM);
         }
        
        // frameCounter belongs to the scene and is shared with the intro, wipe and epilogue, which
        // is why every entry to screen 12 resets it to 0.
        scene.frameCounter++;
        graphics.setColor(0xffffff);
         // An id with no briefing, which always happens in fight mode, moves straight to play
         // after 2 frames.
         if (scene.frameCounter >= 2 && briefingIndex < 0) 
         {                  
                screen = 3;
                stepCounter=0;

                scene.frameCounter  = 0;
                // True for any selectable level id and for ids 9, 24 and 35; handleKeys sets the
                // same expression when 5 skips a story briefing, so the two must be kept alike.
                scene.showFlash = ((indexOfLevel(scene.currentLevel) != -1) || 
                                   (scene.currentLevel == 9) || 
                                   (scene.currentLevel ==24) || 
                                                 (scene.currentLevel ==35));

        }
    }
    /**
     * Incremented once per run pass; its value modulo 3 drives the three-image cursor and marker
     * animations.
     */
    int frameCount=0;
    
    /**
     * Frames screen 14 stays up before a key can continue; run decrements the timer only on screen
     * 14 and both exits reset it, so at 130 ms a frame the wait is about 1.95 s.
     */
    final int transitionLength = 15;
    int transitionTimer= transitionLength;
    /**
     * paint does not clear the screen for state 13, so each frame's black sectors add to the last
     * picture and gradually cover it; after 30 frames the next state is chosen.
     */
    public void updateTransition() {
        graphics.setColor(0);
        // main four wipe
        fillSector(graphics, 0, 0 + scene.frameCounter *  5, 256, 45, 90);
        fillSector(graphics, screenWidth, 0 + scene.frameCounter *  5, 256, 45, 90);
        fillSector(graphics, 0, screenWidth - scene.frameCounter *  5, 256, 225, 90);
        fillSector(graphics, screenWidth, screenWidth - scene.frameCounter *  5, 256, 225, 90);
        
        scene.frameCounter ++;

        if (scene.frameCounter  == 30) {
            // A bonus level skips the map: the level is advanced here and its briefing shown
            // straight away, and selectedLevel is set from the level after the new one.
            if (scene.isBonusLevel(scene.currentLevel)) {
                scene.resetForLevel();
                scene.needsReset = true;
                scene.currentLevel = scene.nextLevelOf(scene.currentLevel);
                selectedLevel = indexOfLevel(scene.nextLevelOf(scene.currentLevel));            
                screen = 12;
                scene.frameCounter  = 0;
            }
            else 
            {
                // Level id 46 ends the run: gameOver is raised, the epilogue follows and the scene
                // starts again from level 0.
                if (scene.currentLevel == 46) {
                    scene.gameOver=true;
                    screen = 11;
                    scene.currentLevel = 0;
                    tickCounter = 0;
                }
                else
                {
                    // Otherwise the map of the next level is shown; the level itself is advanced
                    // only when the player confirms on screen 14.
                    screen = 14;
                    scene.frameCounter  = 0;
                    transitionTimer  = transitionLength;
                }
                scene.resetForLevel();
            }
        }
    }

    /**
     * The ten lines stop scrolling at frameCounter 233 (see drawScrollText) and hold until 240,
     * when sceneReady makes run show the first briefing.
     */
    public void drawStoryIntro() {
       String[] storyLines = {
            "Dark Prince Frick, the lord",            "of the demons, and righteous ",            
            "King Acres, leader of",            "humankind, have been fighting"
            ,"for 10 years. Heroine Dasha,"            ,"armed with her huge axe, ",
            "takes on many dangerous ",            "missions to help the King",
            "defeat Frick and win the"            ,"final victory." 
        };

        drawScrollText(storyLines);
        if(scene.frameCounter >= 240)
        {
            sceneReady=true;       
            scene.frameCounter  = 0;
        }
    }

    /**
     * With eight lines the scroll would only stop at frameCounter 203, so at 160 the text is still
     * moving when screen 5 takes over; at 160 the first line is at y 38.
     */
    public void drawEpilogue(){
          String[] storyLines = {
            "Crafty Frick disappears in ",            "the darkness. He will be back.",            
            "For now, the Goddess of",            "Victory smiles on the",
            "war-tortured human being."            ,"The victory was not easy,",
            "and the hero will be honoured"            ,"forever throughout history."       
        };

        drawScrollText(storyLines);
        if(scene.frameCounter >= 160)
        {
           screen=5;
        }
    }
    
     public void drawScrollText(String[] lines) {        
        graphics.setColor(textColor);
        
        int startY=screenHeight-scene.frameCounter -20;
        int endY= -15*(lines.length-7);
        if(startY<=endY)startY=endY;
        for (int i = 0; i< lines.length; i++) {
            graphics.drawString(lines[i], 16, startY+10+i*15, Graphics.LEFT|Graphics.TOP);
        }
        // Blanks the bottom 16 px over the scrolling text so the skip hint stays readable.
        graphics.setColor(0);
        graphics.fillRect(0, screenHeight-16, screenWidth, 16);
        
        graphics.setColor(textColor);
        graphics.drawString("Press 5 to Skip", screenWidth/2, screenHeight-2, Graphics.HCENTER | Graphics.BOTTOM); 
        
        scene.frameCounter++;
    }
    
    /**
     * Call once: each call starts another thread running run on the same fields.
     */
    public final void startThread() {
        this.thread = new Thread(this);
        thread.start();
    }

    /**
     * Stops the scene's sounds before dropping it; the next prepareScene then builds a fresh
     * GameView.
     */
    public final void releaseScene() {
        if (this.scene != null) this.scene.stopSounds();
        this.scene = null;
    }

    /**
     * Clears a w by h area and, when unselected is non-zero, draws a percentage and bar. With
     * progress 60 the area is the full screen. total must not be 0. Example: loaded 3 of 12 gives
     * 25%, filling 25 px of the 100 px frame.
     */
    protected void drawLoading(int total, int loaded, int unselected) {
        int progress = 60;
        int w = progress == 40 ? 128 : this.screenWidth;
        int h = progress == 40 ? 128 : this.screenHeight;
        graphics.setColor(0);
	
        graphics.fillRect(0, 0, w, h);
        if (unselected!=0){        
            graphics.setClip(0, 0, w, h);                                                                               
            int percent = loaded * 100 / total;
            graphics.setColor(0xff0000);
            graphics.drawString(new StringBuffer().append("Loading: ").append(percent).append("%").toString(), w>>1, 140, Graphics.HCENTER | Graphics.TOP);                        
            //draw progress bar
            graphics.setColor(0xffffff);   
            graphics.fillRect(38, 165, 100, 6);
            graphics.setColor(0xdead5f);   
            graphics.fillRect(38, 166, percent, 4);        
        }
    }
    
    /**
     * Runs on the UI thread, triggered by run's repaint and serviceRepaints. It stores its
     * Graphics in the graphics field because every draw helper in this class uses that field, so
     * they are only valid while paint is running.
     */
    protected final void paint(Graphics graphics) {
        this.graphics = graphics;
        this.directGraphics = DirectUtils.getDirectGraphics(graphics);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
        // Screens 0 and 13 keep the previous picture: drawSplash clears the screen itself, and the
        // wipe draws on top of the last frame.
        if (screen != 13 && screen != 0) { 
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, screenWidth,screenHeight);
        }
        switch (screen) {
            case 0:
                // Images load on the first paint of screen 0; if loading fails the array stays
                // null and this branch runs again next frame.
                if (images == null) {
                    images = createImages(loadBytes(imageSizes, "power60.c", 6), this.imageSizes);
                }
                // drawSplash advances tickCounter, so the splash lasts 70 frames; then the save is
                // read and the main menu starts at the slower 130 ms frame.
                if (tickCounter < 70) drawSplash(graphics);
                else {
                    initSaveData();
                    tickCounter = 0;
                    screen = 6;
                    frameDelay = 130;
                    System.gc();
                    Thread.yield();
                }
                break;
            case 2:
                // Checked first because run clears sceneReady only after this paint, so the frame
                // right after a level choice already shows its briefing.
                if (sceneReady) {
                    drawBriefing(scene.currentLevel);
                    break;
                }
                if (scene.fightMode) {
                    scene.drawFighterSelect(false);
                    graphics.drawImage(images[25], 0, screenHeight,  Graphics.BOTTOM | Graphics.LEFT);
                    graphics.drawImage(images[26], screenWidth, screenHeight,  Graphics.BOTTOM | Graphics.RIGHT);
                    break;
                }
                graphics.setColor(255, 255, 0);
                drawLevelMarker(selectedLevel);
                graphics.drawImage(images[26], screenWidth, screenHeight,  Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 3:
                // The scene draws with this frame's Graphics, handed over each paint because the
                // object changes between calls.
                scene.graphics = graphics;
                scene.directGraphics=directGraphics;
                scene.paintGame();
                break;
            case 4:
                if (scene.fightMode) {
                    scene.drawHighScores();
                } else {
                    graphics.setColor(textColor);
                    graphics.drawString("Dasha, covered in wounds,", 16, 79,  Graphics.LEFT | Graphics.TOP);
                    graphics.drawString("collapses...", 16, 99,  Graphics.LEFT | Graphics.TOP);
                }
                graphics.drawImage(images[26], screenWidth, screenHeight,  Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 5:
                drawShadowText("Congratulations! ", screenWidth/2, 79, Graphics.HCENTER | Graphics.TOP, textColor);
                drawShadowText("Thanks for playing!", screenWidth/2, 99, Graphics.HCENTER | Graphics.TOP, textColor);
                graphics.setColor(0xffffff);
                // Keeps tickCounter at 0 so screen 9, reached from here, replays the splash from
                // its start.
                tickCounter = 0;
                graphics.drawImage(images[26], screenWidth, screenHeight,  Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 6:
                if (tickCounter==0)
                    tickCounter++;
                switch (this.subScreen) {
                    case 0:
                        // Screen 8 is entered before any scene exists, which works because run
                        // builds the scene later in this same pass, before screen 8 is first
                        // painted.
                        if (switchScreen) {
                            screen = 8;
                            this.stepCounter = 0;
                            break;
                        }
                        tickCounter++;
                        // Wraps the counter back to 40, the value at which the full menu is shown,
                        // so a long stay never overflows it.
                        if (tickCounter >= 10000000) 
                            tickCounter = 40;
                        graphics.drawImage(images[8], 0, 0,  Graphics.TOP | Graphics.LEFT);                        

                        // Title timeline: frames 7 to 21 swap images 9 and 10 every 4 frames, 22
                        // to 35 every 2 frames, 36 to 39 add image 11, and from 40 the menu bar
                        // and the label of the current item appear.
                        if (tickCounter > 6 && tickCounter < 22) {
                            graphics.drawImage(images[9+((tickCounter/4)%2)], screenWidth/2, 16,  Graphics.TOP | Graphics.HCENTER);                                                                          
                        }
                        else if (tickCounter >= 22 && tickCounter < 36) {
                            graphics.drawImage(images[9+((tickCounter/2)%2)], screenWidth/2, 16,  Graphics.TOP | Graphics.HCENTER);                            
                        }
                        else if (tickCounter >= 36 && tickCounter < 40) {
                            graphics.drawImage(images[9], screenWidth/2, 16,  Graphics.TOP | Graphics.HCENTER);
                            graphics.drawImage(images[11], screenWidth/2, 52,  Graphics.TOP | Graphics.HCENTER);
                        }
                        else if (tickCounter >= 40) {
                            graphics.drawImage(images[9], screenWidth/2, 16,  Graphics.TOP | Graphics.HCENTER);
                            graphics.drawImage(images[11], screenWidth/2, 52,  Graphics.TOP | Graphics.HCENTER);
                            graphics.drawImage(images[18], screenWidth/2, 180,  Graphics.TOP | Graphics.HCENTER);
                            // cursor 0 to 5 selects labels images[19] to images[24].
                            graphics.drawImage(images[19+this.cursor], screenWidth/2, 177,  Graphics.TOP | Graphics.HCENTER);
                            
                            // Resets any clip left by an earlier draw so the corner image is drawn
                            // in full.
                            graphics.setClip(0,0,screenWidth,screenHeight);
                            graphics.drawImage(images[25], 0, screenHeight,  Graphics.BOTTOM | Graphics.LEFT);
                        }
                        break;
                    case 1:
                        graphics.drawImage(images[38], screenWidth/2, 62,  Graphics.BOTTOM | Graphics.HCENTER);
                        graphics.drawImage(images[39], screenWidth/2, 96,  Graphics.BOTTOM | Graphics.HCENTER);
                        graphics.drawImage(images[40], screenWidth/2, 124,  Graphics.BOTTOM | Graphics.HCENTER);
                        graphics.drawImage(images[25], 0, screenHeight,  Graphics.BOTTOM | Graphics.LEFT);
                        graphics.drawImage(images[26], screenWidth, screenHeight,  Graphics.BOTTOM | Graphics.RIGHT);
                                                
                        // Two animated markers, images 0 to 2, flank the selected row: y 86 for
                        // cursor 6 and 114 for cursor 7, at x 111 and 65.
                        int frameAnim = frameCount%3;
                        int cursorY =0;
                        if(this.cursor == 6)
                            cursorY = 86;
                        else if(this.cursor == 7)
                            cursorY = 114;
                        graphics.drawImage(images[0+frameAnim], 111, cursorY,  Graphics.VCENTER | Graphics.HCENTER);
                        graphics.drawImage(images[0+frameAnim], screenWidth/2-23, cursorY,  Graphics.VCENTER | Graphics.HCENTER);
                        break;
                    case 2:
                        if (this.menuCursor == 0) {
                            graphics.setColor(this.textColor);                            
                            graphics.drawImage(images[25], 0, screenHeight,  Graphics.BOTTOM | Graphics.LEFT);
                            graphics.drawImage(images[26], screenWidth, screenHeight,  Graphics.BOTTOM | Graphics.RIGHT);
                            graphics.setColor(this.textColor);                                 
                            graphics.drawString("A gorgeous, next-generation", 16, 22,  Graphics.TOP | Graphics.LEFT);
                            graphics.drawString("magic system of Battle Axe!", 16, 42,  Graphics.TOP | Graphics.LEFT);                            
                            graphics.drawString("Experience the excitement", 16, 62,  Graphics.TOP | Graphics.LEFT);
                            graphics.drawString("of fighting from mounted", 16, 82,  Graphics.TOP | Graphics.LEFT);
                            graphics.drawString("dragons! Enjoy the intensity ", 16, 102,  Graphics.TOP | Graphics.LEFT);
                            graphics.drawString("of pursuing and attacking", 16, 122,  Graphics.TOP | Graphics.LEFT);
                            graphics.drawString("your enemies! Relish the", 16, 142,  Graphics.TOP | Graphics.LEFT);
                            graphics.drawString("branching storylines!", 16, 162,  Graphics.TOP | Graphics.LEFT);
                        } else if (this.menuCursor == 1) {
                            graphics.setColor(this.textColor);
                            graphics.drawImage(images[25], 0, screenHeight,  Graphics.BOTTOM | Graphics.LEFT);
                            graphics.drawImage(images[26], screenWidth, screenHeight,  Graphics.BOTTOM | Graphics.RIGHT);
                            graphics.setColor(this.textColor);
                            graphics.drawString("Comes with a bonus fighting", 16, 22,  Graphics.TOP | Graphics.LEFT);
                            graphics.drawString("game where you can control", 16, 42,  Graphics.TOP | Graphics.LEFT);                            
                            graphics.drawString("the enemy, including the", 16, 62,  Graphics.TOP | Graphics.LEFT);
                            graphics.drawString("level bosses!", 16, 82,  Graphics.TOP | Graphics.LEFT);
                            graphics.drawString("", 16, 102,  Graphics.TOP | Graphics.LEFT);
                            graphics.drawString("", 16, 122,  Graphics.TOP | Graphics.LEFT);
                            graphics.drawString("", 16, 142,  Graphics.TOP | Graphics.LEFT);
                            graphics.drawString("", 16, 162,  Graphics.TOP | Graphics.LEFT);
                        } else if (this.menuCursor == 2) {
                            graphics.setColor(this.textColor);                            
                            graphics.drawString("6/Right Key: Right", 16, 22,  Graphics.TOP | Graphics.LEFT);                                                        
                            graphics.drawString("2/Up Key: Up", 16, 42,  Graphics.TOP | Graphics.LEFT);                            
                            graphics.drawString("8/Down Key: Down", 16, 62,  Graphics.TOP | Graphics.LEFT);
                            graphics.drawString("4/Left Key: Left", 16, 82,  Graphics.TOP | Graphics.LEFT);
                            graphics.drawString("1,3: Jump/Rush", 16, 102,  Graphics.TOP | Graphics.LEFT);
                            graphics.drawString("5: Attack", 16, 122,  Graphics.TOP | Graphics.LEFT);
                            graphics.drawString("7: Magic", 16, 142,  Graphics.TOP | Graphics.LEFT);
                            graphics.drawString("9: On dragon/Off dragon", 16, 162,  Graphics.TOP | Graphics.LEFT);                           
                            graphics.drawImage(images[25], 0, screenHeight,  Graphics.BOTTOM | Graphics.LEFT);
                            graphics.drawImage(images[26], screenWidth, screenHeight,  Graphics.BOTTOM | Graphics.RIGHT);
                        }
                        break;
                    case 3:
                        graphics.setColor(this.textColor);
                        drawAbout(graphics, "AxePower", "1.0");
                        graphics.drawImage(images[26], screenWidth, screenHeight,  Graphics.BOTTOM | Graphics.RIGHT);                        
                        break;
                    case 4:
                        // Fight-mode start from the main menu goes to loading screen 8 on the next
                        // frame; run has already built the scene in fight mode.
                        screen=8;
                        this.stepCounter = 0;
                        break;
                    default :
                        break;
                }
                break;
            case 7:
                graphics.setColor(0xF27008);

                // Stays 0 when cursor is outside 8 to 11.
                int markerY=0;
                
                for(int i=0;i<4;i++)
                {
                    graphics.drawImage(images[12], screenWidth/2, 27+i*40, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawImage(images[13+i], screenWidth/2, 41+i*40, Graphics.TOP | Graphics.HCENTER);
                }
                // Rows from top to bottom are cursor 8, 10, 11 and 9, which is the cycle the Down
                // key follows in handleKeys.
                switch (this.cursor) {
                    case 8:
                        markerY=41;
                        break;
                    case 9:
                        markerY=161;
                        break;
                    case 10:
                        markerY=81;
                        break;
                    case 11:
                        markerY=121;
                        break;
                    default:
                        break;
                }
                graphics.drawImage(images[17], screenWidth/2, markerY,  Graphics.TOP | Graphics.HCENTER);
                graphics.drawImage(images[25], 0, screenHeight,  Graphics.BOTTOM | Graphics.LEFT);
                break;
            case 8:
                if (!loadingDone) {
                    // One image group is loaded per frame so the screen keeps updating; groups 0
                    // to 24 load, and loadingDone is set once stepCounter reaches 25.
                    scene.loadImageGroup(this.stepCounter);
                    stepCounter++;
                    if (stepCounter > 24)
                        loadingDone = true;
                    graphics.setColor(0xffffff);          
                    graphics.drawString("Loading...", screenWidth/2, 178,  Graphics.BOTTOM | Graphics.HCENTER);
                    
                    // Shows stepCounter/2 animated icons 13 px apart, up to 12 icons ending at x
                    // 153.
                    for(int i=0;i<stepCounter/2;i++)
                    {
                        int frameAnim = frameCount%3;
                        graphics.drawImage(images[(0+((frameAnim+i)%3))], 10+13*i, 204,  Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }
                else {
                    // Once loading is done, the level data is set up and the game started, then
                    // screen 2 shows the level map or fighter select.
                    scene.initLevelData();
                    scene.startGame();
                    screen = 2;
                }
                break;
            case 9:
                drawSplash(graphics);
                // drawSplash advances tickCounter, so after the full 70-frame splash the main menu
                // opens.
                if (this.tickCounter > 69) 
                    openSubScreen(false);
                break;
            case 10:
                drawStoryIntro();
                break;
            case 11:
                drawEpilogue();
                break;
            case 12:
                drawBriefing(scene.currentLevel);
                break;
            case 13:
                updateTransition();
                break;
            case 14:
                // Shows the map position of the level after the current one; currentLevel itself
                // changes only when the player confirms.
                drawLevelMarker(indexOfLevel(scene.nextLevelOf(scene.currentLevel)));
                break;
            case 15:                
                drawShadowText("Pause", screenWidth/2, 104, Graphics.BOTTOM | Graphics.HCENTER, textColor);                
                graphics.drawImage(images[26], screenWidth, screenHeight,  Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 99 :
                graphics.drawString("" + debugValue, 20, 40, Graphics.TOP | Graphics.LEFT);
                break;
            default :
                break;
        }    
    }
    
    /**
     * Any exception ends the loop the same way as quitting, and the MIDlet is destroyed in both
     * cases.
     */
    public final void run() {
        try {            
            while (!quitRequested) {   
                this.lastFrameTime = System.currentTimeMillis();
                frameCount++;
                // Scene logic advances only on screen 3, so the pause screen, the menus and
                // hideNotify freeze play simply by changing screen.
                if  (this.screen == 3) {
                    unlockLevel(scene.currentLevel);
                    handleRepeat();
                    scene.updateFrame();
                    checkSceneFlags();
                }
                
                // The wait on screen 14 counts down only while that screen is shown.
                if(this.screen == 14)
                  transitionTimer -- ;
                    
                repaint();
                // serviceRepaints blocks until paint has run, so state changes made in paint are
                // visible to the steps below within the same pass.
                serviceRepaints();

                if (sceneReady) {
                    sceneReady = false;
                    if (!scene.fightMode) {
                        screen = 12;
                        scene.frameCounter  = 0;
                    } else
                        screen = 3;
                }
                // subScreen 4 means the fight-mode item was chosen; cursor 12 is the first
                // level-select position.
                if (switchScreen) {
                    prepareScene(subScreen == 4);
                    this.cursor = 12;                    
                    switchScreen = false;
                    this.tickCounter = 0;
                }
                // Keys are handled after the repaint, so their effect appears from the next frame
                // on.
                if (keyPending)  handleKeys();
                if (cooldown > 0) cooldown--;
                
                this.frameElapsed=System.currentTimeMillis()-this.lastFrameTime;
                
                // Sleeps only for what is left of the frame. Example: 20 ms of work with a 130 ms
                // delay sleeps 110 ms; a frame that overruns does not sleep.
                if(frameElapsed<frameDelay){
                    Thread.sleep(frameDelay-frameElapsed);  
                }
            } 
        } catch (Exception e) {}               
        midlet.destroyApp(true);
    }
    
    /**
     * Only records the key; the frame loop acts on it later, and a new press also cancels any
     * release waiting to be applied.
     */
    protected final void keyPressed(int keyDown) {
        keyPending = true;
        keyCode = keyDown;
        inputReady=false;
        releasePending=false;
    }
    
    /**
     * If the press has already been processed, the command is cleared at once. Otherwise
     * releasePending defers the clear to handleKeys or handleRepeat, so even a very short tap takes
     * effect for at least one frame.
     */
    protected final void keyReleased(int keyUp) { 
        releasePending=true;  
        if(inputReady)
            clearKeyAction();
    }
        
    /**
     * Ends the held key. During play it also stops the scene command: the slot of keyCommand gets
     * keyTimers 10 and scores 0, and keyCommand becomes -1; on other screens clearing keyPending
     * is enough.
     */
    private void clearKeyAction() {     
        keyPending = false;
        if (screen == 3)
        {
            if(scene.keyCommand>=0)
            {
               scene.keyTimers[scene.keyCommand]=10;            
               scene.scores[scene.keyCommand]=0;            
            }
            scene.keyCommand=-1;
        }        
    }
    
    /**
     * Dispatches the pending key by screen. The negative codes are FullCanvas key codes, paired in
     * the checks with digits: -1 with 2, -2 with 8, -3 with 4, -4 with 6 and -5 with 5, while -6
     * and -7 act on their own. Play keys go through handleRepeat instead.
     */
    private final void handleKeys() {
        debugValue = 2;
        switch (screen) {
            case 2 :                
                // On this screen the key is used up at once, whether or not it matches a case.
                keyPending = false;
                if  (scene.fightMode) {                    
                    if (keyCode == Canvas.KEY_NUM8|| keyCode == -2 || keyCode == Canvas.KEY_NUM6|| keyCode == -4) {
                        // Cycles selectedHero through 0..6 in both directions, wrapping at each
                        // end.
                        scene.selectedHero++;
                        // Example: pressing right at hero 6 gives 7 % 7 = 0.
                        scene.selectedHero = (byte) (scene.selectedHero % 7);                        
                    } else if (keyCode == Canvas.KEY_NUM2||keyCode == -1 || keyCode == Canvas.KEY_NUM4 || keyCode == -3) {
                        scene.selectedHero--;
                        if (scene.selectedHero == -1) scene.selectedHero = 6;
                    }    
                    // Sets lives to 3 and opens screen 12; in fight mode drawBriefing passes on to
                    // play after two frames.
                    if (keyCode == -6||keyCode==Canvas.KEY_NUM5||keyCode == -5) 
                    {
                        stepCounter =0;
                        scene.lives = 3;                        
                        screen = 12;
                    }
                    if (keyCode == -7) openSubScreen(false);
                } else {                    
                    switch (keyCode)
                    {                       
                        case -7:
                            openSubScreen(false);
                            break;
                        case -6:
                        case -5:
                        case Canvas.KEY_NUM5:
                            // Turns the map index into a level id and resets the scene's per-run
                            // fields before starting it.
                            scene.currentLevel = levelIds[selectedLevel];                                                
                            scene.targetIndex = -1;
                            scene.helpIndex = 0;
                            scene.hazards = null;
                            scene.lives = 3;                            

                            // Level id 0 starts with the story intro; any other level goes through
                            // sceneReady to its briefing.
                            if (scene.currentLevel == 0) 
                            {                            
                                screen = 10;
                            }    
                            else 
                            {
                                sceneReady = true;
                                stepCounter=0;
                            }
                            break;
                        case -4:
                        case Canvas.KEY_NUM6:
                            // The cursor is clamped to 12..12+cursorBonus while the level choice
                            // itself moves through nextSelectableLevel.
                            selectedLevel = nextSelectableLevel((byte)1);
                            if(this.cursor>=12+this.cursorBonus)
                            {
                                this.cursor=12+cursorBonus;
                            }
                            else
                            {                              
                                this.cursor++; 
                            }
                            break;
                        case -3:
                        case Canvas.KEY_NUM4:
                            selectedLevel = nextSelectableLevel((byte)2);
                            if(this.cursor<=12)
                            {
                                this.cursor=12;
                            }
                            else
                            {                              
                                this.cursor--; 
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 4:
                keyPending = false;
               // In fight mode the scene is rebuilt for another fight; in story mode the main menu
               // opens.
               if (keyCode == -7) 
                        openSubScreen(scene.fightMode);
                break;
            case 5:
                keyPending = false;
                // Replays the splash on screen 9, which then opens the main menu.
                if (keyCode == -7) 
                    screen = 9;                
                break;
            case 6 :
                // While cooldown runs, keyPending stays set and the same key is tried again on a
                // later frame.
                if (this.cooldown == 0) {
                    this.cooldown = 4;
                    keyPending = false;
                    switch (this.subScreen) {
                        case 0 :
                            // Keys pressed before the title animation finishes at tick 40 are
                            // dropped.
                            if (this.tickCounter < 40) {
                                keyPending = false;
                                return;
                            }   
                             
                            switch (keyCode) {
                            case -6:
                            case -5:
                            case Canvas.KEY_NUM5:
                                // Main menu items by cursor: 0 story start, 1 fight start, 2
                                // settings, 3 help, 4 about, 5 quit.
                                if (this.cursor == 0)
                                    switchScreen = true;                                
                                else if (this.cursor == 2) {                                    
                                    this.subScreen = 1;
                                    this.cursor = soundEnabled ? 6 : 7;
                                    this.settingsOpenedFrom = 0;                                    
                                }
                                else if (cursor == 3) {                                    
                                    this.subScreen = 2;                                    
                                    menuCursor = 0;
                                    this.helpOpenedFrom=0;                                    
                                }
                                else if (cursor == 4)
                                {                                    
                                    this.subScreen = 3;
                                }
                                else if (cursor == 5)
                                { 
                                    this.quitRequested = true;  
                                }
                                else if (this.cursor == 1) {                                    
                                    subScreen = 4;
                                    switchScreen = true;
                                }
                                break;
                            case -4:                    
                            case -2:
                            case Canvas.KEY_NUM6:
                            case Canvas.KEY_NUM8:
                                // Wraps in both directions: right or down from 5 goes to 0, and
                                // left or up from 0 goes to 5.
                                if (this.cursor == 5)
                                    this.cursor = 0;
                                else
                                    this.cursor++;
                                break;   
                            case -3:                    
                            case -1:
                            case Canvas.KEY_NUM2:
                            case Canvas.KEY_NUM4:
                                if (this.cursor == 0)
                                    this.cursor = 5;
                                else
                                    this.cursor--;
                                break;   
                            default:
                                break;
                            }
                            break;
                        case 1 :
                            // hidden key sequence 1,2,2,6,0,7 on the settings screen
                            if (((this.secretStep == 0) && (keyCode == Canvas.KEY_NUM1))
                                    || (((this.secretStep == 1) && (keyCode == Canvas.KEY_NUM2))) 
                                    || (((this.secretStep == 2) && (keyCode == Canvas.KEY_NUM2))) 
                                    || (((this.secretStep == 3) && (keyCode == Canvas.KEY_NUM6)))
                                    || (((this.secretStep == 4) && (keyCode == Canvas.KEY_NUM0)))
                                    || (((this.secretStep == 5) && (keyCode == Canvas.KEY_NUM7)))) 
                                this.secretStep++;                          
                            
                            // Once secretStep reaches 6 no condition above matches any more, so it
                            // stays at 6 and this branch stays true.
                            if (this.secretStep > 5 && scene != null) 
                                this.scene.soundEnabled = true;                           
                            
                            switch (keyCode) {
                            case -2:
                            case -1:
                            case Canvas.KEY_NUM2:
                            case Canvas.KEY_NUM8:
                                // Up and down both flip between the two rows, 6 and 7.
                                this.cursor = this.cursor == 6 ? 7 : 6;
                                break ;
                            case -6:
                            case -5:
                            case Canvas.KEY_NUM5:
                                soundEnabled = cursor == 6;
                                // confirming also leaves the settings screen
                            case -7:
                               // settingsOpenedFrom records where the settings screen was opened
                               // from: 0 returns to the main menu, 1 returns to the in-game menu
                               // with the cursor on its first item.
                               if (this.settingsOpenedFrom == 0) {
                                   this.subScreen = 0;                                                                          
                                   this.cursor = 0;
                               }
                               else if (this.settingsOpenedFrom == 1) {                                                                        
                                   screen = 7;
                                   cursor = 8;
                               }
                                break;
                            default:
                                break;
                            } 
                            break;
                        case 2 :
                            if ((keyCode == -6) 
                                    || (keyCode == Canvas.KEY_NUM5)
                                    || (keyCode == -5)
                                    || (keyCode == -4)
                                    || (keyCode == Canvas.KEY_NUM6)
                                    || (keyCode == -2)
                                    || (keyCode == Canvas.KEY_NUM8)
                                    ) {
                                // Forward keys page through help cyclically: from page 2 the
                                // increment gives 3 % 3 = 0.
                                this.menuCursor = (byte) (++this.menuCursor % 3);                                
                             } else if ((keyCode == -3) 
                                     || (keyCode == Canvas.KEY_NUM4)
                                     || (keyCode == -1)
                                     || (keyCode == Canvas.KEY_NUM2)
                                   )
                            {
                                 this.menuCursor--;
                                if (this.menuCursor < 0) 
                                    this.menuCursor = 2;
                             } else if (keyCode == -7) 
                             {
                                 // helpOpenedFrom works like settingsOpenedFrom: 0 returns to the
                                 // main menu, 1 returns to the in-game menu.
                                 if (this.helpOpenedFrom==0)
                                 {
                                      subScreen = 0;
                                      cursor = 0;
                                 }
                                 else if (this.helpOpenedFrom==1)
                                 {
                                      screen = 7;
                                 }
                            }
                            break;
                        case 3 :
                            if (keyCode == -7) {
                                subScreen = 0;
                                cursor = 0;
                            }
                            break;
                      default :
                            break;
                    }
                } else return;
                break;
            case 7:
                keyPending = false;
            
                switch (keyCode) {
                case -6:
                case -5:
                case Canvas.KEY_NUM5:
                    // In-game menu items by cursor: 8 back to play, 9 to the main menu, 10 help,
                    // 11 settings.
                    if (cursor == 8) {
                        this.screen = 3;                        
                        // Moves startTime forward so the time spent in the menu is not counted.
                        // Example: with elapsedSeconds 42, startTime becomes now minus 42000 ms,
                        // so time measured from it resumes at 42 s.
                        this.scene.startTime =System.currentTimeMillis()-this.scene.elapsedSeconds*1000L;
                    }
                    else if (this.cursor == 9) {
                        this.openSubScreen(false);
                        // The flags are set after the main menu opens; the scene object stays in
                        // place for the next start.
                        scene.needsInit=true;
                        scene.pendingSpawn = -1;
                    }
                    else if (this.cursor == 10) {
                        screen = 6;
                        this.subScreen = 2;                                    
                        tickCounter=1;
                        menuCursor = 0;
                        this.helpOpenedFrom=1;                                    
                    }
                    else if (this.cursor == 11) 
                    {
                        screen = 6;
                        this.subScreen = 1;
                        this.cursor = soundEnabled ? 6 : 7;
                        tickCounter=1;
                        this.settingsOpenedFrom = 1;  
                    }
                    break;
                case -2:
                case Canvas.KEY_NUM8:
                    // Down cycles 8, 10, 11, 9 and back to 8, matching the rows at y 41, 81, 121
                    // and 161.
                    if (this.cursor == 8) {
                        this.cursor = 10;
                    } else if (this.cursor == 10) {
                        this.cursor = 11;
                    } else if (this.cursor == 11) {
                        this.cursor = 9;
                    } else if (this.cursor == 9) {
                        this.cursor = 8;
                    }
                    break;

                case -1:
                case Canvas.KEY_NUM2:
                    // Up runs the same cycle backwards: 9, 11, 10, 8 and back to 9.
                    if (this.cursor == 9) {
                        this.cursor = 11;
                    } else if (this.cursor == 11) {
                        this.cursor = 10;
                    } else if (this.cursor == 10) {
                        this.cursor = 8;
                    } else if (this.cursor == 8) {
                        this.cursor = 9;
                    } 
                    break;
                default:
                    break;
                }
                break;
            case 10:
                if ((keyCode == Canvas.KEY_NUM5) || (keyCode == -5))       
                {                    
                    // Setting sceneReady with screen 2 makes the next paint draw the briefing,
                    // after which run moves on to screen 12.
                    this.sceneReady = true;
                    this.screen = 2;  
                } 
                else if ((keyCode == Canvas.KEY_NUM2) || (keyCode == -1)) 
                {
                    // Each up press adds 2 to the scroll, so together with the frame's own step
                    // the text moves 3 px on that frame; down adds -2, which reverses the movement
                    // for that frame.
                    this.scene.frameCounter  += 2;
                } 
                else if ((keyCode == Canvas.KEY_NUM8) || (keyCode == -2)) 
                {
                    this.scene.frameCounter -= 2;                    
                } 
                break;
            case 11:
                if ((keyCode == Canvas.KEY_NUM5) || (keyCode == -5))
                {
                    this.screen = 5;
                } else if ((keyCode == Canvas.KEY_NUM2) || (keyCode == -1))
                {
                    this.scene.frameCounter += 2;
                } else if ((keyCode == Canvas.KEY_NUM8) || (keyCode == -2)) 
                {
                    this.scene.frameCounter -= 2;                    
                } 
                break;
            case 12 :
                // In fight mode this key is ignored because drawBriefing moves on by itself.
                if (((keyCode == -5) || (keyCode == Canvas.KEY_NUM5)) && (!scene.fightMode)) {
                    this.screen = 3;
                    stepCounter=0;
                    scene.frameCounter  = 0;
                    scene.showFlash  = ((indexOfLevel(scene.currentLevel) != -1) 
                    || (scene.currentLevel == 9) 
                    || (scene.currentLevel ==24) 
                                                          || (scene.currentLevel ==35));
                }
                break;
            case 14 :
                // Confirm is ignored until transitionTimer has counted down to 0.
                if (((keyCode == Canvas.KEY_NUM5) || (keyCode == -6) || (keyCode == -5))&&(this.transitionTimer<=0))
                {
                    scene.needsReset  = true;                    
                    // Here the level actually advances, and selectedLevel follows it so the map
                    // points at the new level.
                    scene.currentLevel = scene.nextLevelOf(scene.currentLevel);
                    selectedLevel = indexOfLevel(scene.currentLevel);            
                    screen = 12;                    
                    scene.frameCounter =  0;
                    transitionTimer  = transitionLength;
                }
                break;
            case 15 :
                if (keyCode == -7) {
                  screen = 3;
                  keyPending=false;
                  // Rebases startTime so the pause is not counted, as for the in-game menu.
                  this.scene.startTime =System.currentTimeMillis()-this.scene.elapsedSeconds*1000L;
                }      
                break;
            default :
                break;
        }
        
        // During play keys belong to handleRepeat; on other screens the key counts as handled
        // here, and a release that arrived in the meantime is applied now.
        if(screen!=3)
        {        
            this.inputReady=true;
            if(this.releasePending)
            {
                this.clearKeyAction();
                this.releasePending=false;
            }
        }
    }
    
    private void handleRepeat() {
        // -9999 from the scene replaces the held key with a code that matches none of the mappings
        // below, so the held key stops producing commands until another press.
        if(scene!=null && scene.keyCommand==-9999)
        {           
            keyCode=-9999;
            scene.keyCommand=-1;
        }
                 
        if(keyPending)
        {
            // Key 0 in scene gameState 4 sets the player's stats[0] to 1000 and helpIndex to 8.
            if (keyCode==Canvas.KEY_NUM0){//Cheat!
                if (scene.gameState==4)
                {
                    scene.player.stats[0]=1000;
                    scene.helpIndex=8;
                }
            }
            else if(keyCode==-7) // Pause
            {
                keyPending = false;
                screen= 15;
            }
            else if (keyCode==-6) // Menu
            {
                keyPending = false;
                screen = 7;
                this.cursor = 8;
            }
            
            // While a key is held, its digit becomes scene.keyCommand and that slot's keyTimers
            // entry is zeroed again every frame, until clearKeyAction sets it to 10.
            if ((keyCode ==Canvas.KEY_NUM2) || (keyCode ==-1)) 
                  { scene.keyCommand =2; scene.keyTimers[2]=0; }  
            else if ((keyCode ==Canvas.KEY_NUM8)||(keyCode ==-2) ) 
                  { scene.keyCommand =8; scene.keyTimers[8]=0; } 
            else if ((keyCode ==Canvas.KEY_NUM4)||(keyCode ==-3)) 
                  { scene.keyCommand =4; scene.keyTimers[4]=0; } 
            else if ((keyCode ==Canvas.KEY_NUM6)||(keyCode ==-4)) 
                  { scene.keyCommand =6; scene.keyTimers[6]=0; } 
            else if (keyCode ==Canvas.KEY_NUM1)
                  { scene.keyCommand =1; scene.keyTimers[1]=0; } 
            else if (keyCode ==Canvas.KEY_NUM3)
                  { scene.keyCommand =3; scene.keyTimers[3]=0; } 
            else if (keyCode ==Canvas.KEY_NUM5||(keyCode ==-5))
                  { scene.keyCommand =5; scene.keyTimers[5]=0; } 
            else if (keyCode ==Canvas.KEY_NUM9)
                  { scene.keyCommand =9; scene.keyTimers[9]=0; } 
            else if (keyCode ==Canvas.KEY_NUM7)
                  { scene.keyCommand =7; scene.keyTimers[7]=0; }   
        }
        // Counts frames only after a release. Example: press and release within one frame; the
        // next two frames still issue the command, repeatTicks reaches 2 and the action is
        // cleared, so even a tap lasts two frames.
        if(releasePending)  
        {
            repeatTicks++;
        }
        if(repeatTicks>=2)
        {
           inputReady=true; 
           if(this.releasePending)
           {
               this.clearKeyAction();
               this.releasePending=false;
           }
           repeatTicks=0;
        }
    }
    
    /**
     * fightMode rebuilds the scene in fight mode on the next frame. Otherwise it shows the main
     * menu with the first item selected.
     */
    private void openSubScreen(boolean fightMode) {        
        if (fightMode)
        {
            this.screen = 6;
            subScreen = 4;
            switchScreen = true;
        }else{
            screen = 6;
            subScreen = 0;
            this.cursor = 0;
        }
        tickCounter = 0;
    }

    /**
     * Checked once per play frame in this order: a cleared level or game over leaves screen 3 at
     * once, and the last two flags act only if screen is still 3. If needsReset and
     * pendingLevelChange are both set, needsReset wins because screen is already 12.
     */
    private void checkSceneFlags() {
        if (scene.levelClear)  {
            screen = 4;            
            // Writes the save so the unlocks and highScores are kept.
            writeSave();
            scene.pendingSpawn = -1;
        }
        if (scene.gameOver)  {
            // Game over shows the epilogue and resets the level id to 0.
            screen = 11;            
            scene.currentLevel = 0;          
            tickCounter = 0;
            scene.pendingSpawn = -1;
        }
        if(scene.needsReset&&(screen==3))
        {
            screen = 12;            
            scene.frameCounter = 0;
        }

        if(scene.pendingLevelChange&&(screen==3))
        {
            screen = 13;            
            scene.frameCounter  = 0;
        }
    }
    
    /**
     * When the canvas loses the screen during play, the in-game menu opens on its first item,
     * which also stops run from advancing the scene.
     */
    protected void hideNotify() {        
        if(screen==3)
        {
            screen=7;
            cursor=8;                   
        }
    }
    
    protected void showNotify() {
    }
    
    /**
     * The save record holds 11 booleans from unlocked, then 3 pairs of bytes from highScores: 17
     * bytes in total. Its read order must match writeSave exactly. If reading fails partway, the
     * values already read stay in place.
     */
    public int loadSave() {
        int success = 0;
        int recordId = 1;

        try {
            // Opened with create true, so a missing store is created rather than raising an error;
            // an empty store then fails on the record read and is handled by the catch.
            recordStore = RecordStore.openRecordStore("save", true);

            byte[] info = new byte[recordStore.getRecordSize(recordId)];
            byte[] data = recordStore.getRecord(recordId);

            ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
            DataInputStream dataIn = new DataInputStream(byteIn);

            // Each boolean takes one byte as written by DataOutputStream.writeBoolean, so bytes 0
            // to 10 are the flags and bytes 11 to 16 the score pairs.
            for (int i = 0; i < unlocked.length; i++) {
                unlocked[i] = dataIn.readBoolean();
            }
            
            for (int i = 0; i < highScores.length; i++) {
                highScores[i][0] = dataIn.readByte();
                highScores[i][1] = dataIn.readByte();
            }

            dataIn.close();
            byteIn.close();

        } catch (Exception ex) {
            System.out.println("rms_read_Value have error." + ex.toString());
            success = 0;
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception ex2) {
            }
        }

        return success;
    }

    /**
     * Runs once at start, before loadSave. On an empty store it adds a one-byte placeholder, which
     * MIDP gives record id 1, and writeSave then overwrites it with the full current data.
     */
    public void ensureSaveRecord() {
        try {
            recordStore = RecordStore.openRecordStore("save", true);

            if (recordStore.getNumRecords() <= 0) {
                byte[] values = new byte[1];
                values[0] = 0x00;

                recordStore.addRecord(values, 0, values.length);
                
                // writeSave opens and closes the same store again; MIDP counts nested opens, so
                // its close leaves this open in place and the finally block here closes the store.
                writeSave();
            }

        } catch (Exception ex) {
            System.out.println("rms_Init_Record have error." + ex.toString());
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }
    
    /**
     * Serialises unlocked and then highScores, 17 bytes, into record 1. setRecord needs that
     * record to exist already, which is why ensureSaveRecord must have run first.
     */
    public void writeSave() {
        try {
            recordStore = RecordStore.openRecordStore("save", true);

            byte[] data = null;

            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);

            for (int i = 0; i < unlocked.length; i++) {
                dataOut.writeBoolean(unlocked[i]);
            }
            
            for (int i = 0; i < highScores.length; i++) {
                dataOut.writeByte(highScores[i][0]);
                dataOut.writeByte(highScores[i][1]);
            }

            data = byteOut.toByteArray();
            recordStore.setRecord(1, data, 0, data.length);

            dataOut.close();
            byteOut.close();

        } catch (Exception ex) {
            System.out.println("rms_Wirte_RMS have error." + ex.toString());
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

     /**
      * Turns a centre and radius into the bounding box fillArc takes; angles are in degrees,
      * counter-clockwise from 3 o'clock. Example: r 256 at (0, 0) fills part of a 512 by 512 box
      * at (-256, -256).
      */
     static void fillSector(Graphics g, int cx, int cy, int r, int startAngle, int arcAngle) {
        g.fillArc(cx - r, cy - r, r * 2, r * 2, startAngle, arcAngle);
    }
     
      /**
       * Draws the text 1 px down and right in the shadow colour, then in color on top; the
       * Graphics is left set to color.
       */
      private void drawShadowText(String text, int x, int y, int anchor, int color) {
        graphics.setColor(0x736a);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }
      
      /**
       * Linear search of levelIds giving the index or -1. Example: id 13 gives 3, and id 9 gives
       * -1.
       */
      static int indexOfLevel(int levelId) {
        for (int i = 0; i < levelIds.length; i++) {
            if (levelId == levelIds[i]) return i;
        }
        return -1;
    }
    
    /**
     * Cuts one byte array into images in sz order, each starting where the last one ended: image 0
     * uses bytes 0 to 318 and image 1 starts at offset 319. If any image fails, or dat is null,
     * the whole result is null.
     */
    public Image[] createImages(byte[] dat, int[] sz) {
        Image[]  out = new Image[sz.length];
        int offset = 0;
        try {
            for (int i = 0; i < sz.length; i++) {
                out[i] = Image.createImage(dat, offset, sz[i]);
                offset += sz[i];
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return out;
    }
    
    /**
     * Reads exactly the sum of sz bytes from the named resource and subtracts shift from each
     * byte. Any exception, including a missing resource, returns null.
     */
    public byte[] loadBytes(int[] sz, String name, int shift) {
        int tot = 0;
        int i;
        for (i = 0; i < sz.length; i++) tot += sz[i];
        byte[] d = new byte[tot];
        try {
            InputStream s = this.getClass().getResourceAsStream(name);
            // Reads one byte at a time. Example with shift 6: a read value of 10 is stored as 4,
            // and 2 becomes -4.
            for (i = 0; i < tot; i++) d[i] = (byte) (s.read() - shift);
            s.close();
            s = null;
            return d;
        }
        catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Each row of strips is {source x, source y, width, height, x offset, y offset} for one clipped
     * strip of images[3]. strips is rebuilt on every call, so the changes below always start from
     * these starting values. An offset of -500 moves a strip off screen.
     */
    protected void drawSplash(Graphics g) {
        // animated write-on
        int[][] strips = {{0, 15, 85, 13, 16, 0}, 
                                  {92, 0, 16, 14, 16, 0},
                                  {0, 0, 89, 15, 14, 0},
                                  {0, 28, 118, 10, 0, 70}};
        // Top-left corner of the splash artwork; every strip is placed relative to this point.
        int tx = 29;
        int ty = 80;
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < strips.length; i++) {
            if (i == 1) {
                // Strip 1 slides right from frame 19 to 32 and is off screen otherwise. Example:
                // frame 20 moves it from offset 16 to 26.
                if (tickCounter > 18 && tickCounter < 33) strips[i][4] += (tickCounter-18)*5;
                else strips[i][4] = -500;
            }
            else if (i == 3) {
                // Strip 3 falls into place: frames 41 to 44 use 25 + (7-(tickCounter-40))^2*3, so
                // frame 41 gives 133 and frame 44 gives 52, and from 45 on it rests at 25.
                if (tickCounter >= 45) strips[i][5] = 25;
                else if (tickCounter > 40 && tickCounter < 47) strips[i][5] = 25+ (7-(tickCounter-40))*(7-(tickCounter-40))*3;
               else strips[i][5] = -500;             
            }
            
            // The clip limits drawing to the strip's rectangle, and the image is shifted so the
            // strip's source point (strips[i][0], strips[i][1]) lands at the strip's on-screen
            // corner.
            g.setClip(tx + strips[i][4], ty + strips[i][5], strips[i][2], strips[i][3]);
            g.drawImage(images[3], tx - strips[i][0] + strips[i][4], ty - strips[i][1] + strips[i][5], Graphics.TOP | Graphics.LEFT);
            
            if (i == 0){
                // Strip 0 is fully covered in black until frame 5, then the cover shrinks 1 px
                // from top and bottom per frame. Example: at frame 8 it starts 3 px lower and is 7
                // px high.
                if (tickCounter < 5) g.fillRect(tx + strips[i][4], ty + strips[i][5], strips[i][2], strips[i][3]);
                else if (tickCounter >= 5 && tickCounter < 13) g.fillRect(tx + strips[i][4], ty + strips[i][5] + (tickCounter - 5), strips[i][2], strips[i][3] - (tickCounter - 5) * 2);
            }
            else if (i == 3){
                g.setClip(0, 0, screenWidth,screenHeight);
                // Closing bars from both sides, each screenWidth*(tickCounter-60)/6 wide: at frame
                // 63 each is 88 px and together they cover the screen, and they overlap from then
                // on.
                if (tickCounter > 60 && tickCounter < 69) {
                    g.fillRect(0, 0, screenWidth * (tickCounter - 60) / 6, screenHeight);
                    g.fillRect(screenWidth- screenWidth * (tickCounter - 60) / 6, 0, screenWidth * (tickCounter - 60) / 6, screenHeight);
                } else if(tickCounter == 69){
                    g.fillRect(0, 0, screenWidth * (tickCounter - 60) / 6, screenHeight);
                    g.fillRect(screenWidth- screenWidth * (tickCounter - 60) / 6, 0, screenWidth * (tickCounter - 60) / 6, screenHeight);
                }
            }
        }
        tickCounter++;
    }
    
    protected void drawAbout(Graphics g, String name, String version) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(font);
        int distance = 18;
        int[] logo = {0, 15, 85, 13};

        g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
        
        g.setColor(0xffff00);
        // Lines are placed from the logo's centre at y 104: with distance 18 the name sits at y 50
        // and the version at 70, the logo strip spans y 102 to 115, and the two lines below it
        // start at 126 and 146.
        g.drawString(name, screenWidth/2, 104 - logo[3] / 2 - 8 - 2 * (distance + 2), Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString(new StringBuffer().append("Version: ").append(version).toString(), screenWidth/2, 104 - logo[3] / 2 - 8 - 1 * (distance + 2), Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString("www.studio.example", screenWidth/2, 104 - logo[3] / 2 - 8 - 0 * (distance + 2), Graphics.BOTTOM | Graphics.HCENTER);
        // Draws the same 85 by 13 strip of images[3] as strip 0 of the splash, clipped so only
        // that strip appears.
        g.setClip(screenWidth/2 - logo[2] / 2, 104 - logo[3] / 2 + 4, logo[2], logo[3]);
        g.drawImage(images[3], screenWidth/2 - logo[2] / 2 - logo[0], 104 - logo[3] / 2 - logo[1] + 4, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawString("Copyright Example Studio 2005", screenWidth/2, 104 + logo[3] / 2 + 16 + 0 * (distance + 2), Graphics.TOP | Graphics.HCENTER);
        g.drawString("All Rights Reserved", screenWidth/2, 104 + logo[3] / 2 + 16 + 1 * (distance + 2), Graphics.TOP | Graphics.HCENTER);
    }
    
}
