/*
 * Runs the game as a full-screen canvas with its own loop thread: run calls update roughly every
 * 30 ms, update advances whichever state is active and then repaints synchronously, and paint
 * draws from the same static state, screen and menu fields. Key presses are mapped to negative
 * codes by mapKey and routed by state; during a race the key is stored in pendingKey and handed to
 * car.step on the next update. Moves into loading go through setState, whose action code the
 * STATE_LOADING branch of update carries out on the following frame. The app opens in the language
 * picker, and confirming a language calls loadLanguage, which fills MenuScreen's static text
 * tables before the splash screen runs.
 */
import com.nokia.mid.ui.FullCanvas;

import game.obj.CarPhysics;
import game.road.Road;
import pelnetor.io.ResourceCache;
import pelnetor.seed3D.drivers.SceneRenderer;
import pelnetor.seed3D.math.Vector3;
import pelnetor.tools.BinaryPropertyTable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class is the app's heart. It controls its states and keeps running the game loop.
 */
final class GameMidlet extends FullCanvas implements Runnable {

	/**
	 * Set by the constructor; the static loadAppProperties reads application properties through
	 * it, so loadLanguage works only after a GameMidlet exists.
	 */
	static MainMidlet midlet;
    
	/**
	 * Stored by paint; update does nothing until paint has run at least once.
	 */
	public Graphics graphics = null;
	Thread thread = null;
	/**
	 * timeBase and elapsedTime carry elapsed time across stopThread and startThread.
	 */
	private long timeBase;
	private long elapsedTime;
	
	private long lastFrameTime = -1;
	private long frameTimeAccum = 0;
	private int frameCount = 0;

	MenuScreen view = null;
	boolean paused = false;
    
	// Car simulation and track
	CarPhysics car; // representation of the player.
	long countdown = 0x40000; // countdown timer, 16.16 fixed point (4.0).
	public static Road track = null; // Road object that represents the track.
	SceneRenderer renderer = null; // 3D scene renderer.
	public static boolean gameOver = false; // True whenever the game is over
	
	// Loading task variables.
	static byte nextAction; // next action to execute whenever a loading task has finished.
	
	/**
	 * screenCounter and stepCounter are zeroed by setScreen, and stepCounter also by setSubScreen
	 * and setSubState.
	 */
	static int screenCounter;
	static int stepCounter;
	int menuIndex = 0; // Selected pause menu entry; negative while the choice awaits confirmation.
	
	// 3x5 dot patterns of the countdown digits 1, 2 and 3.
	private final byte[] dotPattern = {
		0,1,0,
		1,1,0,
		0,1,0,
		0,1,0,
		1,1,1,
		
		1,1,0,
		0,0,1,
		0,1,0,
		1,0,0,
		1,1,1,
		
		1,1,0,
		0,0,1,
		0,1,0,
		0,0,1,
		1,1,0
	};
	// Application state constants.
	public static final byte STATE_INIT = 0;
	public static final byte STATE_LOADING = 1;
	public static final byte STATE_MENU = 2;
	public static final byte STATE_GAME = 3;
	public static final byte STATE_PAUSE = 4;
	public static final byte STATE_LANGUAGE = 5;
	
	/* Optional application properties.*/
	/* Support flag for the upgrade.*/
	public static final String PROP_KEY_UPG_SUPPORT = "ms-uSup";
	/* Upsell flag.*/
	public static final String PROP_KEY_UPSELL = "ms-upSell";
	/* Upgrade url*/
	public static final String PROP_KEY_UPSELL_URL = "ms-upSellUrl";
	/* Support flag for the demo mode*/
	public static final String PROP_KEY_DE_SUPPORT = "ms-dSup";
	/* Demo mode flag.*/
	public static final String PROP_KEY_DE_MODE = "ms-demoMode"; 
	/* Demo url.*/
	public static final String PROP_KEY_DE_URL = "ms-demoUrl";
	
	public static String upgradeSupported = "0";
	public static String upsellFlag = "0";
	public static String upsellUrl;
	public static String demoSupport = "0";
	public static String demoMode = "0";
	public static String demoUrl;
	
	public static boolean quitRequested = false; // boolean used to notify the app to shutdown.
	public static int pendingKey; // keystroke pending to be processed by update()
	
