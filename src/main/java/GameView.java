import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * The game canvas. It runs the scene loop, records the keys, manages the clip
 * rectangle and draws the GUI elements. <b>It is set up by calling
 * {@link #start(MIDlet)}.</b>
 */
public final class GameView extends GameCanvas implements CommandListener
{
	/** The center x, y of the visible area. */
	public static int		centerX,		centerY;
	/** The left and top edges of the visible area. */
	public static int		originX,		originY;
	/** The right and bottom edges of the visible area. */
	public static int		rightEdge,		bottomEdge;
	/** The width and height of the visible area. */
	public static int		width,		height;
	/** The canvas dimensions. */
	public static int		canvasWidth,	canvasHeight;
	/** The physical canvas width and height before rotation. */
	public static int		physicalWidth,	physicalHeight;

	/** The left and top edges of the view in fixed point. */
	public static int		viewX,			viewY;
	/** The view width and height. */
	public static int	viewW,			viewH;
	/** The right and bottom edges of the view. */
	public static int viewRight,	viewBottom;			//x+w, y+h
	/** The center of the view. */
	public static int		viewCenterX,	viewCenterY;	//x+w/2, y+h/2

	/** The left and top edges of the view converted from fixed point, see {@link GameObject#fromFixed(int)}. */
	public static int		tileX0,		tileY0;

	/** The right and bottom edges of the view converted from fixed point, see {@link GameObject#fromFixed(int)}. */
	public static int		tileX1,		tileY1;
	/** The object that the view follows, can be null. */
	public static GameObject	focus;
	/** Whether scrolling keeps the view inside the map bounds, default is true. */
	public static boolean	isFixedView;
	/** The factor of the smooth scrolling towards the focus, default is 42. */
	public static int		scrollFactor;
	/** The bounds the view is kept in, see {@link #setFocus(GameObject, int)}. */
	public static int		mapLeft,		mapTop;
	/** The right and bottom edges of the map bounds. */
	public static int mapRight,		mapBottom;
	/** The width and height of the map bounds. */
	public static int		mapWidth,		mapHeight;

	/** The stack size. */
	private static int				clipDepth;
	/** The stack for clip rectangle nesting, inner clipping pushes the current clip values onto it and pops them when leaving. */
	private static int[]			clipStack;

	/** The current clip rectangle. */
	public static int		clipX,		clipY,
													clipRight,	clipBottom,	//x+w//y+h
													clipWidth,	clipHeight;

	private static int			progress;
	private static int			progressIcon;
	private static int			progressMax;

	/** The current scene, a game object that renders the game through its children. */
	public static GameObject		currentScene;

	/** Remembers which keys are held, released and pressed, and their state polled for the current frame. */
	private static int				heldKeys,	releasedKeys,
											pressedKeys,
											firedKeys,	keyState;
	
	/** The time of the last key poll. */
	private static long				lastInputMillis;
	/** Whether the next key is awaited. */
	private static int				awaitingKey;
	/** The code of the awaited key when it was pressed. */
	public static int				lastKey;
	/** The buffer for typed characters, null when no input is taken. */
	private static char[]			inputBuffer;
	private static int				inputLength;
	/** The code of the last pressed key. */
	public static int				lastKeyCode;

	/** The last error that happened in debug mode. */
	public static Exception	lastError;
	/** Whether a frame is being painted. */
	private static boolean			painting;
	/** The counter for vibration. */
	private static int				vibrateTicks;
	/** Whether the game is paused or the canvas is hidden. */
	private static boolean			paused,			hidden;
	/** Whether a game is running. */
	public static boolean			gameActive;
	/** Whether the whole canvas needs clearing. */
	public static boolean			needsRedraw;
	/** The color the visible area is cleared with in the next frame, -1 for none. */
	public static int				clearColor;

	/** The current system time as measured at the start of the main loop tick. Used for time measurements. */
	public static long				nowMillis;		
	/** The current frame number. */
	public static int				frameCount;				
	/** Whether painting the game is skipped. */
	private static boolean			skipFrame;
	private static Graphics			backBuffer;
	private static byte				orientation;
	/** The counter of screen size initializations. */
	public static int				resizeCount;
	/** The sprites for the GUI elements. */
	public static Sprite					menuSprites			= null,
												arrowSprites		= null,
												iconSprites			= null;
	/** The wobble offset. */
	public static int				wobbleX,		wobbleY,
													wobbleTick;

	public static boolean			isDebugVisible;
	public static boolean			isDebugAllowed;
	
	public static final short[] bounds		= new short[] { 0, 0, 0, 0 };

	public static long				lastLoopMillis	= 0;

	public static int		anchorX,		anchorY;
	public static int				slotOffset,		slotSpacing;

	public static int[] slotIds		= new int[] { -1, -1 };
	private static int[]			slotY			= new int[] { 0, 0 },
									slotX			= new int[] { 0, 0 };

	public static int				connectionMode	= 0;

	/** The MIDlet the game runs in. */
	public static MIDlet				midlet;

	/** The instance to make sure there is only one. */
	public static GameView				instance		= null;

	private GameView()
	{
		super( false );
	}
	
	public static final void start( MIDlet activity )
	{
		if ( instance == null )
		{
			midlet = activity;
			width = height = 0;
			instance = new GameView();
			isDebugVisible = isDebugAllowed = false;
			menuSprites = null;
			focus = null;
			isFixedView = true;
			scrollFactor = 42;
			progress = -1;
			progressMax = 0;
			currentScene = null;
			inputBuffer = null;
			inputLength = lastKeyCode = awaitingKey = lastKey = 0;
			painting = false;
			vibrateTicks = -1;
			paused = hidden = gameActive = false;
			needsRedraw = true;
			clearColor = 0;
			skipFrame = false;
			wobbleX = wobbleY = wobbleTick = 0;
			backBuffer = null;
			orientation = -1;
			resizeCount = 0;
			clipDepth = 0;
			clipStack = new int[20];
			
			Display display = Display.getDisplay( midlet );
			instance.setFullScreenMode( true );
			display.setCurrent( instance );
			// setCurrent only requests the switch, so the loop spins until the display reports
			// this canvas as current; getWidth and getHeight below are only read after that, so
			// they report the shown full-screen size.
			while ( display.getCurrent() != instance )
			{
				Thread.yield(); // wait until the canvas is shown
			}
			
			Archive.currentValues[ 5 ] = 0;
			resizeView( 0 );
			Archive.currentValues[ 1 ] = 0;
			Archive.currentValues[ 2 ] = 0;
			layoutView();
			setFocus( null, 17 );
		}
		else
		{
			clearKeys();
			needsRedraw = true;
			Display display = Display.getDisplay( midlet );
			if ( display.getCurrent() != instance )
			{
				display.setCurrent( instance );
			}
		}
	}

	/** 
	 * Loads the GUI sprites from the <code>/all</code> archive.
	 */
	public static final void loadSprites( int progress ) throws IOException
	{
		Archive a = Archive.load( "/all", null, false, progress );
		menuSprites = a.getSprite( 0 );
		arrowSprites = a.getSprite( 1 );
		iconSprites = a.getSprite( 2 );
	}

	/**
	 * Initializes or updates the size of the game canvas and lays out the view.
	 */
	public static final void resizeView( int statusBarMargin )
	{
		// orientation is always 0 here, so the swap below never happens and the visible area fills
		// the whole canvas.
		orientation = 0;
	    physicalWidth = canvasWidth = instance.getWidth();
		physicalHeight = canvasHeight = instance.getHeight();
		
		// swap canvas sizes only, not the logical size!
		if ( orientation == 1 || orientation == 3 )
		{
			int t = canvasWidth;
			canvasWidth = canvasHeight;
			canvasHeight = t;
		}
		
		width = canvasWidth;
		height = canvasHeight;
		originX = ( canvasWidth - width ) >> 1;
		originY = ( canvasHeight - height ) >> 1;
		rightEdge = originX + width;
		bottomEdge = originY + height;
		centerX = ( originX + rightEdge ) >> 1;
		centerY = ( originY + bottomEdge ) >> 1;
		backBuffer = null;
		layoutView();
		resizeCount++;
	}

	/**
	 * Sets the view back to the visible area and clears the keys.
	 */
	public static final void layoutView()
	{
		needsRedraw = true;
		clearColor = 0;
		setView( GameObject.toFixed( originX ), GameObject.toFixed( originY ),
				GameObject.toFixed( width ), GameObject.toFixed( height ) );
		clearKeys();
	}

	/**
	 * Sets the view and the values derived from it.
	 */
	public static final void setView( int x, int y, int width, int height )
	{
		viewX = x;
		viewY = y;
		viewW = width;
		viewH = height;
		viewRight = viewX + viewW;
		viewBottom = viewY + viewH;
		viewCenterX = viewX + viewW / 2;
		viewCenterY = viewY + viewH / 2;
		tileX0 = GameObject.fromFixed( viewX );
		tileY0 = GameObject.fromFixed( viewY );
		tileX1 = GameObject.fromFixed( viewRight );
		tileY1 = GameObject.fromFixed( viewBottom );
	}

	/**
	 * Scrolls the view by the amount passed.
	 *
	 * @param fitInMap whether the amount is clamped to keep the view inside the map bounds
	 */
	public static final void scrollView( int gx, int gy, boolean fitInMap )
	{
		if ( fitInMap )
		{
			// When the map is no wider than the view, the view does not move on that axis.
			// Otherwise the move is clamped so the view edges stay between mapLeft and mapRight.
			if ( mapWidth <= viewW )
			{
				gx = 0;
			}
			else if ( gx < mapLeft - viewX )
			{
				gx = mapLeft - viewX;
			}
			else if ( gx > mapRight - viewRight )
			{
				gx = mapRight - viewRight;
			}
			if ( mapHeight <= viewH )
			{
				gy = 0;
			}
			else if ( gy < mapTop - viewY )
			{
				gy = mapTop - viewY;
			}
			else if ( gy > mapBottom - viewBottom )
			{
				gy = mapBottom - viewBottom;
			}
		}
		if ( gx != 0 )
		{
			// Only the edges, the center and the tile values are shifted here; viewW and viewH are
			// left as they are.
			viewX += gx;
			viewRight += gx;
			viewCenterX += gx;
			tileX0 = GameObject.fromFixed( viewX );
			tileX1 = GameObject.fromFixed( viewRight );
		}
		if ( gy != 0 )
		{
			viewY += gy;
			viewBottom += gy;
			viewCenterY += gy;
			tileY0 = GameObject.fromFixed( viewY );
			tileY1 = GameObject.fromFixed( viewBottom );
		}
	}

	/**
	 * Suspends the running game.
	 */
	public static final void pauseWork()
	{
		if ( gameActive )
		{
			SoundPlayer.resetTimer();
			if ( GameObject.game != null && !GameObject.game.hasAllFlags( 1024 ) )
			{
				GameObject.game.setFlag( 524288, true );
			}
		}
	}

	/**
	 * Resumes receiving events.
	 */
	public static final void resumeInput()
	{
		clearKeys();
		paused = false;
	}

	/**
	 * Calls {@link #pauseWork()} and marks the view as hidden.
	 */
	public final void hideNotify()
	{
		// MicroEmulator calls showNotify before it makes the canvas current, so the start() there
		// sets the canvas again and the host then hides it although it stays current: such a hide
		// is not one.
		if ( Display.getDisplay( midlet ).getCurrent() == this )
		{
			return;
		}
		hidden = true;
		pauseWork();
	}

	/**
	 * Shows the game again.
	 */
	public final void showNotify()
	{
		hidden = false;
		start( midlet );
		resumeInput();
	}

	/**
	 * Sets the map bounds from the object and aligns the view to them, or clears them if the object is null.
	 */
	public static final void setFocus( GameObject object, int align )
	{
		if ( object != null )
		{
			mapLeft = object.x;
			mapTop = object.y;
			mapWidth = object.getPixelWidth();
			mapHeight = object.getPixelHeight();
			mapRight = mapLeft + mapWidth;
			mapBottom = mapTop + mapHeight;
			centerFocus( align );
		}
		else
		{
			mapLeft = 0;
			mapTop = 0;
			mapWidth = 0;
			mapHeight = 0;
			mapRight = 0;
			mapBottom = 0;
			// With no map object, the view moves to the origin and keeps its size.
			setView( 0, 0, viewW, viewH );
		}
	}

	/**
	 * Aligns the view to the map bounds and then scrolls it to the focus. {@link #setFocus(GameObject, int)} calls this.
	 *
	 * @param align what side of the map bounds to line the view to
	 */
	public static final void centerFocus( int align )
	{
		// the default is the top left corner
		int x = mapLeft;
		// The bit 1 center beats the bit 8 right alignment, and the bit 2 center beats the bit 32
		// bottom alignment. The start sequence passes 17, which is 16 | 1.
		if ( ( align & 1 ) != 0 )
		{
			// horizontal center
			x = mapLeft + ( mapWidth >> 1 ) - ( viewW >> 1 );
		}
		else if ( ( align & 8 ) != 0 )
		{
			// right
			x = mapLeft + mapWidth - viewW;
		}
		int y = mapTop;
		if ( ( align & 2 ) != 0 )
		{
			// vertical center
			y = mapTop + ( mapHeight >> 1 ) - ( viewH >> 1 );
		}
		else if ( ( align & 32 ) != 0 )
		{
			// bottom
			y = mapTop + mapHeight - viewH;
		}
		setView( x, y, viewW, viewH );
		if ( focus != null )
		{
			// After the alignment, the view jumps to the focus in one step, using the same
			// clamping that tick uses.
			scrollView( focus.centerX() - viewCenterX, focus.centerY() - viewCenterY, isFixedView );
		}
	}

	/**
	 * Runs a loop with the passed scene as the current one until it is done or the timeout has passed.
	 */
	public static final void runScene( GameObject switchScene, int frameMillis, int skipFrames, int timeout )
	{
		lastLoopMillis = 0;
		GameObject previous = currentScene;
		long stop;
		// A timeout of zero or less means no time limit; otherwise stop holds the absolute time
		// the loop ends.
		if ( ( stop = timeout ) > 0 )
		{
			stop += System.currentTimeMillis();
		}
		currentScene = switchScene;
		// The scene's flags 1 and 2 are cleared before it runs. The loop ends when flag 1 is set,
		// and flag 2 is set on exit.
		switchScene.setFlag( 3, false );
		while ( ! switchScene.hasAllFlags( 1 ) )
		{
			nowMillis = System.currentTimeMillis();
			// A gap of more than 2500 ms since the last tick counts as a suspension, and pauseWork
			// runs once before the game goes on.
			if ( lastLoopMillis > 0 && nowMillis - lastLoopMillis > 2500 )
			{
				pauseWork();
			}
			lastLoopMillis = nowMillis;
			if ( stop > 0 && nowMillis > stop )
			{
				break;
			}
			for ( int i = 0; i < skipFrames; i++ )
			{
				instance.pollKeys();
				tick();
			}
			// The remaining frame time is frameMillis minus the time this tick has used. It can be
			// zero or negative, and then render still sleeps its minimum of 10 ms.
			render( true, frameMillis - ( System.currentTimeMillis() - nowMillis ) );
		}
		switchScene.setFlag( 2, true );
		// The previous scene is restored, so calls to runScene can be nested.
		currentScene = previous;
		lastLoopMillis = 0;
	}

	/**
	 * Adds to the progress and renders it.
	 * 
	 * @param value the number of units to add to the progress, must not be negative
	 */
	public static final int addProgress( int value )
	{
		if ( value < 0 )
		{
			throw new IllegalArgumentException( "progress bogus" );
		}
		if ( value != 0 )
		{
			// Progress is capped at progressMax, and every nonzero add draws a frame at once with
			// no frame wait.
			progress += value;
			if ( progress > progressMax )
			{
				progress = progressMax;
			}
			render( true, 0 );
		}
		return value;
	}

	public static final int startProgress()
	{
		progress = 0;
		// One icon is picked at random from the tileset columns 1 through columns - 1 for this
		// progress bar.
		progressIcon = GameObject.randomRange( 1, GameScreen.bucketSprite.frameCount - 1 );
		progressMax = width * 2 / 3;
		short f = GameScreen.bucketSprite.getBounds( progressIcon )[ 2 ];
		// progressMax is rounded to the nearest whole number of icon widths. For example, a width
		// of 240 gives 160; with a 24-pixel icon the remainder is 16, which is more than 12, so
		// the result is 168.
		int k = progressMax % f;
		progressMax -= k;
		if ( k > f >> 1 )
		{
			progressMax += f;
		}
		render( true, 0 );
		return progressMax;
	}

	public static final void endProgress( boolean wait )
	{
		if ( wait && progress >= 0)
		{
			// The bar is filled to the maximum and drawn before the short sleep, so the full bar
			// is shown.
			addProgress( progressMax - progress ); // complete the progress bar
			try
			{
				// give the system time to draw
				Thread.sleep( 100 );
			}
			catch ( InterruptedException e )
			{}
		}
		// A progress of -1 means no bar, and paint then skips drawing it.
		progress = -1;
	}

	/**
	 * Intersects the current clip rectangle with the passed one.
	 * <p>
	 * The clip can be saved before by calling {@link #pushClip()}.
	 */
	public static final void setClipRect( Graphics gc, int x, int y, int w, int h )
	{
		int r = x + w, b = y + h;
		if ( x > clipX )
		{
			clipX = x;
		}
		if ( r < clipRight )
		{
			clipRight = r;
		}
		clipWidth = clipRight - clipX;
		if ( y > clipY )
		{
			clipY = y;
		}
		if ( b < clipBottom )
		{
			clipBottom = b;
		}
		clipHeight = clipBottom - clipY;
		// An empty or negative intersection becomes an all-zero clip, so later intersections stay
		// empty instead of growing again.
		if ( clipWidth <= 0 || clipHeight <= 0 )
		{
			clipX = clipY = clipRight = clipBottom = clipWidth = clipHeight = 0;
		}
		gc.setClip( clipX, clipY, clipWidth, clipHeight );
	}

	/**
	 * Pushes the current clip rectangle to the stack and intersects it with the passed one.
	 * <p>
	 * The clip can be popped by calling {@link #popClip(Graphics,boolean)}. 
	 */
	public static final void pushClipAndSet( Graphics gc, int x, int y, int w, int h )
	{
		pushClip();
		setClipRect( gc, x, y, w, h );
	}

	/**
	 * Replaces the current clip rectangle.
	 */
	public static final void setClipExact( Graphics gc, int x, int y, int w, int h )
	{
		clipX = x;
		clipY = y;
		clipWidth = w;
		clipHeight = h;
		clipRight = clipX + clipWidth;
		clipBottom = clipY + clipHeight;
		gc.setClip( clipX, clipY, clipWidth, clipHeight );
	}

	/**
	 * Pushes the current clip onto the stack.
	 * <p>
	 * The clip can be popped by calling {@link #popClip(Graphics,boolean)}. 
	 */
	public static final void pushClip()
	{
		// Each push takes four ints, and 20 is a multiple of 4, so the array is only full exactly
		// at a push; growing by 4 fits one more entry.
		if ( clipDepth == clipStack.length )
		{
			int[] newStack = new int[ clipStack.length + 4 ];
			System.arraycopy( clipStack, 0, newStack, 0, clipStack.length );
			clipStack = newStack;
		}
		clipStack[ clipDepth++ ] = clipX;
		clipStack[ clipDepth++ ] = clipY;
		clipStack[ clipDepth++ ] = clipWidth;
		clipStack[ clipDepth++ ] = clipHeight;
	}

	/**
	 * Sets the top clip rectangle from the stack as current and removes it if asked.
	 * <p>
	 * The clip can be pushed by calling {@link #pushClipAndSet(Graphics,int,int,int,int)} or {@link #pushClip}.
	 */
	public static final void popClip( Graphics gc, boolean advanceStack )
	{
		if ( gc != null )
		{
			// This reads the top entry without checking clipDepth, so there must be a matching
			// push before it.
			int h = clipStack[ clipDepth - 1 ], w = clipStack[ clipDepth - 2 ], y = clipStack[ clipDepth - 3 ], x = clipStack[ clipDepth - 4 ];
			setClipExact( gc, x, y, w, h );
		}
		if ( advanceStack )
		{
			// With advanceStack false, the top entry stays in place and can be restored again
			// later.
			clipDepth -= 4;
		}
	}

	/**
	 * Records the release of a key.
	 */
	public final synchronized void keyReleased( int keyCode )
	{
		int flag = 0;
		if ( keyCode == -6 ) // left soft key
		{
			flag = 0x200;
		}
		else if ( keyCode == -7 ) // right soft key
		{
			flag = 0x400;
		}
		if ( flag != 0 )
		{
			releasedKeys |= flag;
			return;
		}
		if ( flag == 0 )
		{
			switch ( keyCode )
			{
				case KEY_NUM0:
					flag = 0x100000;
					break;
				case KEY_NUM1:
					flag = 0x200000;
					break;
				case KEY_NUM2:
					flag = 0x400000;
					break;
				case KEY_NUM3:
					flag = 0x800000;
					break;
				case KEY_NUM4:
					flag = 0x1000000;
					break;
				case KEY_NUM5:
					flag = 0x2000000;
					break;
				case KEY_NUM6:
					flag = 0x4000000;
					break;
				case KEY_NUM7:
					flag = 0x8000000;
					break;
				case KEY_NUM8:
					flag = 0x10000000;
					break;
				case KEY_NUM9:
					flag = 0x20000000;
					break;
				default:
					break;
			}
		}
		if ( flag == 0 )
		{
			switch ( getGameAction( keyCode ) )
			{
				case Canvas.UP:
					flag = 0x2;
					break;
				case Canvas.LEFT:
					flag = 0x4;
					break;
				case Canvas.RIGHT:
					flag = 0x20;
					break;
				case Canvas.DOWN:
					flag = 0x40;
					break;
				case Canvas.FIRE:
					flag = 0x100;
					break;
				default:
					break;
			}
		}
		if ( flag != 0 )
		{
			releasedKeys |= flag;
		}
		releasedKeys |= flag;
	}

	public final void pointerPressed( int x, int y )
	{
		// Touches in the bottom 40 pixels of the left or right 60-pixel strip act as the left or
		// right soft key.
		if ( x >= 0 && x <= 60 )
		{
			if ( y >= height - 40 && y <= height )
			{
				keyPressed( -6 );
				return;
			}
		}
		else if ( x >= width - 60 && x <= width )
		{
			if ( y >= height - 40 && y <= height )
			{
				keyPressed( -7 );
			}
		}
	}

	public final void pointerReleased( int x, int y )
	{
		// Any touch release ends all number keys and soft keys that a touch could have held.
		keyReleased( KEY_NUM5 );
		keyReleased( KEY_NUM2 );
		keyReleased( KEY_NUM1 );
		keyReleased( KEY_NUM9 );
		keyReleased( KEY_NUM7 );
		keyReleased( KEY_NUM3 );
		keyReleased( KEY_NUM4 );
		keyReleased( KEY_NUM6 );
		keyReleased( KEY_NUM8 );
		keyReleased( -6 );
		keyReleased( -7 );
	}

	public final void pointerDragged( int x, int y )
	{
	}

	/**
	 * Records the press of a key, or stores it if a key is awaited.
	 */
	public final synchronized void keyPressed( int keyCode )
	{
		int flag = 0;
		if ( keyCode == -6 ) // left soft key
		{
			flag = 0x200;
		}
		else if ( keyCode == -7 ) // right soft key
		{
			flag = 0x400;
		}
		// Soft keys are handled here, before the number keys and game actions, so a device that
		// maps them to a game action still reports them as soft keys.
		if ( flag != 0 )
		{
			if ( awaitingKey == 1 )
			{
				lastKey = keyCode;
				awaitingKey = 0;
			}
			else	// record if no key is awaited
			{
				if ( inputBuffer != null )
				{
					appendChar( keyCode );
				}
				if ( flag == 0 )
				{
					flag = mapKeyCode( keyCode );
				}
				heldKeys |= flag;
				releasedKeys &= ~flag;
				pressedKeys |= flag;
			}
			lastKeyCode = keyCode;
			return;
		}
		if ( flag == 0 )
		{
			switch ( keyCode )
			{
				case KEY_NUM0:
					flag = 0x100000;
					break;
				case KEY_NUM1:
					flag = 0x200000;
					break;
				case KEY_NUM2:
					flag = 0x400000;
					break;
				case KEY_NUM3:
					flag = 0x800000;
					break;
				case KEY_NUM4:
					flag = 0x1000000;
					break;
				case KEY_NUM5:
					flag = 0x2000000;
					break;
				case KEY_NUM6:
					flag = 0x4000000;
					break;
				case KEY_NUM7:
					flag = 0x8000000;
					break;
				case KEY_NUM8:
					flag = 0x10000000;
					break;
				case KEY_NUM9:
					flag = 0x20000000;
					break;
				default:
					break;
			}
		}
		if ( flag == 0 )
		{
			switch ( getGameAction( keyCode ) )
			{
				case Canvas.UP:
					flag = 0x2;
					break;
				case Canvas.LEFT:
					flag = 0x4;
					break;
				case Canvas.RIGHT:
					flag = 0x20;
					break;
				case Canvas.DOWN:
					flag = 0x40;
					break;
				case Canvas.FIRE:
					flag = 0x100;
					break;
				default:
					break;
			}
		}
		// While a key is awaited, the press is stored in lastKey and is not recorded as a key
		// flag.
		if ( awaitingKey == 1 )
		{
			lastKey = keyCode;
			awaitingKey = 0;
		}
		else	// record if no key is awaited
		{
			if ( inputBuffer != null )
			{
				appendChar( keyCode );
			}
			if ( flag == 0 )
			{
				// Keys with no number or game action mapping fall back to the fixed code table,
				// such as star, pound, -8 and -11.
				flag = mapKeyCode( keyCode );
			}
			heldKeys |= flag;
			// A press clears any release still pending for the same key, so a quick release and
			// press stays held.
			releasedKeys &= ~flag;
			pressedKeys |= flag;
		}
		lastKeyCode = keyCode;
	}

	/** Does nothing.
	 * @param c
	 * @param d
	 */
	public final void commandAction( Command c, Displayable d )
	{
	}

	/**
	 * Maps a key code (see <code>Canvas</code>) to its key flag, 0 if the key is not used.
	 * @see #keyPressed(int)
	 */
	public static final int mapKeyCode( int code )
	{
		int flag = 0;
		switch ( code )
		{
			case -3:
				flag = 0x4;
				break;
			case -4:
				flag = 0x20;
				break;
			case -1:
				flag = 0x2;
				break;
			case -2:
				flag = 0x40;
				break;
			case -5:
				flag = 0x100;
				break;
			case -6:
				flag = 0x200;
				break;
			case -7:
				flag = 0x400;
				break;
			case KEY_NUM0:
				flag = 0x100000;
				break;
			case KEY_NUM1:
				flag = 0x200000;
				break;
			case KEY_NUM2:
				flag = 0x400000;
				break;
			case KEY_NUM3:
				flag = 0x800000;
				break;
			case KEY_NUM4:
				flag = 0x1000000;
				break;
			case KEY_NUM5:
				flag = 0x2000000;
				break;
			case KEY_NUM6:
				flag = 0x4000000;
				break;
			case KEY_NUM7:
				flag = 0x8000000;
				break;
			case KEY_NUM8:
				flag = 0x10000000;
				break;
			case KEY_NUM9:
				flag = 0x20000000;
				break;
			case KEY_STAR:
				flag = 0x20000;
				break;
			case KEY_POUND:
				flag = 0x10000;
				break;
			case -8:
				flag = 0x80000;
				break;
			case -11:
				flag = 0x40000;
				break;
		}
		return flag;
	}

	/**
	 * Sets the next key press to be stored in <code>lastKey</code> instead of being recorded.
	 */
	public static final void armKeyInput()
	{
		lastKey = 0;
		awaitingKey = 1;
	}

	/**
	 * Appends the typed character to the input buffer, the pound key ends the input.
	 */
	private static void appendChar( int keyCode )
	{
		if ( keyCode > 0 )
		{
			// Pound ends the typed input and sets the buffer to null; key codes of 0 or less are
			// ignored, and when the buffer is full further characters are dropped.
			if ( keyCode == KEY_POUND )
			{
				// end character
				isDebugVisible = false;
				new String( inputBuffer, 0, inputLength );
				inputBuffer = null;
			}
			else if ( inputLength < inputBuffer.length )
			{
				inputBuffer[ inputLength ] = (char)keyCode;
				inputLength++;
			}
		}
	}

	/** Returns the keys held in the current frame, 0 while the debug info is shown. */
	public static final int getHeldKeys()
	{
		return isDebugVisible ? 0 : firedKeys;
	}

	/** Returns the keys pressed in the current frame, 0 while the debug info is shown. */
	public static final int getNewKeys()
	{
		return isDebugVisible ? 0 : keyState;
	}

	/** Clears all key states. */
	public static final void clearKeys()
	{
		heldKeys = releasedKeys = pressedKeys = firedKeys = keyState = 0;
	}

	/** Clears the newly pressed keys. */
	public static final void clearNewKeys()
	{
		pressedKeys = keyState = 0;
	}

	/** Copies the recorded key states for the current frame at the start of the main loop. */
	private synchronized void pollKeys()
	{
		// The frame reads firedKeys and keyState as a snapshot, while the event thread keeps
		// writing heldKeys, releasedKeys and pressedKeys; this method is synchronized with
		// keyPressed and keyReleased so the copy and reset are not split by an event.
		firedKeys = heldKeys;
		keyState = pressedKeys;
		// Held keys are cleared only after the copy, so a key pressed and released between two
		// polls still counts as held for one frame.
		heldKeys &= ~releasedKeys;
		releasedKeys = 0;
		pressedKeys = 0;
		// A poll gap over 500 ms drops held keys, so a release that arrived while no frames ran
		// cannot leave a key stuck as held.
		if ( heldKeys != 0 && nowMillis - lastInputMillis > 500 ) // clear the keys when there was no poll for more than half a second
		{
			clearKeys();
		}
		lastInputMillis = nowMillis;
	}

	/**
	 * Converts a fixed point x to a screen x.
	 */
	public static final int toScreenX( int fixedX )
	{
		return ( fixedX >> 8 ) - tileX0 + originX;
	}

	/**
	 * Converts a fixed point y to a screen y.
	 */
	public static final int toScreenY( int fixedY )
	{
		return ( fixedY >> 8 ) - tileY0 + originY;
	}

	/**
	 * Tests <code>gs</code> against the clip rectangle.
	 * @param x the screen x
	 * @param y the screen y
	 * @param gs the drawing bounds
	 */
	public static final boolean hitTest( int x, int y, short[] gs )
	{
		x += gs[ 0 ];
		y += gs[ 1 ];
		return GameObject.rectsOverlap( x, y, x + gs[ 2 ], y + gs[ 3 ], clipX, clipY, clipRight, clipBottom );
	}

	/**
	 * Processes one frame of the game.
	 */
	private static void tick()
	{
		// A hidden canvas does no frame work and does not count frames.
		if ( hidden )
		{
			return;
		}
		if ( ! paused )
		{
			frameCount++;
			SoundPlayer.updateVolume();
			if ( currentScene != null )
			{
				currentScene.update();
				if ( currentScene.hasFlagsExcluding( 16, 1 ) )
				{
					// While the scene has flag 16 and not flag 1, pressing key 5 or either soft
					// key ends it.
					if ( ( keyState & 0x2000300 ) != 0 )
					{
						currentScene.setFlag( 1, true );
					}
				}
			}
			if ( vibrateTicks >= 0 )
			{
				vibrateTicks--;
				if ( vibrateTicks < 0 )
				{
					Display.getDisplay( midlet ).vibrate( 0 );
				}
			}
			if ( focus != null )
			{
				int dx = 0, dy = 0;
				// The assignment inside the test runs every time, so dx holds the raw distance
				// even when it is within plus or minus 1.
				if ( ( dx = focus.centerX() - viewCenterX ) > 1 || dx < -1 )
				{
					// Integer division by 255 comes before the multiply, so a distance under 255
					// scrolls nothing. For example, a distance of 1000 gives 3 * 42 = 126 with the
					// default factor.
					dx = dx / 255 * scrollFactor;
				}
				if ( ( dy = focus.centerY() - viewCenterY ) > 1 || dy < -1 )
				{
					dy = dy / 255 * scrollFactor;
				}
				scrollView( dx, dy, isFixedView );
			}
		}
		// Star toggles the debug info even while paused; if debugging is not allowed, it only
		// turns the info off.
		if ( ( keyState & 0x20000 ) != 0 )
		{
			// toggles the debug info if it is allowed
			isDebugVisible = isDebugAllowed ? ! isDebugVisible : false;
		}
	}

	/**
	 * Paints the current frame and sleeps for the rest of the frame time, at least 10 milliseconds.
	 * @param considerWaiting the painting state set before painting
	 * @param rate how many millis the frame should take
	 */
	private static void render( boolean considerWaiting, long rate )
	{
		// paint always clears painting, even when it returns early, so the wait loop below ends
		// after each paint call.
		painting = considerWaiting;
		if ( backBuffer == null )
		{
			backBuffer = instance.getGraphics();
		}
		long d = System.currentTimeMillis();
		instance.paint( backBuffer );
		instance.flushGraphics();
		d = System.currentTimeMillis() - d;
		// always give a slice of time to the system
		long wake = d < rate ? rate - d : 0;
		try
		{
			Thread.sleep( wake > 10 ? wake : 10 );
		}
		catch ( InterruptedException e )
		{}
		if ( considerWaiting )
		{
			// painting is set to false at the end of paint, so when considerWaiting is true this
			// waits for the frame to finish before the loop goes on.
			while ( painting )
			{
				Thread.yield();
			}

		}
	}

	public static final boolean isPainting()
	{
		return painting;
	}

	public final void sizeChanged( int w, int h )
	{}

	/**
	 * Renders the current frame with the current scene.
	 */
	public final void paint( Graphics gc )
	{
		// MicroEmulator's flushGraphics repaints through paint with the display's Graphics, where a
		// phone copies the off-screen buffer itself; that call copies the buffer the same way.
		if ( gc != backBuffer )
		{
			super.paint( gc );
			return;
		}
		try
		{
			if ( width == 0 || height == 0 || gc == null )
			{
				painting = false;
				return;
			}
			
			// move the position over time
			wobbleX -= 2;
			// wobbleY switches between 0 and -1 every 4 paints. It moves the arrows by one pixel.
			wobbleY = - ( wobbleTick++ >> 2 & 1 );
			int canvasMarginY = ( canvasHeight - height ) / 2, canvasMarginX = ( canvasWidth - width ) / 2;
			// The area outside the visible area is filled only on a forced redraw, and only when
			// the canvas is larger than the visible area.
			if ( needsRedraw && ( canvasMarginY > 0 || canvasMarginX > 0 ) )
			{
				gc.setColor( currentScene != null ? currentScene.getBackgroundColor() : 0 );
				setClipExact( gc, 0, 0, canvasWidth, canvasHeight );
				gc.fillRect( 0, 0, canvasWidth, canvasHeight );
				needsRedraw = false;
			}
			setClipExact( gc, originX, originY, width, height );
			// A clearColor of -1 means no clear, and it is set back to -1 after one clear, so a
			// clear happens once per request.
			if ( clearColor != -1 )
			{
				gc.setColor( clearColor );
				gc.fillRect( originX, originY, width, height );
				clearColor = -1;
			}
			if ( ! skipFrame )
			{
				if ( paused ) // do not render objects when paused
				{
					gc.setColor( 0 );
					gc.fillRect( originX, originY, width, height );
					Font.drawIndexed( gc, 1, centerX, centerY, true, 0 );
					if ( progress >= 0 )
					{
						drawProgressBar( gc, ( centerY + bottomEdge ) >> 1, progress );
					}
					else
					{
						drawSlots( gc );
					}
				}
				else
				{
					if ( isPainting() )
					{
						// Scenes with flag 1 or flag 2 set are not drawn.
						if ( currentScene != null && ! currentScene.hasAnyFlag( 3 ) )
						{
							if ( currentScene.hasAllFlags( 32 ) )
							{
								gc.setColor( currentScene.getBackgroundColor() );
								gc.fillRect( originX, originY, width, height );
							}
							drawFocusedLayer( gc, originX, originY, false );
							currentScene.renderOverlay( gc );
							drawSlots( gc );
							gc.setColor( currentScene.getColor() );
						}
					}
					if ( progress >= 0 )
					{
						drawProgressBar( gc, centerY, progress );
					}
				}
				if ( isDebugVisible )
				{
					// The error details are shown only while key 0 is held and an error is stored.
					boolean allowGuide = lastError != null && ( heldKeys & 0x100000 ) != 0;
					int h = gc.getFont().getHeight(), x = 0, w = width, y = 0, rows = 5, r = 0;
					y += centerY + r - ( ( h * rows ) >> 1 );
					gc.setColor( 0 );
					gc.fillRect( originX, y, w, h * rows );

					gc.setColor( 0xffffff );
					gc.drawString( "sam_e710_en_de_es_fr_it", r, y, Graphics.TOP | Graphics.LEFT );
					y += h;
					String s = "Key: " + lastKeyCode;
					try
					{
						s += " \"" + getKeyName( lastKeyCode ) + "\"";
					}
					catch ( Exception e )
					{}
					gc.drawString( s, r, y, Graphics.TOP | Graphics.LEFT );
					y += h;
					// The garbage collector runs before the memory is read, so the used and free
					// numbers leave out garbage that can be collected.
					System.gc();
					long m = Runtime.getRuntime().freeMemory();
					long a = Runtime.getRuntime().totalMemory();
					gc.drawString( "Used: " + ( a - m ), r, y, Graphics.TOP | Graphics.LEFT );
					y += h;
					gc.drawString( "Free: " + m, r, y, Graphics.TOP | Graphics.LEFT );
					if ( inputBuffer != null && inputLength > 0 )
					{
						y += h;
						gc.drawChars( inputBuffer, 0, inputLength, x, y, Graphics.TOP | Graphics.LEFT );
					}
					if ( allowGuide )
					{
						gc.drawString( lastError.getClass().getName(), 0, y += h, Graphics.TOP | Graphics.LEFT );
						gc.drawString( String.valueOf( lastError.getMessage() ), x, y += h, Graphics.TOP | Graphics.LEFT );
					}
				}
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			showError( e.toString() );
		}
		painting = false;
	}

	/**
	 * Renders the current scene clipped to the view size at the passed position, shaken while vibrating.
	 */
	public static final void drawFocusedLayer( Graphics gc, int x, int y, boolean fill )
	{
		if ( currentScene != null && isPainting() )
		{
			// The caller's clip is saved in locals rather than on the stack and is restored
			// exactly after the scene is drawn.
			int cx = clipX, cy = clipY, cw = clipWidth, ch = clipHeight;
			// The layer size comes from the pixel view edges, so it follows the view and not the
			// visible area.
			int w = tileX1 - tileX0, h = tileY1 - tileY0;
			setClipRect( gc, x, y, w, h );
			if ( fill )
			{
				gc.setColor( currentScene.getBackgroundColor() );
				gc.fillRect( x, y, w, h );
			}
			if ( vibrateTicks > 0 )
			{
				// The origin is shifted at random only while the scene renders, and is then
				// restored, so the shake never affects later drawing.
				int a = originX, b = originY;
				originX += GameObject.randomRange( -vibrateTicks, vibrateTicks );
				originY += GameObject.randomRange( -vibrateTicks, vibrateTicks );
				currentScene.render( gc );
				originX = a;
				originY = b;
			}
			else
			{
				currentScene.render( gc );
			}
			setClipExact( gc, cx, cy, cw, ch );
		}
	}

	/**
	 * Fills the current clip rectangle with a color.
	 */
	public static final void fillClip( Graphics g, int rgb )
	{
		g.setColor( rgb );
		g.fillRect( clipX, clipY, clipWidth, clipHeight );
	}

	/**
	 * Draws a filled rectangle with a thick border and cut corners, or only fills it with the border color if it is too small.
	 */
	public static final void drawRoundedRect( Graphics gc, int x, int y, int w, int h,
			int r, int fillRgb, int lineRgb )
	{
		int d = r << 1;
		// If the box is narrower or shorter than twice the border, it is drawn as one solid block
		// in the line color. A negative color means that part is not drawn.
		if ( w < d || h < d )
		{
			if ( lineRgb >= 0 )
			{
				gc.setColor( lineRgb );
				gc.fillRect( x, y, w, h );
			}
		}
		else
		{
			if ( fillRgb >= 0 )
			{
				gc.setColor( fillRgb );
				gc.fillRect( x + r, y + r, w - d, h - d );
			}
			if ( lineRgb >= 0 )
			{
				gc.setColor( lineRgb );
				// top bar
				gc.fillRect( x + r, y, w - d, r );
				// left bar
				gc.fillRect( x, y + r, r, h - d );
				// bottom bar
				gc.fillRect( x + r, y + h - r, w - d, r );
				// right bar
				gc.fillRect( x + w - r, y + r, r, h - d );
				// The inset corner squares fill the notches only when at least one pixel is left
				// inside the border on both axes.
				if ( w > d + 2 && h > d + 2 )
				{
					// top left corner
					gc.fillRect( x + 1, y + 1, r, r );
					// top right corner
					gc.fillRect( x + w - r - 1, y + 1, r, r );
					// left bottom corner
					gc.fillRect( x + 1, y + h - r - 1, r, r );
					// right bottom corner
					gc.fillRect( x + w - r - 1, y + h - r - 1, r, r );
				}
			}
		}
	}

	/**
	 * Draws a progress bar filled with the progress icon tile.
	 * @param y the top of the bar
	 * @param value the filled width
	 */
	public static final void drawProgressBar( Graphics gc, int y, int value )
	{
		fillClip( gc, 0 );
		int w = progressMax + 4;
		int x = centerX - ( w >> 1 );
		short[] gs = GameScreen.bucketSprite.getBounds( progressIcon );
		gc.setColor( 0xc0c0c0 );
		gc.fillRect( x, y + 2, w, gs[ 3 ] );
		gc.setColor( 0x515151 );
		gc.fillRect( x + 1, y + 3, w - 2, gs[ 3 ] - 2 );
		x += 2;
		// draw the filled part
		w = value;
		// The fill is clipped to value pixels, so the last icon is cut off at the filled width.
		pushClipAndSet( gc, x, y, w, gs[ 3 ] );
		w += x;
		while ( x < w )
		{
			GameScreen.bucketSprite.drawFrame( gc, x, y, progressIcon, 0 );
			x += gs[ 2 ];
		}
		popClip( gc, true );
	}

	/**
	 * Computes the anchor of a slot in a corner of the visible area and stores it in
	 * <code>anchorX</code> and <code>anchorY</code>.
	 * @param direction the corner: 0 bottom left, 1 bottom right, 2 top left, else top right
	 * @param slotWidth the width of the slot
	 * @param slotHeight the height of the slot
	 * @param marginX the horizontal margin
	 * @param marginY the vertical margin
	 */
	public static final void computeAnchor( int direction, int slotWidth, int slotHeight,
			int marginX, int marginY )
	{
		// Every direction maps to the same corner whatever the orientation, so h does not change
		// the result.
		boolean h = physicalWidth > physicalHeight;
		int o;
		if ( direction == 0 )
		{
			o = h ? 0 : 0;
		}
		else if ( direction == 1 )
		{
			o = h ? 1 : 1;
		}
		else if ( direction == 2 )
		{
			o = h ? 3 : 3;
		}
		else
		{
			o = h ? 2 : 2;
		}
		// Values 0 and 1 are the bottom corners, 2 is top right and 3 is top left.
		if ( o < 2 )
		{
			// bottom corners
			anchorX = o == 1 ? rightEdge - marginX - slotWidth : originX + marginX;
			anchorY = bottomEdge - marginY - slotHeight;
			return;
		}
		// top corners
		anchorX = o == 2 ? rightEdge - marginX - slotWidth : originX + marginX;
		anchorY = originY + marginY;
	}

	public static final void initSlots()
	{
		slotOffset = 0;
		slotSpacing = menuSprites.frameSize[ 3 ];
	}

	/**
	 * Sets the glyph or menu frame shown in a slot and computes its position.
	 * @param slot
	 * @param id
	 */
	public static final void setSlot( int slot, int id )
	{
		// The anchor is worked out again only when the id changes, so a slot keeps its position
		// until its content changes.
		if ( slotIds[ slot ] != id )
		{
			slotIds[ slot ] = id;
			int direction = slot == 0 ? 0 : 1;
			if ( slotIds[ slot ] >= 0 )
			{
				computeAnchor( direction, Font.getMaxLineWidth( slotIds[ slot ] ),
						Font.getTextHeight( slotIds[ slot ] ), 0, 0 );
			}
			else
			{
				computeAnchor( direction, menuSprites.frameSize[ 2 ],
						menuSprites.frameSize[ 3 ], 0, 0 );
			}
			slotX[ slot ] = anchorX;
			slotY[ slot ] = anchorY;
		}
	}

	/**
	 * Always returns true.
	 */
	public static final boolean isReady()
	{
		return true;
	}

	public static final void clearSlots()
	{
		for ( int i = 0; i < slotIds.length; i++ )
		{
			slotIds[ i ] = -1;
		}
	}

	/**
	 * Draws the glyphs or menu frames of the slots.
	 * @param gc
	 */
	public static final void drawSlots( Graphics gc )
	{
		for ( int i = 0; i < slotIds.length; i++ )
		{
			int id = slotIds[ i ];
			int x = slotX[ i ];
			if ( id >= 0 )
			{
				Font.drawIndexed( gc, id, x, slotY[ i ], false, width >> 1 );
			}
			else
			{
				// negative ids from -24 on select menu frames
				id += 24;
				{
					if ( id >= 0 && id < menuSprites.frameCount )
					{
						menuSprites.drawFrame( gc, x, slotY[ i ], id + 1, 0 );
					}
				}
			}
		}
	}

	/**
	 * Draws a triangle pointing in one of four directions.
	 * @param direction 0 or 1, 2 or 3, 4 or 5, 6 or 7
	 * @param x the left border of the bounds of the triangle
	 * @param y the top border of the bounds of the triangle
	 * @param radius the size of the triangle
	 */
	public static final void fillTriangle( Graphics gc, int direction, int x, int y, int radius )
	{
		int r = radius - 1;
		switch ( direction )
		{
			case 0:
			case 1:
				y += r;
				while ( radius > 0 )
				{
					gc.fillRect( x, y - radius + 1, 1, ( radius << 1 ) - 1 );
					radius--;
					x++;
				}
				break;
			case 3:
			case 2:
				x += r;
				y += r;
				// Unlike the other cases, this loop also runs at radius 0, which adds a
				// zero-height rect at the tip.
				while ( radius >= 0 )
				{
					gc.fillRect( x, y - radius + 1, 1, ( radius << 1 ) - 1 );
					radius--;
					x--;
				}
				break;
			case 5:
			case 4:
				x += r;
				y += r;
				while ( radius > 0 )
				{
					gc.fillRect( x - radius + 1, y, ( radius << 1 ) - 1, 1 );
					radius--;
					y--;
				}
				break;
			case 6:
			case 7:
				x += r;
				while ( radius > 0 )
				{
					gc.fillRect( x - radius + 1, y, ( radius << 1 ) - 1, 1 );
					radius--;
					y++;
				}
				break;
		}
	}

	/**
	 * Draws arrows left and right or above and below the passed rectangle.
	 */
	public static final void drawArrows( Graphics gc, int x, int y, int width, int height,
			boolean swapped, boolean centered, boolean vertical )
	{
		if ( vertical )
		{
			if ( centered )
			{
				y -= height >> 1;
			}
			int ax = x + ( ( width - arrowSprites.frameSize[ 2 ] ) >> 1 );
			arrowSprites.drawFrame( gc, ax, y - wobbleY - arrowSprites.frameSize[ 3 ], swapped ? 4 : 2, 0 );
			arrowSprites.drawFrame( gc, ax, y + wobbleY + height, swapped ? 2 : 4, 0 );
			return;
		}
		if ( centered )
		{
			x -= width >> 1;
		}
		int ay = y + ( ( height - arrowSprites.frameSize[ 3 ] ) >> 1 );
		arrowSprites.drawFrame( gc, x - wobbleY - arrowSprites.frameSize[ 2 ], ay, swapped ? 3 : 1, 0 );
		arrowSprites.drawFrame( gc, x + wobbleY + width, ay, swapped ? 1 : 3, 0 );
	}

	/**
	 * Shows an error message in an alert and waits ten seconds.
	 */
	public static final void showError( String error )
	{
		Alert alert;
		( alert = new Alert( null, error, null, AlertType.ERROR ) ).setTimeout( Alert.FOREVER );
		Display.getDisplay( midlet ).setCurrent( alert );
		try
		{
			// The caller is blocked for ten seconds while the alert is shown.
			Thread.sleep( 10000L );
		}
		catch ( InterruptedException e )
		{}
	}
	
	/**
	 * Forwards an event to the current scene.
	 * @param id
	 * @param value
	 * @param progress
	 */
	public static final void forwardEvent( int id, int value, int progress )
	{
		if ( currentScene != null )
		{
			currentScene.onEvent( id, value, progress );
		}
		wobbleX = 0;
	}
	
	public static final boolean isDebugOff()
	{
		return false;
	}

	/**
	 * Clears the screen and the slots and optionally changes the sound volume.
	 * 
	 * @param isSlotsDropped true if the sound volume is changed
	 */
	public static final void stopSlots( boolean isSlotsDropped, int backColor, int inkColor)
	{
		clearColor = 0;
		if ( isSlotsDropped )
		{
			SoundPlayer.setVolumeDelta( -5 );
		}
		clearSlots();
	}

	public static final void flushArchive( int resourceIndex, int nameIndex )
	{
		Archive.syncBlobs();
	}
}
