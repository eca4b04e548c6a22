/*
 * A balancing mini-game with a figure that slides along a 74-pixel track under constant
 * acceleration. The player steers with keys 52 and 54, and the figure fails when it leaves either
 * end. start loads graphics and enters the intro dialog. update runs the motion and state changes
 * each frame, paint draws the scene, and the key handlers change acceleration or move between
 * states. Everything is shared through fields: the integer state, the clock now, the motion
 * segment, lives and score. paint writes pointerX, which update reads on the next frame. When
 * update returns true it has already called release.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DanceScreen implements GameCallback {
    
    /**
     * Used for score formatting, the loading bar and opening the in-game menu.
     */
    private Engine eng = null;
    
    /**
     * Vertical position of the crowd and figure animations.
     */
    private int animY = 95;//in layout
    /**
     * The figure is drawn at sideMargin plus position/scale, so on a 130-pixel screen its x runs
     * from 28 to 102.
     */
    private int sideMargin = 28;
    private int panelY = 30;//in layout
    private int barPadding = 3;//in layout
    
    /**
     * Acceleration applied after a key is released and after each reset; start overwrites it with
     * column 1 of the chosen stage.
     */
    private int baseAcceleration = 20;
    /**
     * Acceleration applied while a steering key is held; start overwrites it with column 2 of the
     * chosen stage.
     */
    private int accelerationStep = 35;
    
    /**
     * Milliseconds after a steering key press before the figure switches to its leaning animation.
     */
    private int hitDelay  = 100;//in layout
    /**
     * Milliseconds after release before the figure leans with the sign of the drift acceleration.
     */
    private int missTime  = 900;//in layout
    /**
     * Milliseconds the pointer must stay in the centre zone to earn 100 points; the fill frames
     * appear at one and two thirds of it.
     */
    private int comboWindow = 5000;
    /**
     * The pointer counts as centred when it is strictly less than this many pixels from x = 65.
     */
    private int tolerance = 13;//in layout
    private int initialLives = 3;
    /**
     * Replaced in start by the length of a figure animation; fail states last this long before
     * play resumes.
     */
    private int failDuration = 3000;
    
    /**
     * Positions are pixels times 500000, so small integer accelerations with millisecond times
     * give sub-pixel motion. For example, acceleration 20 over 1000 ms adds 20*1000*1000/2 =
     * 10,000,000 units, which is 20 pixels.
     */
    private int scale = 500000;
    
    private int dirLeft = 1;
    private int dirRight = 2;
    private int dirCenter = 0;
    
    //long time, int accel, int vstep
    private int stages[][] = new int[][]{
        {60000, 20,  35},
        {60000, 22,  37},
        {60000, 23,  38},
        {90000, 24,  38},
        {120000,25,  38},
        {180000,25,  38}
    };
    
    /**
     * The next six fields describe the current motion segment. Position and velocity are computed
     * from the segment start, so each direction change begins a new segment from the current
     * values.
     */
    private long velocity;
    private long acceleration;
    private int direction;
    private long moveStartTime;
    private long initialVelocity;
    private long startPosition;
    
    //Dance State
    private long position = 0;
    /**
     * Raised by holding the pointer centred in play and by 100 on passing a stage.
     */
    private int score = 0;
    private int pointerX = 0;
    private long lastPressTime = 0;
    private boolean pressed = false;
    
    /**
     * Decremented on each entry to a fail state; at zero or below the game-over dialog follows.
     */
    private int lives = 3;
    /**
     * Start of the two-second blink of the just-lost life icon in paint.
     */
    private long lastHitTime = 0;
    
    //Dances gfx and anims
    private Image background = null;
    private long now = 0;
    /**
     * Last pressed key code; keyReleased only re-aims the drift when it is non-zero.
     */
    private int lastKey = 0;
    
    //States
    private int state = 0;
    /**
     * paint freezes dialog-state animations at this time, and fail states time out from it.
     */
    private long stateStartTime = 0;
    /**
     * Start of the hold timer; reaching holdLimit milliseconds past it in play completes the
     * stage.
     */
    private long lastActionTime = 0;
    private long holdLimit  = 100000L;
    /**
     * Set by paint when the intro animation of state 2 reports false; update then starts play.
     */
    private boolean hintShown = false;
    
    /**
     * Centres the figure at rest: (130 - 56) * 500000 / 2 = 18,500,000. The positive base
     * acceleration then lets it drift right until the player steers.
     */
    private void resetMovement() {
        position = (130 - 2*sideMargin)*scale/2;
        startPosition =position;
        direction = dirCenter;
        moveStartTime = now;
        initialVelocity = 0;
        acceleration = 0;
        velocity = 0;
    
        acceleration = baseAcceleration;
    }
    
    /**
     * Switches state and runs the entry actions for it. States 3 and 4 are the left and right
     * falls, 2 is the ready animation, 1 is the intro dialog, and 9 is the pause dialog. State 6
     * is stage passed, 7 is game over, and 10 opens the high score table.
     */
    private void enterState(int newstate) {
        state = newstate;
        stateStartTime = now;
        
        if( newstate == 3 || newstate == 4) {
            SummerHot.vibrate( 150 );
            SoundPlayer.play(4);
            AnimationLib.startAnimation("1", "moryachok.anm2",now);
            AnimationLib.startAnimation("2", "moryachok.anm2",now);
            AnimationLib.startAnimation("4", "tolpa.anm2",now);
            AnimationLib.startAnimation("3", "tolpa.anm2",now);
            // Marks the hit for the blinking lost-life icon drawn in paint.
            lastHitTime = now;
            lives--;
        }
        
        if( newstate == 2 ) {
            AnimationLib.startAnimation("10", "pre.anm2", now );
            hintShown = false;
            lastPressTime = now;
            pressed = false;

            // Clears input so a key held during the fall does not carry into the next round.
            Engine.resetInput();
        }
        
        // Full restart: movement is recentred, the hold timer restarts, and lives and score are
        // reset. Retrying from game over relies on this.
        if( newstate == 1 ) {
            Engine.setSoftKeys(2,0);
            Engine.showDialog(0,trackWidth(),AnimationLib.getText(29),AnimationLib.getText(Engine.getIntroTextId()),now,true,true, 0,0);
            position = (130 - 2*sideMargin)*scale/2;
            startPosition=position;
            direction = dirCenter;
            moveStartTime= now;
            initialVelocity = 0;
            acceleration = 0;
            velocity = 0;
            acceleration = baseAcceleration;
            lastActionTime = now;
            lives = initialLives;
            score = 0;
        }
        
        if( newstate == 9) {
            Engine.resetInput();
            Engine.setSoftKeys(2,0);
            Engine.showDialog(0, trackWidth(),       AnimationLib.getText(26),AnimationLib.getText(Engine.pauseTextId()), now,false,true, 0,0);
        }
        
        if( newstate == 6) {
            Engine.setSoftKeys(2,0);
            // Stage passed adds a flat 100 points before showing the score.
            score +=100;
            Engine.showDialog(0, trackWidth(),"",eng.formatScore(score), now,false,true, 0,0);
        }
        
        if( newstate == 7) {
            Engine.setSoftKeys(3, 4);
            Engine.showDialog(0, 0,"",AnimationLib.getText(35), now,false,true, 3,4);
            SoundPlayer.play(2);
        }
        // update waits for the high score screen to be ready before submitting the score and
        // exiting.
        if( newstate == 10 ) {
            Engine.openHiscores();
        }
    }
    
    /**
     * Dialog width: the screen width minus a margin on each side of one UI frame height plus one.
     */
    private static int trackWidth() {
        final int aw = Engine.uiFrames[33].height + 1;
        return 130 - 2*aw;
    }
    
    public DanceScreen( Engine engine ) {
        this.eng = engine;
    }
    
    //*************************************************************************************
    final void start( long currentTime, int level  )      {
        
        if( level == 100 ) {
            baseAcceleration = stages[5][1];
            accelerationStep = stages[5][2];
            holdLimit = stages[5][0];
        } else {
            baseAcceleration = stages[level][1];
            accelerationStep = stages[level][2];
            holdLimit = stages[level][0];
        }
        
        AnimationLib.openPackage("dance_gfx.obj");
        eng.setLoadingProgress( 10 );
        background =  AnimationLib.loadImage("back_dance.png");
        
        //Images need to be loaded
        try {
            AnimationLib.addImage("dance_gfx.obj", "dance.png",  Image.createImage("/dance.png")  );
            eng.setLoadingProgress( 30 );
            AnimationLib.addImage("dance_gfx.obj", "moryachok.png",  Image.createImage("/moryachok.png") );
            eng.setLoadingProgress( 50 );
            AnimationLib.addImage("dance_gfx.obj", "interface.png",  Image.createImage("/interface.png") );
            eng.setLoadingProgress( 70 );
        } catch (IOException ex) {
            System.out.println("Cannot load images");
            // Any image load failure aborts the screen through an unchecked exception.
            throw (new IllegalStateException());
        }
        
        panel = AnimationLib.getSheet("dance_gfx.obj", "interface.png"  );
        
        AnimationLib.loadAnimation("moryachok.anm2");
        eng.setLoadingProgress(75);
        AnimationLib.loadAnimation("tolpa.anm2");
        eng.setLoadingProgress( 80 );

        AnimationLib.startAnimation("1", "tolpa.anm2",currentTime);
        AnimationLib.startAnimation("2", "tolpa.anm2",currentTime);
        AnimationLib.startAnimation("5", "moryachok.anm2",currentTime);
        AnimationLib.startAnimation("3", "moryachok.anm2",currentTime);
        AnimationLib.startAnimation("4", "moryachok.anm2",currentTime);
        AnimationLib.startAnimation("3", "moryachok.anm2",currentTime);
        AnimationLib.startAnimation("4", "moryachok.anm2",currentTime);
        AnimationLib.startAnimation("1", "moryachok.anm2",currentTime);
        AnimationLib.startAnimation("2", "moryachok.anm2",currentTime);
        
        now = Engine.frameTime;
        position = (130 - 2*sideMargin)*scale/2;
        startPosition = position;
        direction = dirCenter;
        moveStartTime= currentTime;
        initialVelocity = 0;
        acceleration = 0;
        velocity = 0;
        acceleration = baseAcceleration;
        lastActionTime = currentTime;
        lives = initialLives;
        // Fail states last exactly one full play of this animation.
        failDuration = AnimationLib.getAnimation("moryachok.anm2", "1",  false   ).frameCount*AnimationLib.FRAME_TIME;
       
        enterState( 1 );
        lastActionTime = currentTime;
        lives = initialLives;
        
        eng.setLoadingProgress( 100 );
    }
    
    // GAME::update (long currentTime) ************************************************************
    final boolean update( long currentTime ) {
        now = currentTime;
        boolean canexit=false;
         
        if( state == 8 ) {
            // Uses x = x0 + v0*t + a*t^2/2 from the segment start, so the result does not depend
            // on frame rate. Starting centred with acceleration 20 and no steering, t^2 =
            // 18,500,000*2/20 gives about 1360 ms before the right edge is reached.
            long elapsed = currentTime - moveStartTime;
            velocity = initialVelocity + acceleration*elapsed;
            position  = startPosition + initialVelocity*elapsed     // x      = x0 + vt + at2/2
            + acceleration*elapsed*elapsed/2;

            // enterState runs before the clamp, but the position is still clamped within this
            // frame so the figure is drawn at the edge.
            if( position < 0 ) {
                enterState( 3 ); // Fail
                position = 0;
            }
            
            if( position > (130 - 2*sideMargin)*scale ) {
                enterState( 4 ); // FAIL
                position = (130 - 2*sideMargin)*scale;
            }
            int middle = 65;
            boolean checkpressed = false;

            // pointerX comes from the previous paint, in screen pixels; 65 is the screen centre.
            if( Math.abs(pointerX - middle) < tolerance  ) {
                checkpressed = true;
            }
            
            // Entering the zone starts the combo timer, and leaving it cancels the timer.
            if( pressed && !checkpressed) {
                pressed = false;
            } else if ( !pressed && checkpressed ) {
                lastPressTime = now;
                pressed = true;
            }
            
            // Each full comboWindow spent continuously in the zone adds 100 and restarts the
            // timer.
            if( pressed && (now-lastPressTime) > comboWindow ) {
                score+=100;
                lastPressTime = now;
            }
            
            // Surviving holdLimit milliseconds of play completes the stage.
            if( now - lastActionTime > holdLimit ) {
                enterState( 6 );
            }
        }
        
        // A fall ends after failDuration. Movement is reset and the ready state is entered, but
        // with no lives left the game-over dialog replaces it at once.
        if( (state == 3 || state == 4 )  && (now - stateStartTime > failDuration)) {
            resetMovement();
            enterState( 2 );
            
            if( lives <= 0) {
                    SoundPlayer.play(2);
                    enterState( 7 );
            }
        }
        
        // The ready animation has finished, so play starts from the centre.
        if( state == 2 && hintShown) {
            hintShown = false;
            resetMovement();
            enterState(8);
        }
        
     // Leaving
        if( state == 10 ) {
            
            // The score is submitted once, on the first frame the high score screen reports ready.
            if( Engine.hiscoreReady ) {
                
                Engine.submitScore( score );
                canexit=true;
                
                Engine.resetInput();
                
            }
        }

        // Freeing memory
        if( canexit ) release();
        return canexit;
    }
    //---------------------------------------------------------------------------------
    final void release() {
        AnimationLib.closePackage( "dance_gfx.obj" );
        AnimationLib.unloadAnimation( "moryachok.anm2" );
        AnimationLib.unloadAnimation( "tolpa.anm2" );
        AnimationLib.releaseAll();
        panel = null;
        background = null;
    }
    //*************************************************************************************
    private static SpriteSheet panel;
    //*************************************************************************************
    // GAME::paint (GFX graphics) ****************************************************************
    final boolean paint( Graphics g ) {
        
        long delta = 0;
        long animTime   = now;
        // Time since the last steering change; it chooses the figure pose below.
        delta = now - moveStartTime;
        
        // In dialog and waiting states animations are drawn at the state's start time, so they
        // stay still.
        if( state == 1 || state == 6 || state == 2 || state == 9 || state == 10 || state == 7) {
            animTime = stateStartTime;
        }
        
        g.setClip(0,0,130,130);
        g.drawImage(background, 0,0,0);

        // Crowd
        if( state == 4 ) {
            AnimationLib.drawAnimation(g, "4", "tolpa.anm2", 130, animY, animTime, -1,true  );
        } else {
            AnimationLib.drawAnimation(g, "2", "tolpa.anm2", 130, animY, animTime, -1,true  );
        }
        
        if( state == 3 ) {
            AnimationLib.drawAnimation(g, "3", "tolpa.anm2", 0, animY, animTime, -1,true  );
        } else {
            AnimationLib.drawAnimation(g, "1", "tolpa.anm2", 0, animY, animTime, -1,true  );
        }
        
        // "5" is the neutral pose. In play, left and right poses appear after hitDelay, and while
        // drifting after missTime the pose follows the sign of the acceleration. The fall poses
        // override all of these.
        String mor = "5";
        if( state == 8 ) {
            if( direction == dirLeft && delta>hitDelay) mor = "3"; 
            if( direction == dirRight && delta>hitDelay) mor = "4"; 
            if( direction == dirCenter && delta>missTime && acceleration >0 ) mor = "4";
            if( direction == dirCenter && delta>missTime && acceleration < 0) mor = "3";
        }
        
        if( state == 3 ) mor = "1";
        if( state == 4 ) mor = "2";
        // Moryachok
        AnimationLib.drawAnimation(g, mor, "moryachok.anm2", sideMargin+(int)(position/scale), animY, animTime, -1,true  );

        // Интерфейс
        AnimationLib.drawFrame(g, panel, 2,  (130 - panel.frames[2].width)/2, panelY  );
        // Frames 1, 5, 4, 3 and 6 are centred vertically on frame 2, the panel background at
        // panelY.
        AnimationLib.drawFrame(g, panel, 1, (130 - panel.frames[1].width)/2, panelY + (panel.frames[2].height - panel.frames[1].height)/2 );
        AnimationLib.drawFrame(g, panel, 5,  (130 - panel.frames[5].width)/2, panelY   + (panel.frames[2].height - panel.frames[5].height)/2  );

        // Maps track position onto the bar interior. For example, with frame 1 being 70 pixels
        // wide the bar is 64, and the centre position gives 18,500,000*64/74/500000 = 32, plus 30
        // + 3 = 65, exactly the screen centre.
        int bar = panel.frames[1].width - barPadding*2;
        int track = 130-2*sideMargin;
        pointerX = (int) (position*bar/track);
        pointerX /= scale;
        pointerX += (130 - panel.frames[1].width)/2 + barPadding;
        
        // Progress marks appear after one and two thirds of the combo window in the zone.
        if( pressed && now - lastPressTime > this.comboWindow/3 )
            AnimationLib.drawFrame(g, panel, 4,  (130 - panel.frames[4].width)/2, panelY + (panel.frames[2].height - panel.frames[4].height)/2 );
        
        if( pressed && now - lastPressTime > this.comboWindow*2/3 )
            AnimationLib.drawFrame(g, panel, 3,  (130 - panel.frames[3].width)/2, panelY + (panel.frames[2].height - panel.frames[3].height)/2 );
        
        // Указатель прогресса
        AnimationLib.drawFrame(g, panel, 6, pointerX - panel.frames[6].width/2, panelY + (panel.frames[2].height - panel.frames[6].height)/2 );
        if( state == 2 ) {
            // The ready animation is not looped, and drawAnimation's result drives the start of
            // play in update.
            hintShown = ! AnimationLib.drawAnimation(g, "10", "pre.anm2" , 65, 65, now, -1,false);
        }
        
        // Остатки жизней
        int bx = panel.frames[7].width/2;
        int by = panel.frames[7].height/2;
        int counter = 0;
        while( counter != lives ) {
            
            AnimationLib.drawFrame( g, panel, 7, bx, by );
            bx += panel.frames[7].width*4/3;
            counter++;
        }
        
        // Лид жизни
        if ( now - lastHitTime < 2000 && ((now%600) <= 300) )
            AnimationLib.drawFrame( g, panel, 7, bx, by );
        
        // Рисуем набираемые очки
        counter = score;
        // Digits are drawn right to left from the screen's right edge, lowest first. Digits 1 to 9
        // use UI frames 1 to 9 and zero uses frame 10; for example, 250 draws frames 10, 5, 2.
        int margin = Engine.uiFrames[9].width/2;
        int px = Engine.screenWidth - margin, py = margin;
        
        if( counter == 0 )
            AnimationLib.drawFrame(g, Engine.uiSheet, 10,px - Engine.uiFrames[10].width , py);
        
        while( counter!=0 ) {
            int dig = counter%10;
            if( dig == 0 ) dig=10;
            
            // Each digit is centred vertically against the height of frame 9.
            int yoff = py+((Engine.uiFrames[9].height-Engine.uiFrames[0+dig].height) >> 1);
           
            AnimationLib.drawFrame( g, Engine.uiSheet, 0+dig,px - Engine.uiFrames[0+dig].width , yoff);
            counter /= 10;
            px -= margin + Engine.uiFrames[0+dig].width;
        }
        
        
////////////////////////////////////////////////////
           boolean usecd = false;
           // The time bar uses its countdown mode only while playing or falling.
           if( (state == 8 || state == 3 || state == 4) ) {
               usecd = true;
           }
           Engine.drawTimeBar(g,lastActionTime, holdLimit , usecd);

        // Dialog states draw the prompt unless the in-game menu is open; the fall-through into
        // default does nothing.
        switch( state ) {
            case 1:
            case 6:
            case 7:
            case 9:{
               if( Engine.promptImage != null) {
                   if( eng.menu == null )
                        Engine.drawDialog(g, 65, 65, now );
               }
            }
            default: {
                //Nothing
            }
            
        }

        ////////////////////////////////////////////////   
            return false;
    }//paint
    //*************************************************************************************
    // GAME::keyPressed (int keyCode) *************************************************************
    final void keyPressed( int keyCode ) {
        
        lastKey = keyCode;
        if( state == 2) {
            hintShown = false;
            resetMovement();
            enterState(8);
            return;
        }
        
        // 8 - Area
         if( state == 8) {
        
          // A new segment starts from the current position and velocity, so motion stays
          // continuous. Only the acceleration flips to the steering value.
          if( 52 == keyCode ) {
                 direction = dirLeft;
                 moveStartTime = now;
                 initialVelocity = velocity;
                 acceleration  = -accelerationStep;
                 startPosition = position;
             }
             
             if( 54 == keyCode ) {
                 direction = dirRight;
                 moveStartTime = now;
                 initialVelocity = velocity;
                 acceleration  = accelerationStep;
                 startPosition = position;
             }   
            
             if( -1 == keyCode) {
                   eng.menu = new MenuScreen(eng );
                   eng.menu.open( (byte) 7 );
            }
         }
        // 1 - Pre Press Fire 1st 
        if( state == 1) {
            // The intro's confirm leads to the pause dialog, which then leads to the ready state.
            if( ! Engine.dialogReady ) return;
            if( 53 == keyCode || keyCode == -1 ) {
                enterState(9);
                return;
            }
            
            if( 50 == keyCode && Engine.dialogReady ) {
                Engine.scrollText( -1 );
                return;
            }
             
            if( 56 == keyCode && Engine.dialogReady ) {
                Engine.scrollText( 1 );
                return;
            }   
        }
        
        // 9 - Pause.
        if( state == 9) {
           
            if(!Engine.dialogReady) return; 
            
            if( 53 == keyCode || keyCode == -1) {
                enterState(2);
                // Restarts the hold timer so time spent in dialogs does not count toward the
                // stage.
                lastActionTime = now;
                return;
            }
            
            if( 50 == keyCode && Engine.dialogReady) {
                Engine.scrollText(-1);
                return;
            }
             
           if( 56  == keyCode && Engine.dialogReady) {
                Engine.scrollText(1);
                return;
            }
        }
        
        // 6 Вы прошли, продолжим?
        if( state == 6) {
            if(!Engine.dialogReady) return; 
                if( 53 == keyCode) {
                    
                    enterState( 10 );
                    return;
                }
                
                
                   if( 50 == keyCode && Engine.dialogReady) {
                       Engine.scrollText(-1);
                       return;
                   }

                  if( 56 == keyCode && Engine.dialogReady ) {
                       Engine.scrollText(1);
                       return;
                   } 
        }
        
        if( state == 7 ) {
            if( !Engine.dialogReady) return;
            
            // Up and down toggle between retry and quit.
            if( keyCode == 50 || keyCode == 56) {
                Engine.retrySelected = ! Engine.retrySelected;
            }
            if( 53 == keyCode ) {
                
               // Retry re-enters the intro, which resets lives and score; quit goes to the high
               // score screen.
               if( Engine.retrySelected )
                enterState(1);
               else enterState(10);
                
               return;
            }
        }  
    }// keyPressed
    //*************************************************************************************
    // GAME::keyReleased() ************************************************************************
    final void keyReleased( ) {
        if( state == 8 && lastKey != 0 ) {
            direction = dirCenter;
            moveStartTime = now;
            initialVelocity = velocity;
            
            //check for direction
            acceleration = velocity > 0 ? baseAcceleration: -baseAcceleration;
            startPosition = position;
        }
        lastKey = 0;
    }// keyReleased
    //*************************************************************************************
//*************************************************************************************

}