	public static	int	languageIndex;
	public static	String[] menuLabels;
	
	private static	String[] pauseMenuItems;
	/**
	 * Number of start-line crossings that ends the race; update compares car.lap against it.
	 */
	byte targetCount = 1;
	static	int	subState;
	static	String levelName;
	static	String carConfigName;
	static	byte state = STATE_INIT;
	static	int	screen;
	static	int	subScreen; // sub-screen of the selection screens (201), beside screen and subState.

		
	Image splashImage;
	Image loadingImage;
	long splashStart;
	long splashNow;
	/**
	 * Frames to keep going after the finish once the car has stopped; it is counted down in
	 * update.
	 */
	byte finishDelay;
	
	protected GameMidlet( MainMidlet midlet ) {
		GameMidlet.midlet = midlet;
		// The menu view is created now although the first state is the language picker, because
		// the menu states paint through it.
		view = new MenuScreen( this, 128, 160 );
		state = STATE_LANGUAGE;
		startThread();
	}
	
	protected final void showNotify() {
		if ( paused ) {
			repaint();
			paused = false;
		}		
	}
	
	
	/**
	 * Only a running race is paused; paused also stops update until showNotify clears it.
	 */
	protected final void hideNotify() {
		// Pause the game.
		if ( state == STATE_GAME )
			state = STATE_PAUSE;
		paused = true;
	}
	protected final void paint( Graphics graphics ) {	
		this.graphics = graphics;
		switch ( state ) {
			case STATE_INIT:
				// The first paint loads both images, and later paints draw them. The loading image
				// is shown for the first 1500 ms and the splash image after that, until update
				// leaves this state at 3000 ms.
				if ( splashImage == null )
					try {
						splashImage = Image.createImage( "/SL.png" );
						loadingImage = Image.createImage( "/GL.png" );
						splashStart = System.currentTimeMillis();
						splashNow = elapsedTime;
					} catch (Exception e) {
						
					}
				else {
					splashNow = System.currentTimeMillis();
					graphics.setColor( 0 );
					graphics.fillRect( 0, 0, 128, 160 );
					if ( splashNow - splashStart > 1500 )
						graphics.drawImage( splashImage, 64, 80, Graphics.VCENTER | Graphics.HCENTER );
					else
						graphics.drawImage( loadingImage, 64, 80, Graphics.VCENTER | Graphics.HCENTER );
				}
				break;
			case STATE_LOADING: 
				drawLoading( graphics );			
				break;
			case STATE_MENU: // navigating main menu
		    	switch ( screen )
		    	{
			    	case 2:
		    			view.paintSelection( graphics );
			    		break;
			    	case 5:
			    	case 12:
			    	case 13:
		    			view.paintInfo( graphics, MenuScreen.mainMenuItems[ view.selected ] );
			    		break;
			    	case 7:
			    		drawLoading( graphics );
			    		break;
			    	// Screen 9 is passed straight through to the main menu, screen 10, during
			    	// paint.
			    	case 9:
			    		setScreen( 10 );
			    		break;
			    	case 10:
			    		view.paintMenu( graphics );
			    		break;
			    	case 11:
		    			view.paintResults( graphics, car.lapIndex );
			    		break;
			    	case 14:
		    			view.paintInfo( graphics, MenuScreen.mainMenuItems[MenuScreen.mainMenuItems.length -1] );
			    		break;
		    	}
				break;
			case STATE_PAUSE:
			case STATE_GAME: // racing
				renderer.render( graphics );
				drawHud( graphics, car.lapIndex );
				int stage;
				// countdown is 16.16 fixed point, so its integer part is the stage: 3 during the
				// first second (nothing drawn), then 2, 1, 0. For example, 0x28000 gives stage 2.
				if ( countdown > 0 ) // show countdown
					if ( ( stage = (int) ( countdown >> 16 ) ) >= 0 && stage < 3 ) {
						// Progress through the current stage, from 0 to 0x10000; with 0x28000 the
						// fraction is 0x8000, so completed is 0x8000, or half.
						long completed = 0x10000 - ( countdown - ( stage << 16 ) );
						graphics.setClip( 0, 0, 128, 160 );
						drawTransition( graphics, stage % 3, completed );
					}
				if ( state == STATE_PAUSE )
				{
					// Draw pause menu.
					graphics.setColor( 0x000000 );
					// Darkens every second row of pixels over the race view.
					for ( int j = 0; j < 80; j++ )
						graphics.drawLine( 0, j << 1, 128, j << 1 );
	
					Font font = graphics.getFont();
					int h = font.getHeight();
					// A non-negative index shows the list; a negated index shows the confirmation
					// prompt.
					if ( menuIndex >= 0 ) {
						// Items sit at y = 80 - (2 - i) * h, so item 0 starts at 80 - 2h and item
						// 3 at 80 + h; this box of height 4h covers all four.
						graphics.fillRect( 0, 80 - ( ( h << 1 ) ), 128, h << 2 );
						graphics.setColor( 0xffae29 );
						graphics.fillRect( 0, 80 - ( ( ( 2 - menuIndex ) * h ) ), 128, h );
						graphics.setColor( 0xffffff );
						for ( int i = 0; i < pauseMenuItems.length; i++ )
							graphics.drawString( pauseMenuItems[ i ], 1, 80 - ( ( ( 2 - i ) * h ) ), Graphics.TOP | Graphics.LEFT );
	
						graphics.setColor( 0 );
						graphics.drawString( pauseMenuItems[ menuIndex ], 1, 80 - ( ( ( 2 - menuIndex ) * h ) ), Graphics.TOP | Graphics.LEFT );
						
						graphics.setColor( 0 );
						graphics.fillRect( 0, 140,  128, 20 );
						graphics.setColor( 0xffae29 );

						graphics.drawString( menuLabels[3],0,160,Graphics.BOTTOM|Graphics.LEFT);
						graphics.drawString( menuLabels[4],128,160,Graphics.BOTTOM|Graphics.RIGHT);
					} else {
						// confirmation for the chosen entry.
						graphics.setColor( 0xffae29 );
						graphics.fillRect( 5, ( 80 - h ), 128, h );
						graphics.setColor( 0xffffff );
						graphics.drawString( MenuScreen.labels[ 13 ], 7, 80 - h, Graphics.TOP | Graphics.LEFT );

						graphics.setColor( 0 );
						graphics.fillRect( 0, 140,  128, 20 );
						graphics.setColor( 0xffae29 );

						graphics.drawString( menuLabels[3],0,160,Graphics.BOTTOM|Graphics.LEFT);
						graphics.drawString( menuLabels[5],128,160,Graphics.BOTTOM|Graphics.RIGHT);

					}
				}
				break;
			case STATE_LANGUAGE: // display available languages.
				graphics.setColor( 0x000000 );
				graphics.fillRect( 0, 0, 128, 160 );
				graphics.setColor( 0xffffff );
				// Rows are font height + 1 apart, starting three font heights above the vertical
				// centre; the selected entry is then redrawn in the highlight colour.
				for ( int i = 0; i < MenuScreen.LANGUAGES.length; i++ )
					graphics.drawString( MenuScreen.LANGUAGES[ i ], 64, 80 - ( 3 * graphics.getFont().getHeight() ) + (graphics.getFont().getHeight()+1)* i, Graphics.HCENTER | Graphics.TOP );

				graphics.setColor( 0xffae29 );
				graphics.drawString( MenuScreen.LANGUAGES[ languageIndex ], 64, 80 - ( 3 * graphics.getFont().getHeight() ) + ( graphics.getFont().getHeight() + 1 ) * languageIndex, Graphics.HCENTER | Graphics.TOP );
				break;
		}
	}
	/**
	 * Entering a screen also resets its sub-state and both counters.
	 */
	public final static void setScreen( int nextScreen ) {
		screen = nextScreen;
		subState = 0;
		stepCounter = 0;
		screenCounter = 0;
	}
	public final static void setSubScreen( int nextSubScreen ) {
		subScreen = nextSubScreen;
		stepCounter = 0;
	}
	public final static void setSubState( int nextSubState ) {
		subState = nextSubState;
		stepCounter = 0;
	}
	
	/**
	 * Creates a new thread each time; run keeps looping only while the thread field still refers
	 * to its own thread.
	 */
	public final void startThread() {
		elapsedTime = System.currentTimeMillis() - timeBase;
		thread = new Thread( this );
		thread.start();
	}

	/**
	 * Clearing thread ends the run loop after its current update.
	 */
	public final void stopThread() {
		timeBase = System.currentTimeMillis() - elapsedTime;
		thread = null;
	}	

	public final void requestQuit()
	{
		quitRequested = true;
	}
	/**
	 * Advances the current state by one frame and repaints the screen.
	 */
	public final void update( long dTime ) {
		if ( paused )
			return;
		
		if ( graphics == null )
			return;
		// Fixed per-frame step used for the countdown and car.step, whatever real time passed; at
		// 4975 the 4.0 countdown (262144) runs out after 53 frames.
		long deltaTime = 4975;
		switch ( state ) {
			case STATE_INIT:
				// splashNow is advanced only by paint, so this waits for paints to report 3000 ms
				// since the splash images loaded.
				if ( splashNow - splashStart >= 3000){
					state = STATE_MENU;
					screen = 9;
					splashImage = null;
					loadingImage = null;
					splashStart = 0;
					splashNow = 0;
				}
				break;
			case STATE_LOADING:
				switch ( nextAction ) {
					case 0: // Player pressed 'play', ready to start race.
						if ( view == null )
							view = new MenuScreen( this, 128, 160 );
						// Draws soft keys with the menu view before that view is dropped. Nulling
						// the view and collecting garbage frees the menu before the renderer and
						// level are built.
						view.paintSoftKeys( graphics );
						
						view = null;
						System.gc();
						renderer = new SceneRenderer();
						loadLevel();
						state = STATE_GAME;
						break;
					case 1: // Player aborted race.
					case 2: // Player finished race.
						unloadLevel();
						view = new MenuScreen( this, 128, 160 );
						state = STATE_MENU;
						// Action 1 returns to the main menu screen, while action 2 shows the
						// results screen.
						if ( nextAction == 1 )
							setScreen( 10 );
						else
							setScreen( 11 );
						break;						
					case 3: // Demo ended.
						unloadLevel();
						view = new MenuScreen( this, 128, 160 );
						state = STATE_MENU;
						view.currentList = MenuScreen.messageTexts;
						view.dirty = true;
						view.scrollPos = 0;
						setScreen( 14 );
						break;
				}
				break;
			case STATE_GAME: // running race.
				boolean isNear;
				
				if ( countdown > 0 ) {
					countdown -= deltaTime;
					// The race only starts simulating once the countdown reaches zero; until then
					// keyPressed ignores driving keys.
					if ( countdown < 0 ) {
						countdown = 0;
						CarPhysics.simulating = true;
					}
				}
				// Count a lap when the car reaches the start line.
				isNear = renderer.isNear( car.trackPosition, car.startLineDistance );
				// A lap counts only on the frame the car moves from outside to inside the
				// start-line range, so waiting at the line counts once.
				boolean wasNear = renderer.isNear( car.previousPos, car.startLineDistance );
				if ( isNear && !wasNear )
					car.lap++;
				// lap starts at 1 and targetCount is 1, so the first counted crossing ends
				// the race.
				if ( car.lap > targetCount && !gameOver ) {
					gameOver = true;
					car.autoPilot = true;
					finishDelay = 10;
				}
				// With demo mode active the race ends when the lap time reaches 60000; at 100 per
				// frame that is 600 simulated frames.
				if ( demoUrl != null && car.lapIndex >= 60000 && !gameOver ) {
					gameOver = true;
					car.autoPilot = true;
					finishDelay = 10;
					car.speed = 0;
				}
				// finishDelay is tested before it is decremented, so from 10 this passes after 12
				// frames in which the car has stopped. Demo mode loads the demo-ended screen,
				// otherwise the results.
				if ( gameOver && car.speed <= 0 && ( finishDelay-- < 0 ) ) {
					if ( demoUrl != null )
						setState( STATE_LOADING, (byte) 3 ); 
					else
						setState( STATE_LOADING, (byte) 2 );
				}
				if ( CarPhysics.simulating && !gameOver )
					car.lapIndex += dTime;
				car.step( pendingKey, deltaTime );
				
				break;
				
		}
		repaint( 0, 0, 128, 160 );
		serviceRepaints();
		
		if ( quitRequested )
		{
			stopThread();
			midlet.notifyDestroyed();
		}
		
		// Counts frames and resets once a second of frame time has accumulated.
		frameCount++;
		frameTimeAccum += System.currentTimeMillis() - lastFrameTime;
		if ( frameTimeAccum >= 1000 )
		{
			frameCount = 0;
			frameTimeAccum = 0;		
		}
		lastFrameTime = System.currentTimeMillis();
	}
	public final static void setState( byte stateToSet, byte actionToExecute ) {
		state = stateToSet;
		nextAction = actionToExecute;
	}
	protected final void keyPressed( int keyCode ) {
		// All handlers below test only the mapped negative codes.
		keyCode = mapKey( keyCode );
		switch ( state ) {
			case STATE_MENU: // menu processes input.
				switch ( screen )
				{
			    	case 2:
		    			view.handleSelectionKey( keyCode );
			    		break;
			    	case 5:
			    	case 12:
			    	case 13:
			    	case 14:
		    			view.handleCommand( keyCode );
			    		break;
			    	case 9:
			    		view.dirty = true;
			    		break;
			    	case 10:
			    		view.handleKey( keyCode );
			    		break;
			    	case 11:
		    			view.handleResultsKey( keyCode );
			    		break;
				}
				break;
			case STATE_LOADING:
				break;
			case STATE_GAME: // user is racing.
				switch ( keyCode ) {
					case -6: // pause
						state = STATE_PAUSE;
						break;
					default:
						break;
				}
				// The pause key is handled even during the countdown or after the finish; only
				// driving keys are dropped.
				if ( !CarPhysics.simulating || gameOver ) // ignore keystrokes while in countdown or race/demo over
					return;
				// registers the key code so it is available in the update method.
				pendingKey = keyCode;
				break;
			case STATE_PAUSE: // game is paused.
				if ( menuIndex >= 0 ) {
					switch ( keyCode ) {
						// Up and down wrap around the four entries, 0 to 3.
						case -2:
							if ( menuIndex >= 0 ) {
								menuIndex++;
								if ( menuIndex >= 4 )
									menuIndex = 0;
							}
							break;
						case -1:
							if ( menuIndex >= 0 ) {
								menuIndex--;
								if ( menuIndex < 0 )
									menuIndex = 3;
							}
							break;
						case -6: // select
						case -5: // select
							// Entry 0 (continue) falls through to resume at once; other entries
							// are negated to ask for confirmation first.
							if ( menuIndex > 0 ) {
								menuIndex = -menuIndex;
								return;
							}
						case -7: // back
							state = STATE_GAME;
							menuIndex = 0;
							break;
						default:
							return;
					}
					return;
				}
				switch ( keyCode ) {
					case -5: // select
					case -6: // select
						// -menuIndex recovers the entry that was confirmed: 1 reloads the level, 2
						// returns to the menu, and 3 ends the demo or quits.
						switch ( -menuIndex ) {
							case 1:  // restart
								setState( STATE_LOADING, (byte) 0 );
								break;
							case 2: // quit race
								setState( STATE_LOADING, (byte) 1 );
								break;
							case 3: // exit
								if ( demoUrl != null )
									setState( STATE_LOADING, (byte) 3 );
								else 
									requestQuit();
								break;
							default: // continue
								state = STATE_GAME;
								menuIndex = 0;
								break;
						}
						menuIndex = 0;
						return;
					case -7: // back
						// Negating again returns from the prompt to the list with the same entry
						// selected.
						menuIndex = -menuIndex;
						return;
					default:
						break;
				}
				break;
			case STATE_LANGUAGE: // changing language
				if ( keyCode == -1 ) { // up key
					if ( languageIndex > 0 )
						languageIndex--;
				} else if ( keyCode == -2 ) { // down key
					// The limit of 5 matches the six language files in loadLanguage.
					if ( languageIndex < 5 )
						languageIndex++;
				} else if ( keyCode == -5 || keyCode == -6 ) {
					// Confirm language.					
					loadLanguage( languageIndex );
					state = STATE_INIT; 
				}
				break;
		}
	}
	protected final void keyReleased( int keyCode ) {
		// Any release replaces the held key with -99, so update stops feeding the last direction
		// to car.step.
		pendingKey = -99;
	}
	private int mapKey( int keyCode ) {
		// Digit keys 2, 8, 4, 6 and 5 share the codes of the navigation keys and fire.
		if ( keyCode == -1 || keyCode == '2' )
			return -1; // up
		if ( keyCode == -2 || keyCode == '8' )
			return -2; // down
		if ( keyCode == -3 || keyCode == '4' )
			return -3; // left
		if ( keyCode == -4 || keyCode == '6' )
			return -4; // right
		if ( keyCode == '5' )
			return -5; // fire
		if ( keyCode == -6 )
			return -6; // left soft key
		if ( keyCode == -7 )
			return -7; // right soft key

		return keyCode; // other keys unchanged
	}

	/**
	 * Draws one countdown digit as a 3x5 grid of dots that grow and fade to white as complete goes
	 * from 0 to 0x10000. Halfway, r = 12, so on the 128-pixel clip the dots are 15 pixels wide and
	 * the grid sits at 41, 42.
	 */
	private void drawTransition( Graphics graphics, int stage, long complete ) {
		int r = (int) ( ( 24 * complete ) >> 16 );
		int w = graphics.getClipWidth();
		int h = graphics.getClipHeight();
		int pixW = ( w * r ) / 100;
		int ofsX = ( w - ( pixW * 3 ) ) / 2;
		int ofsY = ( h - ( pixW * 5 ) ) / 2;
		// Past 52428 (about 80% of 0x10000) the dots are drawn only as dotted outlines.
		if ( complete > 52428 )
			graphics.setStrokeStyle( Graphics.DOTTED );
		// Each digit takes 15 entries, so stage 0 reads the first pattern and stage 2 the last.
		int c = stage * 15;
		int blackComp = blendColor( 0x000000, 0x000000, (int) ( ( 100l * complete ) >> 16 ) );
		for ( int y = 0; y < 5; y++ )
			for ( int x = 0; x < 3; x++ ) {
				if ( dotPattern[ c++ ] != 1 )
					continue;
				int ax = ofsX + x * pixW;
				int ay = ofsY + y * pixW;

				graphics.setColor( blendColor( blackComp, 0xffffff, (int) ( ( 100l * complete ) >> 16 ) ) );

				if ( complete < 52428 )
					graphics.fillArc( ax, ay, pixW, pixW, 0, 360 );
				graphics.drawArc( ax, ay, pixW, pixW, 0, 360 );
			}
		graphics.setStrokeStyle( Graphics.SOLID );
	}

	/**
	 * Blends each 8-bit channel linearly from start to end, with mul as a percentage from 0 to 100
	 * and integer truncation; blendColor(0x000000, 0xffffff, 50) gives 0x7f7f7f.
	 */
	public final static int blendColor( int start, int end, int mul ) {
		int r = start >> 16 & 0xff;
		int g = start >> 8 & 0xff;
		int b = start & 0xff;
		r += ( ( ( ( end >> 16 ) & 0xff ) - r ) * mul ) / 100;
		g += ( ( ( ( end >> 8 ) & 0xff ) - g ) * mul ) / 100;
		b += ( ( ( ( end ) & 0xff ) - b ) * mul ) / 100;
		return r << 16 | g << 8 | b;
	}

	private void drawHud( Graphics graphics, long currTime ) {
		String timeStr = "";
		int currentTime = (int) currTime;
		// currTime is in milliseconds, so 75000 shows as 01:15.
		int min = currentTime / 1000 / 60;
		int sec = ( currentTime / 1000 ) % 60;

		graphics.setColor( 0x000000 );
		graphics.fillRect( 0, -5, 128, 20 );
		graphics.fillRect( 0, 150, 128, 20 );
		
		graphics.fillArc( 88, 140, 40, 40, 0, 180 );

		graphics.setColor( 0xffae29 );
		if ( min == 0 )
			timeStr += "00";
		else if ( min < 10 )
			timeStr += "0" + min;
		else
			timeStr += min;

		timeStr += ":";
		
		if ( sec < 10 ) {
			timeStr += "0";
		}
		
		timeStr += sec;
		
		graphics.drawString(timeStr,20,0,Graphics.TOP | Graphics.HCENTER );
		
		for ( int h = 0; h < 3; h++ ){
			graphics.fillRect(2+(h),155+(h),2*(2-h)+1,1);
		}
		// Speed is fixed point, shown scaled by 3.6.
		graphics.drawString( "" + (int) ( ( ( Math.abs( ( car.speed ) ) * 36 ) / 10 ) >> 16 ), 118, 155, Graphics.BASELINE | Graphics.RIGHT );
	}

	/**
	 * Loads all assets associated with the current level, including its 3D
	 * models.
	 */
	public final void loadLevel() {
		// repaintNow is called between steps so the loading screen stays drawn while each stage
		// runs.
		repaintNow( 0, 0 );
		// Resetting the finish flag and countdown here lets a restart from the pause menu start a
		// fresh race.
		gameOver = false;
		countdown = 0x40000;
		BinaryPropertyTable trackTable = new BinaryPropertyTable( ResourceCache.readResource( "/" + levelName + ".cfg" ) );
		repaintNow( 0, 40 );
		BinaryPropertyTable layoutTable = new BinaryPropertyTable( ResourceCache.readResource( "/" + levelName + ".level" ) );
		track = new Road( layoutTable, trackTable, false );
		repaintNow( 0, 50 );
		car = null;
		car = new CarPhysics();
		repaintNow( 0, 100 );
		// The scene needs the track and the new car before colours, sky and the car's own
		// configuration are loaded.
		renderer.setupScene( track, trackTable, car );
		repaintNow( 0, 200 );
		renderer.loadColors( trackTable );
		repaintNow( 0, 250 );
		renderer.loadSky( trackTable );
		repaintNow( 0, 300 );
		car.load( track, "/" + carConfigName + ".cfg", trackTable );
		repaintNow( 0, 350 );
		car.position = new Vector3();
		car.startLineDistance = track.projectedDistance( track.startPos.x, track.startPos.z, 0 );
		car.lap = 1;
		repaintNow( 0, 400 );
		// The car starts 200 units, in 16.16 fixed point, past the start line, with the previous
		// position equal to the current one so no lap is counted on the first frame.
		car.position.set( track.pointOnRoad( car.startLineDistance + ( 200l << 16 ), 0 ) );
		car.trackPosition = car.startLineDistance + ( 200l << 16 );
		car.previousPos = car.trackPosition;
		repaintNow( 0, 500 );
	}
	/**
	 * Unloads the current resources.
	 */
	public final void unloadLevel() {
		repaintNow( 0, 0 );
		track = null;
		repaintNow( 0, 50 );
		// Dropping the static model table and the renderer lets the collection below reclaim the
		// level.
		SceneRenderer.models = null;
		renderer = null;
		System.gc();
		repaintNow( 0, 100 );
	}
	/**
	 * Main loop.
	 */
	public final void run() {
		Thread currentThread = Thread.currentThread();
		try {
			long frameTime = 0;
			long totalTime = 0;
			while ( currentThread == thread ) {
				long timerNow = System.currentTimeMillis();
				// Always passes 100 as elapsed time, and each frame takes at least 30 ms: an
				// update of 12 ms is followed by an 18 ms sleep.
				update( 100 );
				if ( ( frameTime = System.currentTimeMillis() - timerNow ) < 30 )
					Thread.sleep( 30 - frameTime );
				else
					Thread.yield();
			}
		} catch ( InterruptedException ex ) {}
	}
	
	public final static void loadLanguage( int index ) {
		String langFile;
		String prefix = "/"; //$NON-NLS-N$
		// Indexes 0 to 5 match the language picker; any other index falls back to the same file as
		// 0.
		switch (index) {
							case 0:
								prefix = prefix + "lang.cfg"; //$NON-NLS-N$
								break;
							case 1:
								prefix = prefix + "lang_fr.cfg"; //$NON-NLS-N$
								break;
							case 2:
								prefix = prefix + "lang_de.cfg"; //$NON-NLS-N$
								break;
							case 3:
								prefix = prefix + "lang_it.cfg"; //$NON-NLS-N$
								break;
							case 4:
								prefix = prefix + "lang_es.cfg"; //$NON-NLS-N$
								break;
							case 5:
								prefix = prefix + "lang_pt.cfg"; //$NON-NLS-N$
								break;
							default:
								prefix = prefix + "lang.cfg"; //$NON-NLS-N$
								break;
		}
		langFile = prefix;
		BinaryPropertyTable table = new BinaryPropertyTable( ResourceCache.readResource( langFile ) );
		
		// These counts set how many per-track and per-car entries are read below.
		int maxCars = table.getInt( "car" ); //$NON-NLS-N$
		int maxTracks = table.getInt( "track" ); //$NON-NLS-N$

		MenuScreen.trackTitles = new String[maxTracks][];
		MenuScreen.trackDetails = new String[maxTracks][];
		for( int i=0;i<maxTracks;i++)
		{
			MenuScreen.trackTitles[i] = table.getStringArray( "N"+i );
			MenuScreen.trackDetails[i] = table.getStringArray( "I"+i );
		}
		
		MenuScreen.trackNames = table.getStringArray( "TR" ); //$NON-NLS-N$
		MenuScreen.carNames = table.getStringArray( "CN" ); //$NON-NLS-N$
		MenuScreen.carConfigNames = table.getStringArray( "CR" ); //$NON-NLS-N$
		MenuScreen.statValues = new int[maxCars][];
		for (int i =0; i < maxCars; i++)
			MenuScreen.statValues[i] = table.getIntArray( "C"+i );

		menuLabels = table.getStringArray( "COM" );
		pauseMenuItems = table.getStringArray( "PM" );
		MenuScreen.labels = table.getStringArray("OT");
		MenuScreen.infoTexts = table.getStringArray("SH");
		
		// Must run before the menu selection below, which depends on which of demoUrl and
		// upsellUrl survived validation.
		loadAppProperties();
		
		// The four branches cover every combination of the two URLs, each choosing its own main
		// menu and extra texts.
		if( upsellUrl != null && demoUrl == null )
		{
			MenuScreen.mainMenuItems = table.getStringArray("MMS");
			MenuScreen.warningTexts = table.getStringArray("SI");
		}
		else if( demoUrl != null && upsellUrl == null )
		{
			MenuScreen.mainMenuItems = table.getStringArray("MMD");
			MenuScreen.messageTexts = table.getStringArray("DI");
		}
		else if( demoUrl != null && upsellUrl != null )
		{
			MenuScreen.mainMenuItems = table.getStringArray("MMSD");
			MenuScreen.warningTexts = table.getStringArray("SI");
			MenuScreen.messageTexts = table.getStringArray("DI");
		}
		else if( demoUrl == null && upsellUrl == null )
		{
			MenuScreen.mainMenuItems = table.getStringArray("MM");
		}

		MenuScreen.title = table.getString("DTITLE");

		MenuScreen.subtitleLines = table.getStringArray("DE");		    

	}
	private void drawLoading( Graphics graphics ) {
		graphics.setColor( 0 );
		graphics.fillRect( 0, 0, 128, 160 );
		graphics.setColor( 0xffffff );
		graphics.drawString( "Loading...", 34, 70, 0 );
	}

	/**
	 * Forces a full repaint and waits for it.
	 */
	public final void repaintNow( int x, int y ) {
		repaint();
		serviceRepaints();
	}

	private static void loadAppProperties()
	{
		// Read the Application Properties.
		
		upgradeSupported = midlet.getAppProperty(PROP_KEY_UPG_SUPPORT);
		upsellFlag = midlet.getAppProperty(PROP_KEY_UPSELL);
		upsellUrl = midlet.getAppProperty(PROP_KEY_UPSELL_URL);
		
		demoSupport = midlet.getAppProperty(PROP_KEY_DE_SUPPORT);
		demoMode = midlet.getAppProperty(PROP_KEY_DE_MODE);
		demoUrl = midlet.getAppProperty(PROP_KEY_DE_URL);
		
		// A feature is kept only if its URL is present and both of its flags are "1"; otherwise
		// its URL becomes null and its flags "0". Because of this, the rest of the class treats
		// demoUrl != null as demo mode being on.
		if(!( upsellUrl != null &&(upsellUrl != null) && upsellFlag != null && "1".equals(upgradeSupported) && (upsellFlag.equals("1")) && upsellUrl != null))
		{
			upsellUrl = null;
			upgradeSupported = "0";
			upsellFlag = "0";
		}
		
		if(!( demoUrl != null && (demoMode != null) && demoSupport != null && demoSupport.equals("1") && (demoMode.equals("1")) && demoUrl != null))
		{
			demoUrl = null;
			demoSupport = "0";
			demoMode = "0";
		}

	}

}
