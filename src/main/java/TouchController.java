/**
 * Turns touch events into key presses and releases for the owning Game, through one shared
 * instance from getInstance. startPress, startDrag and startRelease rotate the raw point, store it
 * as the cursor and set a mode in currentMode, and update, called once per frame, reads that
 * cursor. When Game.state changes or a redraw is requested, update rebuilds the screen's hit
 * areas: a fixed table of 14 buttons, up to 20 command rectangles, and up to 20 touch regions kept
 * sorted by id, one of them a dial whose angle picks a key. Keys reach the owner at once, after a
 * hold countdown of update frames, or as a press whose release is queued for a later update.
 */
public final class TouchController {
  /**
   * Dial key codes grouped in threes for each quadrant, indexed by a base of 0, 3, 6 or 9 plus 0
   * to 2. They are used by computeDialKey.
   */
  private static int[] regionCodes = new int[]{'6', '9', '8', '8', '7', '4', '4', '1', '2', '2', '3', '6'};

  /**
   * Half of the 320-pixel layout width; buttons are centred on it, and the dial region's y is
   * derived from it.
   */
  public static final int CENTER_X = 160;
  /**
   * 175, the y of the dial centre that computeDialKey measures from. The dial region from state 14
   * starts at y 160 - 80 - 10 + 15 = 85 and is 180 high, so its middle is 85 + 90 = 175; its x of
   * -25 plus 90 gives the 65 used there.
   */
  private static int DIAL_CENTER_Y = CENTER_X + 15;

  /**
   * Flags mirroring which of startDrag, startRelease or startPress ran last. Each of those sets
   * exactly one of them, and resetCursor leaves them as they are while it puts currentMode back to
   * -1.
   */
  public  static boolean dragMode = false;
  public  static boolean releaseMode = false;
  public  static  boolean pressMode = false;

  /**
   * Game.state seen by the previous update. Starting at -1 makes the first update rebuild the
   * layout unless the state is itself -1.
   */
  private int lastState = -1;
  /**
   * Assigned only -1 in this class, so the comparisons with it in update add nothing to
   * stateChanged.
   */
  private int lastSubState = -1;
  private int lastExtra = -1;
  /**
   * True on frames where update found a new state; together with forceRedraw it decides whether a
   * screen's layout is rebuilt.
   */
  private boolean stateChanged = true;

  /**
   * One flag per button row; a set flag makes the next update outside a hold send that row's key
   * release, so press and release reach the owner on different frames.
   */
  private boolean[] pendingReleases = new boolean[14];
  private boolean hasPendingRelease = false;

  /**
   * While holdActive is set, each update only decrements holdTimer and, once it drops below 0,
   * sends the held key. holdType 1 holds a button from the table, holdType 2 holds the command key
   * in touchTargetKey.
   */
  boolean holdActive = false;
  int holdTimer = -1;
  int holdType = 0;

  /**
   * True only while update runs its own hit tests; updateButtons and findCommandAt do no hit
   * testing while it is false.
   */
  private boolean inUpdate = false;
  /**
   * The per-screen cursor handling in update runs only while this is negative; resetCursor sets it
   * to -1, and update counts it down while it is 0 or more and the state is unchanged.
   */
  private int screenDelay = 0;
  /**
   * Set by requestRedraw and cleared by the next layout rebuild, so a screen's areas are built
   * again without a state change.
   */
  private boolean forceRedraw = false;

  /**
   * One row per on-screen button: x, y, width, height, key code, state, mode and hold frames.
   * State 0 is disabled, 1 enabled and 2 currently touched; mode picks how updateButtons reacts,
   * and hold frames above 0 delay the key. Only column 4 survives resetButtons, so the key codes
   * (ASCII '0' to '9', '#', '*', then -6 and -7) stay fixed while positions are set per screen.
   */
  public int[][] buttons = {
      {-1, -1, -1, -1, 48, 0, 0, 0},
      {-1, -1, -1, -1, 49, 0, 0, 0},
      {-1, -1, -1, -1, 50, 0, 0, 0},
      {-1, -1, -1, -1, 51, 0, 0, 0},
      {-1, -1, -1, -1, 52, 0, 0, 0},
      {-1, -1, -1, -1, 53, 0, 0, 0},
      {-1, -1, -1, -1, 54, 0, 0, 0},
      {-1, -1, -1, -1, 55, 0, 0, 0},
      {-1, -1, -1, -1, 56, 0, 0, 0},
      {-1, -1, -1, -1, 57, 0, 0, 0},
      {-1, -1, -1, -1, 35, 0, 0, 0},
      {-1, -1, -1, -1, 42, 0, 0, 0},
      {-1, -1, -1, -1, -6, 0, 0, 0},
      {-1, -1, -1, -1, -7, 0, 0, 0}
  };

  /**
   * Which button a running hold belongs to, the state value to put back in it, and a bitmask of
   * what to do when the hold ends: 1 resets the cursor, 2 restores the state, 4 queues the
   * release.
   */
  private int heldButtonIndex = -1;
  private int heldButtonValue = -1;
  private int heldFlags = 0;
  /**
   * The button most recently touched and a one-step timer; isButtonActive keeps reporting that
   * button until a later updateButtons call counts the timer to 0 and clears the index.
   */
  private int lastButtonIndex = -1;
  private int lastButtonTimer = 0;

  /**
   * Command rectangles, five ints each (x, y, width, height, key), with room for 20 in the 100
   * slots; commandCount is how many are live.
   */
  private int commandCount;
  private int[] commandBuffer = new int[100];
  /**
   * Index of the command the cursor last moved or released onto, or -1; a press counts only on
   * this command.
   */
  int selectedIndex;
  /**
   * When positive, a press on the selected command starts a hold of this many update frames
   * instead of sending the key at once; clearCommands resets it to 0.
   */
  int drawOffset = 0;
  /**
   * Key sent when a command hold (holdType 2) runs out.
   */
  private int touchTargetKey = 0;
  /**
   * Touch regions, six ints each: id, x, y, width, height and flags. Flag 1 marks the row in use,
   * 2 enabled and 4 touched; registerTouchRegion stores 3 and keeps the rows sorted by id. There
   * is room for 20 rows.
   */
  private int[] touchRegions = new int[120];
  private int regionCount = 0;
  /**
   * Mode seen by the last region pass; starting at -9999 makes the first idle pass clear the
   * touched bits.
   */
  private int lastTouchMode = -9999;
  /**
   * Cursor copied in the region pass of update; computeDialKey reads these, so it works on the
   * point from that pass.
   */
  private int touchX = -9999;
  private int touchY = -9999;
  /**
   * Row index of the region under a drag or release point, -1 if none.
   */
  private int hoveredRegion = -1;
  /**
   * Value of hoveredRegion the per-screen code acted on last; a change between frames calls
   * releaseDigit.
   */
  private int lastMarkedRegion = -1;
  /**
   * Id, not row index, of the region hit by a press, -1 if none.
   */
  private int activeRegion = -1;

  private int pageIndex;
  private MenuItem[] menuItems = new MenuItem[20];
  private int menuSelection = -1;
  private MenuItem currentMenu;
  private int lastDrawX = -9999;
  private int lastDrawY = -9999;
  private int lastFocus = -1;
  private int lastDrawW = -9999;
  private int lastDrawH = -9999;
  private boolean keyRepeatLock = false;
  private int[] pageFlags = new int[4];
  private int[] pageCounts = new int[4];
  /**
   * Chosen per screen through setIconFlags and read by drawOverlayIcons to place buttons 12 and
   * 13.
   */
  private boolean showBackIcon = false;
  private boolean showForwardIcon = false;
  /**
   * Picks between the two placements in drawOverlayIcons: at false the icons are 60 by 60 in the
   * corners, at true both are 100 by 40 at the top right.
   */
  private boolean iconsRefreshed = false;

  /**
   * True while the dial region from state 14 is in place; all dial handling returns early
   * otherwise.
   */
  private static boolean inDisplayPanel = false;
  /**
   * Dial key computed last and the dial key held down now, each -1 for none. lastKey is what gets
   * released when the finger moves to another sector or leaves the dial.
   */
  public static int activeKey = -1;
  private static int lastKey = -1;
  /**
   * With keyMode 0, as state 14 sets it, the dial presses keys while it is touched; any other
   * value makes releaseDigit send the key instead.
   */
  private static int  keyMode = -1;
  private static boolean inFocusMode = false;

  /**
   * Receives all key events; set by the constructor, so it stays the Game passed to the first
   * getInstance call.
   */
  private static Game owner;
  /**
   * -1 when idle, 0 after a release, 1 after a press and 2 during a drag. Several hit-test paths
   * set it back to -1 once a touch has been acted on.
   */
  public  static int currentMode = -1;
  /**
   * True only while the owner is handling a key sent from this class.
   */
  public  static  boolean sendingKey = false;
  private static TouchController instance;
  public int cursorX;
  public int cursorY;

  /**
   * Stores the rotated point as the cursor and sets drag mode; the cursor is hit-tested on the
   * next update, not here.
   */
  void startDrag(int x, int y) {
    int[] coords = mapCoordinates(x, y);
    this.cursorX = coords[0];
    this.cursorY = coords[1];
    currentMode = 2;
    dragMode = true;
    releaseMode = false;
    pressMode = false;
    TouchInput.onDrag(this.cursorX, this.cursorY);
  }

  /**
   * Same as startDrag but for a press; buttons in mode 1 and the focused command act on this mode.
   */
  void startPress(int x, int y) {
    int[] coords = mapCoordinates(x, y);
    this.cursorX = coords[0];
    this.cursorY = coords[1];
    currentMode = 1;
    dragMode = false;
    releaseMode = false;
    pressMode = true;
    TouchInput.onPress(this.cursorX, this.cursorY);
  }

  /**
   * Same pattern for a release; update handles release and drag alike except for buttons in mode
   * 2, which need a drag to send a key.
   */
  void startRelease(int x, int y) {
    int[] coords = mapCoordinates(x, y);
    dragMode = false;
    releaseMode = true;
    pressMode = false;
    this.cursorX = coords[0];
    this.cursorY = coords[1];
     currentMode = 0;
    TouchInput.onRelease(this.cursorX, this.cursorY);
  }

  /**
   * These test currentMode, not the pressMode, releaseMode and dragMode flags; the two disagree
   * after resetCursor sets currentMode to -1.
   */
  public static boolean isPressMode() {
    return currentMode == 1;
  }

  public static boolean isReleaseMode() {
    return currentMode == 0;
  }

  public static boolean isDragMode() {
    return currentMode == 2;
  }

  /**
   * Moves the cursor far off the 320 by 240 area so no rectangle can contain it, ends the touch,
   * and lets the per-screen handling run on the next update.
   */
  public final void resetCursor() {
    this.cursorX = -9999;
    this.cursorY = -9999;
    currentMode = -1;
    this.screenDelay = -1;
  }

  /**
   * Per-frame driver. A running hold takes the whole call; otherwise queued releases go out, the
   * layout is rebuilt on a state change or redraw request, the screen's cursor handling runs, and
   * then the cursor is hit-tested against buttons, commands and regions in that order.
   */
  public final void update() {
      int state;
      // With holdActive set, nothing but the countdown runs, so touches and layout changes wait
      // until the hold ends. For example, holdTimer 9 reaches -1 on the tenth update, which sends
      // the key.
      if (this.holdActive) {
        this.holdTimer--;
        if (this.holdTimer < 0) {
          this.holdActive = false;
          // Button holds start in updateButtons with heldFlags 7, so the cursor is reset, the
          // button's state column is set back to heldButtonValue, and its release is queued.
          if (this.holdType == 1) {
            this.sendKeyPress(this.buttons[this.heldButtonIndex][4]);
            if ((this.heldFlags & 1) != 0) {
              this.resetCursor();
            }

            if ((this.heldFlags & 2) != 0) {
              this.buttons[this.heldButtonIndex][5] = this.heldButtonValue;
            }

            if ((this.heldFlags & 4) != 0) {
              this.markButtonPending(this.buttons[this.heldButtonIndex][4]);
            }

            return;
          }

          // A command hold sends touchTargetKey and queues its release; the flush comes on the
          // next update, since this call ends without reaching it.
          if (this.holdType == 2) {
            this.sendKeyPress(this.touchTargetKey);
            this.markButtonPending(this.touchTargetKey);
          }
        }
      } else {
        // Releases queued by markButtonPending go out here, one update after their press.
        if (this.hasPendingRelease) {
          this.hasPendingRelease = false;

          for(state = 0; state < 14; ++state) {
            if (this.pendingReleases[state]) {
              this.sendKeyRelease(this.buttons[state][4]);
              currentMode = -1;
              this.pendingReleases[state] = false;
            }
          }
        }
         state = Game.state;
        // Since lastSubState and lastExtra stay -1, this is true exactly when Game.state differs
        // from the value seen last time.
        this.stateChanged = state != this.lastState || -1 != this.lastExtra || -1 != this.lastSubState;
        // A new screen starts from nothing: cursor, commands, buttons, regions and icons are
        // cleared before the switch below builds the new layout.
        if (this.stateChanged) {
          this.lastState = state;
          this.lastSubState = -1;
          this.lastExtra = -1;
          Game.keyLatched = false;
          this.resetCursor();
          this.clearCommands();
          this.resetButtons();
          // Dropping regionCount forgets every region at once, the dial included; state 14
          // registers it again.
          this.regionCount = 0;
          this.pageIndex = 0;
          this.currentMenu = null;
          this.setIconFlags(false, false);

          for(state = 0; state < this.buttons.length; ++state) {
            this.clearButtonFlags(state);
          }

          this.keyRepeatLock = false;
          this.lastDrawX = -1;
          this.lastDrawY = -1;
          this.lastFocus = -1;
          this.lastDrawW = -1;
          this.lastDrawH = -1;

          // Dial handling stops until state 14 puts the dial back.
          inDisplayPanel = false;
        } else if (this.screenDelay >= 0) {
          --this.screenDelay;
        }

        // lastState equals the current state here. Each case builds its layout only on a state
        // change or redraw request, then tracks the cursor while screenDelay is negative. States
        // 2, 9, 16, 21 and any other value get no layout.
        switch(this.lastState) {
          case 2:
          case 9:
          case 16:
          case 21:
          default:
            break;
          case 3:
            if (this.stateChanged || this.forceRedraw) {
              this.forceRedraw = false;
              if (Game.confirmDialog) {
                // Two confirm rows 51 apart, the first at 120 + dialogHeight / 2 - 25; a
                // dialogHeight of 100 puts them at y 145 and 196.
                this.setCommandRows(2, 45, 120 + (Game.dialogHeight >> 1) - 20 - 5, 230, 50, 0, 51, 53);
                this.drawOffset = 5;
              } else {
                this.clearCommands();
                // One command covering the whole 320 by 240 screen, so a tap anywhere sends key
                // 53.
                this.addCommand(0, 0, 320, 240, 53);
              }

              this.drawOverlayIcons();
            }

            // refreshCursor and getHoveredIndex run here while inUpdate is still false, so the
            // first only ticks the button timer and the second returns -1 without a hit test; the
            // real tests come later in update.
            if (this.screenDelay < 0) {
              this.refreshCursor();
              this.getHoveredIndex();
              // When the hovered region changed since the last frame, releaseDigit runs for the
              // old one; it only acts while the dial is shown.
              if (this.lastMarkedRegion != this.hoveredRegion) {
                if (this.lastMarkedRegion >= 0) {
                  this.releaseDigit();
                }

                this.lastMarkedRegion = this.hoveredRegion;
              }

              // A region hit by a press in the previous region pass is handled here and then
              // cleared.
              if (this.activeRegion >= 0) {
                this.releaseDigit();
                this.activeRegion = -1;
              }
            }
            break;
          case 4:
            if (this.stateChanged || this.forceRedraw) {
              this.forceRedraw = false;
              this.clearCommands();
              this.addCommand(0, 0, 320, 240, 53);
              this.drawOverlayIcons();
            }

            if (this.screenDelay < 0) {
              this.refreshCursor();
              if (this.lastMarkedRegion != this.hoveredRegion) {
                if (this.lastMarkedRegion >= 0) {
                  this.releaseDigit();
                }

                this.lastMarkedRegion = this.hoveredRegion;
              }

              if (this.activeRegion >= 0) {
                this.releaseDigit();
                this.activeRegion = -1;
              }
            }
            break;
          case 5:
            if (this.stateChanged || this.forceRedraw) {
              this.forceRedraw = false;
              this.addCommand(0, 0, 320, 240, 53);
              // This screen shows both the back and the forward icon.
              this.setIconFlags(true, true);
              this.drawOverlayIcons();
            }

            if (this.screenDelay < 0) {
              this.getHoveredIndex();
              if (this.lastMarkedRegion != this.hoveredRegion) {
                if (this.lastMarkedRegion >= 0) {
                  this.releaseDigit();
                }

                this.lastMarkedRegion = this.hoveredRegion;
              }

              if (this.activeRegion >= 0) {
                this.releaseDigit();
                this.activeRegion = -1;
              }
            }
            break;
          case 6:
            if (this.stateChanged || this.forceRedraw) {
              this.forceRedraw = false;
              this.clearCommands();
              // Sprite frame 6 gives the button height used by the confirm rows below.
              int buttonHeight = Game.sprites[0].getFrameHeight(6);
              Game.sprites[0].getFrameWidth(6);
              if (!Game.confirmDialog) {
                short firstOptionY = Game.layout[2][Game.layoutIndex][3];
                short optionSpacing = Game.layout[2][Game.layoutIndex][10];
                short optionHeight = Game.layout[2][Game.layoutIndex][9];
                // One row per option label except the last, and one fewer when TouchInput reports
                // no touch support.
                int numOptions = Game.optionLabels.length - 1;
                if (!TouchInput.isAvailable()) {
                  --numOptions;
                }

                for(int option = 0; option < numOptions; ++option) {
                  // Rows step by spacing plus height from the layout table, and each rectangle
                  // starts 8 pixels above its row and is at least 37 high. For example, a first y
                  // of 60, spacing 10 and height 20 give rectangles at y 52, 82 and 112, each 37
                  // high.
                  int currentY = firstOptionY + option * (optionSpacing + optionHeight);
                  this.addCommandDefault(50, currentY - 8, 220, (optionHeight > 25 ? optionHeight : 25) + 12);
                }

                // Square buttons are 30 pixels wider than sprite frame 6 and centred on fixed
                // points; a frame width of 30 gives size 60, so button 1 sits at x -5, y 112.
                int buttonSize = Game.sprites[0].getFrameWidth(6) + 30;
                this.setButtonDefault(1, 25 - buttonSize / 2, 142 - buttonSize / 2, buttonSize, buttonSize);
                this.setButtonDefault(3, 25 - buttonSize / 2, 210 - buttonSize / 2, buttonSize, buttonSize);
                this.setButtonDefault(7, 295 - buttonSize / 2, 210 - buttonSize / 2, buttonSize, buttonSize);
                this.setButtonDefault(10, 295 - buttonSize / 2, 140 - buttonSize / 2, buttonSize, buttonSize);
                this.setButtonDefault(9, 0, 0, buttonSize, buttonSize);
                this.setButtonDefault(4, CENTER_X - buttonSize / 2, 0, buttonSize, buttonSize);
                this.setButtonDefault(11, 320 - buttonSize, 0, buttonSize, buttonSize);
              } else if (Game.dialogType == 0) {
                // With dialogType 0, button 5 covers the whole screen.
                this.setButtonDefault(5, 0, 0, 320, 240);
              } else {
                this.setIconFlags(false, false);
                // Two rows from y 93 plus half a text line, each one button height plus 12 high,
                // 51 apart.
                this.setCommandRows(2, 61, 93 + (TextRenderer.getLineHeight() >> 1), 200, buttonHeight + 12, 0, 51, 53);
              }

              this.drawOffset = 5;
              this.drawOverlayIcons();
            }

            if (this.screenDelay < 0) {
              this.refreshCursor();
              this.getHoveredIndex();
              this.afterTouch(this.cursorX, this.cursorY);
              if (this.lastMarkedRegion != this.hoveredRegion) {
                if (this.lastMarkedRegion >= 0) {
                  this.releaseDigit();
                }

                this.lastMarkedRegion = this.hoveredRegion;
              }

              if (this.activeRegion >= 0) {
                this.releaseDigit();
                this.activeRegion = -1;
              }
            }
            break;
          case 7:
            if (this.stateChanged || this.forceRedraw) {
              this.forceRedraw = false;
              this.setIconFlags(false, true);
              this.clearCommands();
              int rowY = 96;
              int lineHeight = TextRenderer.getLineHeight();
              int cellHeight = Game.sprites[0].getFrameHeight(0);

              // Only two items from menuOffset get a row. rowY grows by 41 before use, so the rows
              // end near y 137 and 178, each cellHeight high and sitting half a line above those
              // points.
              for(int i = Game.menuOffset; i < Game.menuOffset + 2; ++i) {
                rowY += 41;
                boolean disabled = (Game.itemFlags[i] & Integer.MIN_VALUE) == Integer.MIN_VALUE;
                // Items with flag 0x10000000 or the disabled top bit get no rectangle, so command
                // indices count only the items shown; selectIndex repeats this count to map back.
                if ((Game.itemFlags[i] & 268435456) != 268435456 && !disabled) {
                  this.addCommandDefault(60, rowY - (lineHeight >> 1) - cellHeight, 200, cellHeight);
                }
              }

              this.drawOffset = 5;
              this.drawOverlayIcons();
            }

            if (this.screenDelay < 0) {
              this.getHoveredIndex();
              if (this.lastMarkedRegion != this.hoveredRegion) {
                if (this.lastMarkedRegion >= 0) {
                  this.releaseDigit();
                }

                this.lastMarkedRegion = this.hoveredRegion;
              }

              if (this.activeRegion >= 0) {
                this.releaseDigit();
                this.activeRegion = -1;
              }
            }
            break;
          case 8:
            if (this.stateChanged || this.forceRedraw) {
              this.forceRedraw = false;
              this.setIconFlags(false, true);
              int lineHeight = TextRenderer.getLineHeight();
              int cellHeight = Game.sprites[0].getFrameHeight(0);
              if (!Game.confirmDialog) {
                int startY;
                if (Game.menuType == 11) {
                  // Rows are centred around y 125 at 20 pixels per entry; 3 entries give 125 - 60
                  // - 8 = 57, and half a line is added after that.
                  startY = 125 - Game.extendedMenuItems.length * 20 - 8;
                  this.setCommandRows(Game.extendedMenuItems.length, 61, startY + (lineHeight >> 1), 200, cellHeight, 0, 41, 53);
                } else {
                  startY = 125 - Game.menuEntries.length * 20 - 8;
                  // Regular entries start 5 pixels lower than extended ones.
                  startY += 5;
                  this.setCommandRows(Game.menuEntries.length, 61, startY + (lineHeight >> 1), 200, cellHeight, 0, 41, 53);
                }
              } else if (Game.dialogType == 0) {
                this.addCommand(0, 0, 320, 240, 53);
              } else {
                // Confirm rows start at 93 + 4 + half a text line, 51 apart.
                this.setCommandRows(2, 61, 93 + 4 + (lineHeight >> 1), 200, cellHeight, 0, 51, 53);
              }

              this.drawOffset = 5;
              this.drawOverlayIcons();
            }

            if (this.screenDelay < 0) {
              this.getHoveredIndex();
              if (this.lastMarkedRegion != this.hoveredRegion) {
                if (this.lastMarkedRegion >= 0) {
                  this.releaseDigit();
                }

                this.lastMarkedRegion = this.hoveredRegion;
              }

              if (this.activeRegion >= 0) {
                this.releaseDigit();
                this.activeRegion = -1;
              }
            }
            break;
          case 10:
            if (this.stateChanged || this.forceRedraw) {
              this.forceRedraw = false;
              this.setIconFlags(false, true);
              this.drawOverlayIcons();
            }

            if (this.screenDelay < 0) {
              this.getHoveredIndex();
              if (this.lastMarkedRegion != this.hoveredRegion) {
                if (this.lastMarkedRegion >= 0) {
                  this.releaseDigit();
                }

                this.lastMarkedRegion = this.hoveredRegion;
              }

              if (this.activeRegion >= 0) {
                this.releaseDigit();
                this.activeRegion = -1;
              }
            }
            break;
          case 11:
            if (this.stateChanged || this.forceRedraw) {
              this.forceRedraw = false;
              this.setIconFlags(false, false);
              int optionHeight = TextRenderer.getLineHeight();
              short optionSpacing = Game.layout[5][Game.layoutIndex][10];
              short optionMargin = Game.layout[5][Game.layoutIndex][9];
              if (!Game.confirmDialog) {
                // Sub-screens other than 0, 7 and 8 get four 42-high rows from y 37, stepped by
                // the layout's spacing plus margin, and three buttons along the bottom edge;
                // button 9 is two thirds as high as the others.
                if (Game.subScreen != 0 && Game.subScreen != 7 && Game.subScreen != 8) {
                  this.setCommandRows(4, 50, 37, 155, 42, 0, optionSpacing + optionMargin, 53);
                  this.drawOffset = 5;
                  int buttonSize = Game.sprites[0].getFrameWidth(6) + 30;
                  this.setButtonDefault(9, 0, 240 - (buttonSize << 1) / 3, buttonSize, (buttonSize << 1) / 3);
                  this.setButtonDefault(4, CENTER_X - buttonSize / 2, 240 - buttonSize, buttonSize, buttonSize);
                  this.setButtonDefault(11, 320 - buttonSize, 240 - buttonSize, buttonSize, buttonSize);
                  this.drawOffset = 5;
                }

                // Sub-screen 3 appends two more rows at x 223 after the four, so they take command
                // indices 4 and 5.
                if (Game.subScreen == 3) {
                  int i;
                  for(i = 0; i < 2; ++i) {
                    this.addCommandDefault(223, 105 + i * (10 + optionHeight), 100, 20);
                  }

                  this.drawOffset = 5;
                } else if (Game.subScreen == 0 || Game.subScreen == 8) {
                  int i;
                  for(i = 0; i < 3; ++i) {
                    this.addCommandDefault(84, 60 + i * 35, 210, 30);
                  }

                  Game.sprites[2].getFrameHeight(48);
                  if (Game.arrowMode == 1) {
                    this.setButtonDefault(9, 115, 15, 30, 30);
                    this.setButtonDefault(10, 175, 15, 30, 30);
                  }

                  this.setIconFlags(false, true);
                }
              } else {
                // Confirm rows at y 105 and 166.
                this.setCommandRows(2, 61, 105, 200, 42, 0, 61, 53);
                this.drawOffset = 5;
              }

              this.drawOverlayIcons();
            }

            if (this.screenDelay < 0) {
              this.getHoveredIndex();
              if (this.lastMarkedRegion != this.hoveredRegion) {
                if (this.lastMarkedRegion >= 0) {
                  this.releaseDigit();
                }

                this.lastMarkedRegion = this.hoveredRegion;
              }

              if (this.activeRegion >= 0) {
                this.releaseDigit();
                this.activeRegion = -1;
              }
            }
            break;
          case 12:
            if (this.stateChanged || this.forceRedraw) {
              this.forceRedraw = false;
              this.setIconFlags(false, true);
              // Three rows from y 85, 41 apart, each one text line high.
              this.setCommandRows(3, 61, 85, 200, TextRenderer.getLineHeight(), 0, 41, 53);
              this.drawOverlayIcons();
            }

            if (this.screenDelay < 0) {
              this.getHoveredIndex();
              if (this.lastMarkedRegion != this.hoveredRegion) {
                if (this.lastMarkedRegion >= 0) {
                  this.releaseDigit();
                }

                this.lastMarkedRegion = this.hoveredRegion;
              }

              if (this.activeRegion >= 0) {
                this.releaseDigit();
                this.activeRegion = -1;
              }
            }
            break;
          case 13:
            if (this.stateChanged || this.forceRedraw) {
              this.forceRedraw = false;
              this.setIconFlags(false, true);
              // Rows centred on y 125 at 20 pixels per item; 4 items start at y 45.
              int startY = 125 - Game.listItems.length * 20;
              int lineHeight = TextRenderer.getLineHeight();
              this.setCommandRows(Game.listItems.length, 61, startY, 200, lineHeight, 0, 41, 53);
              this.drawOverlayIcons();
            }

            if (this.screenDelay < 0) {
              this.getHoveredIndex();
              if (this.lastMarkedRegion != this.hoveredRegion) {
                if (this.lastMarkedRegion >= 0) {
                  this.releaseDigit();
                }

                this.lastMarkedRegion = this.hoveredRegion;
              }

              if (this.activeRegion >= 0) {
                this.releaseDigit();
                this.activeRegion = -1;
              }
            }
            break;
          case 14:
            if (this.stateChanged || this.forceRedraw) {
              this.forceRedraw = false;
              this.resetButtons();
              this.clearCommands();
                // The back icon shows on this screen; the forward icon shows only when the popup
                // on screen offers one.
                if (Game.popup != null && Game.popup.isShowing()) {
                    if (Game.popup.hasForward) {
                        this.setIconFlags(true, true);
                    } else {
                        this.setIconFlags(true, false);
                    }

                    inDisplayPanel = false;
                } else {
                    this.setIconFlags(true, false);
                }

              // When the level reports nothing remaining, the whole screen becomes button 5;
              // otherwise the dial and the control buttons are laid out.
              if (Game.level != null && Game.level.getRemaining() <= 0) {
                this.setButtonDefault(5, 0, 0, 320, 240);
              } else {
                // reset the dial state before registering its touch region
                inDisplayPanel = false;
                // A fresh dial state: no key held and keyMode 0, so keys are pressed while the
                // dial is touched.
                activeKey = -1;
                lastKey = -1;
                keyMode = 0;
                inFocusMode = false;
                // The dial is registered with id 10000 and a size of 180 square.
                // updateDigitSelection and computeDialKey rely on that id.
                this.registerTouchRegion(10000, -25, CENTER_X - 80 - 10 + 15, 180, 180);
                inDisplayPanel = true;

                if (Game.controlScheme != 4) {
                  // Buttons 5 and 10 are squares of size s = frame 21 height + 5, placed
                  // diagonally in the bottom-right corner; with s 40, button 5 is at (240, 200)
                  // and button 10 at (280, 160). Control scheme 4 gets neither of them, nor button
                  // 11.
                  this.setButton(5, 320 - (Game.sprites[2].getFrameHeight(21) + 5 << 1), 240 - (Game.sprites[2].getFrameHeight(21) + 5), Game.sprites[2].getFrameHeight(21) + 5, Game.sprites[2].getFrameHeight(21) + 5, 0);
                  this.setButton(10, 320 - (Game.sprites[2].getFrameHeight(21) + 5), 240 - (Game.sprites[2].getFrameHeight(21) + 5 << 1), Game.sprites[2].getFrameHeight(21) + 5, Game.sprites[2].getFrameHeight(21) + 5, 0);
                  this.setButtonDefault(11, 85, -6, 50, 50);
                }

                // Button 0 is a square of the same size in the top-left corner.
                this.setButtonDefault(0, 0, 0, Game.sprites[2].getFrameHeight(21) +5, Game.sprites[2].getFrameHeight(21) +5);
              }

              this.drawOverlayIcons();
            }

            if (this.screenDelay < 0) {
              this.refreshCursor();
              this.getHoveredIndex();
              // Dial tracking runs here and again after the switch; the second call sends nothing
              // new, because lastKey already matches the computed key.
              this.updateDigitSelection();
              if (this.lastMarkedRegion != this.hoveredRegion) {
                if (this.lastMarkedRegion >= 0) {
                  this.releaseDigit();
                }

                this.lastMarkedRegion = this.hoveredRegion;
              }

              if (this.activeRegion >= 0) {
                this.releaseDigit();
                this.activeRegion = -1;
              }

              // hoveredRegion is cleared once the dial has used it; the next region pass sets it
              // again.
              if (this.hoveredRegion >= 0) {
                this.hoveredRegion = -1;
              }
            }
            break;
          case 15:
            if (this.stateChanged || this.forceRedraw) {
              this.forceRedraw = false;
              // A full-screen region with id 0 and the forward icon is used when any of these
              // holds. The full-screen command replaces it only when the first test fails,
              // menuType is 4, scrolling is on, and scrollOffset is at or below minus (line count
              // times spacing plus 60); 10 lines at spacing 12 put that limit at -180.
              if (!Game.demoMode && !TouchInput.isAvailable() && Game.levelComplete || Game.menuType != 4 || !Game.scrolling || Game.scrollOffset > -(Game.lineCounts[0] * Game.lineSpacing + 60)) {
                this.registerTouchRegion(0, 0, 0, 320, 240);
                this.setIconFlags(false, true);
              } else {
                this.addCommand(0, 0, 320, 240, 53);
              }

              this.drawOverlayIcons();
            }

            if (this.screenDelay < 0) {
              this.refreshCursor();
              if (this.lastMarkedRegion != this.hoveredRegion) {
                if (this.lastMarkedRegion >= 0) {
                  this.releaseDigit();
                }

                this.lastMarkedRegion = this.hoveredRegion;
              }

              if (this.activeRegion >= 0) {
                this.releaseDigit();
                this.activeRegion = -1;
              }
            }
            break;
          case 17:
            if (this.stateChanged || this.forceRedraw) {
              this.forceRedraw = false;
              if (!Game.confirmDialog) {
                this.setIconFlags(false, true);
                // Continue button 60 by 60 in the bottom-right corner, or zero-sized when hidden.
                if (!Game.hideContinue) {
                  this.setButtonDefault(5, 260, 180, 60, 60);
                } else {
                  this.setButtonDefault(5, 0, 0, 0, 0);
                }
              } else {
                this.setCommandRows(2, 61, 105, 200, 42, 0, 61, 53);
                this.drawOffset = 5;
              }

              this.drawOverlayIcons();
            }

            if (this.screenDelay < 0) {
              this.refreshCursor();
              if (this.lastMarkedRegion != this.hoveredRegion) {
                if (this.lastMarkedRegion >= 0) {
                  this.releaseDigit();
                }

                this.lastMarkedRegion = this.hoveredRegion;
              }

              if (this.activeRegion >= 0) {
                this.releaseDigit();
                this.activeRegion = -1;
              }
            }
            break;
          case 18:
            if (this.stateChanged || this.forceRedraw) {
              this.forceRedraw = false;
              this.setIconFlags(false, false);
              // Two wide buttons stacked at y 100 and 150; setButtonMode gives each a 9-frame
              // hold, so a press sends its key on the tenth update after it.
              this.setButtonDefault(5, 75, 100, 170, 40);
              this.setButtonDefault(6, 75, 150, 170, 40);
              this.setButtonMode(5, 9);
              this.setButtonMode(6, 9);
              this.drawOverlayIcons();
            }

            if (this.screenDelay < 0) {
              this.refreshCursor();
              if (this.lastMarkedRegion != this.hoveredRegion) {
                if (this.lastMarkedRegion >= 0) {
                  this.releaseDigit();
                }

                this.lastMarkedRegion = this.hoveredRegion;
              }

              if (this.activeRegion >= 0) {
                this.releaseDigit();
                this.activeRegion = -1;
              }
            }
            break;
          case 19:
            if (this.stateChanged || this.forceRedraw) {
              this.forceRedraw = false;
              this.setIconFlags(false, true);
              this.drawOverlayIcons();
            }

            if (this.screenDelay < 0) {
              this.getHoveredIndex();
              if (this.lastMarkedRegion != this.hoveredRegion) {
                if (this.lastMarkedRegion >= 0) {
                  this.releaseDigit();
                }

                this.lastMarkedRegion = this.hoveredRegion;
              }

              if (this.activeRegion >= 0) {
                this.releaseDigit();
                this.activeRegion = -1;
              }
            }
            break;
          case 20:
            if (this.stateChanged || this.forceRedraw) {
              this.forceRedraw = false;
              this.addCommand(0, 0, 320, 240, 53);
              this.setIconFlags(true, true);
              this.drawOverlayIcons();
            }

            if (this.screenDelay < 0) {
              this.getHoveredIndex();
              if (this.lastMarkedRegion != this.hoveredRegion) {
                if (this.lastMarkedRegion >= 0) {
                  this.releaseDigit();
                }

                this.lastMarkedRegion = this.hoveredRegion;
              }

              if (this.activeRegion >= 0) {
                this.releaseDigit();
                this.activeRegion = -1;
              }
            }
            break;
          case 22:
            if (this.stateChanged || this.forceRedraw) {
              this.forceRedraw = false;
              // Two rows from y 110, 41 apart, each one cell height plus 10 high.
              this.setCommandRows(2, 45, 110, 230, Game.sprites[0].getFrameHeight(0) + 10, 0, 41, 53);
              this.drawOffset = 5;
              this.setIconFlags(false, true);
              this.drawOverlayIcons();
            }

            if (this.screenDelay < 0) {
              this.getHoveredIndex();
              if (this.lastMarkedRegion != this.hoveredRegion) {
                if (this.lastMarkedRegion >= 0) {
                  this.releaseDigit();
                }

                this.lastMarkedRegion = this.hoveredRegion;
              }

              if (this.activeRegion >= 0) {
                this.releaseDigit();
                this.activeRegion = -1;
              }
            }
        }

        // inDisplayPanel is true only on the dial screen, so this also covers frames where the
        // state-14 case skipped tracking because screenDelay was not negative.
        if (inDisplayPanel) {
          this.updateDigitSelection();
        }

        this.inUpdate = true;
        // Buttons, then commands, are hit-tested only while a touch is in progress.
        if (currentMode != -1) {
          this.updateButtons(this.cursorX, this.cursorY);
          this.findCommandAt(this.cursorX, this.cursorY);
        }

        // Region pass: drag and release mark the first enabled region containing the cursor as
        // touched, a press records the id of the first such region, and the first idle frame after
        // a touch clears all touched bits. Rows are sorted by id, so the lowest id wins where
        // regions overlap.
        if (this.regionCount > 0) {
          int x = this.cursorX;
          int y = this.cursorY;
          int offset = 0;
          if (this.inUpdate && this.regionCount != 0) {
            this.touchX = x;
            this.touchY = y;
            this.hoveredRegion = -1;
            this.activeRegion = -1;
            switch(currentMode) {
            case -1:
              // Runs once per touch end, since lastTouchMode then stays -1 until the next touch.
              if (this.lastTouchMode != -1) {
                this.lastTouchMode = -1;

                for(state = 0; state < this.regionCount; ++state) {
                  this.touchRegions[offset + 5] &= -5;
                  offset += 6;
                }
              }
              break;
            case 0:
            case 2:
              this.lastTouchMode = currentMode;
              state = 0;

              for(int i = 0; i < this.regionCount; ++i) {
                // Only rows both in use and enabled are tested; rows disabled by
                // releaseTouchRegion keep whatever touched bit they had.
                if ((this.touchRegions[offset + 5] & 1) != 0 && (this.touchRegions[offset + 5] & 2) != 0) {
                  int rx = this.touchRegions[offset + 1];
                  int ry = this.touchRegions[offset + 2];
                  int rw = this.touchRegions[offset + 3];
                  int rh = this.touchRegions[offset + 4];
                  if (state == 0 && state == 0 && pointInRect(x, y, rx, ry, rw, rh)) {
                    this.touchRegions[offset + 5] |= 4;
                    state = 1;
                    this.hoveredRegion = i;
                  } else {
                    this.touchRegions[offset + 5] &= -5;
                  }
                }

                offset += 6;
              }
              break;
            case 1:
              this.lastTouchMode = currentMode;

              for(state = 0; state < this.regionCount; ++state) {
                if (this.activeRegion < 0 && (this.touchRegions[offset + 5] & 1) != 0 && (this.touchRegions[offset + 5] & 2) != 0 && pointInRect(x, y, this.touchRegions[offset + 1], this.touchRegions[offset + 2], this.touchRegions[offset + 3], this.touchRegions[offset + 4])) {
                  // activeRegion takes the region's id, while hoveredRegion takes a row index.
                  this.activeRegion = this.touchRegions[offset];
                }

                this.touchRegions[offset + 5] &= -5;
                offset += 6;
              }

              // A press that lands on a region is used up: the cursor is reset, so the following
              // frames see no touch.
              if (this.activeRegion >= 0) {
                this.resetCursor();
              }
            }
          }
        }

        // afterTouch has no effect beyond its inUpdate check.
        this.afterTouch(this.cursorX, this.cursorY);
        this.inUpdate = false;
      }
    }

  /**
   * The next update rebuilds the current screen's layout as if the state had just changed, but
   * without the full reset that a state change performs.
   */
  public final void requestRedraw() {
    this.forceRedraw = true;
  }

  /**
   * Queues the release of the first button carrying this key; a key that no button carries is
   * ignored.
   */
  private void markButtonPending(int key) {
    for(int i = 0; i < 14; ++i) {
      if (this.buttons[i][4] == key) {
        this.hasPendingRelease = true;
        this.pendingReleases[i] = true;
        return;
      }
    }

  }

  /**
   * True while a button hold counts down on that row, so drawing code can show it as pressed.
   */
  public final boolean isButtonHeld(int index) {
    return this.holdActive && this.holdType == 1 && this.heldButtonIndex == index;
  }

  /**
   * Reports a command hold, but in state 7 only while the owner accepts input, and only while the
   * selected item lacks the disabled top flag bit.
   */
  public final boolean isHoldingSpecial() {
    return (Game.state != 7 || owner.inputEnabled) && (Game.itemFlags[Game.selectedItem] & Integer.MIN_VALUE) != Integer.MIN_VALUE ? this.holdActive && this.holdType == 2 : false;
  }

  /**
   * State 0 takes the row out of hit tests and out of isButtonActive.
   */
  private void clearButtonFlags(int index) {
    this.buttons[index][5] = 0;
  }

  /**
   * Places a button and enables it with state 1; the hold frames in column 7 are left as they
   * were.
   */
  private void setButton(int index, int x, int y, int w, int h, int mode) {
    this.buttons[index][0] = x;
    this.buttons[index][1] = y;
    this.buttons[index][2] = w;
    this.buttons[index][3] = h;
    this.buttons[index][5] = 1;
    this.buttons[index][6] = mode;
  }

  /**
   * Mode 1, so a press on the button sends its key.
   */
  private void setButtonDefault(int index, int x, int y, int w, int h) {
    this.setButton(index, x, y, w, h, 1);
  }

  /**
   * With inUpdate false, as in update's per-screen code, this only ticks the last-button timer.
   */
  private void refreshCursor() {
    this.updateButtons(this.cursorX, this.cursorY);
  }

  /**
   * Walks rows from 13 down to 0, so where buttons overlap the higher row wins and the rest count
   * as missed. Edges count as inside here, unlike in findCommandAt and pointInRect. Disabled rows
   * are skipped, and enabled rows that are missed go back to state 1.
   */
  private void updateButtons(int x, int y) {
    if (this.lastButtonTimer > 0) {
      --this.lastButtonTimer;
      if (this.lastButtonTimer == 0) {
        this.lastButtonIndex = -1;
      }
    }

    if (!this.inUpdate) {
      return;
    }

    if (currentMode == -1) {
      return;
    }

    boolean markedOne = false;

    for(int i = this.buttons.length - 1; i >= 0; --i) {
      int mode = this.buttons[i][6];
      boolean enabled = this.buttons[i][5] > 0;
      if (enabled) {
        switch(mode) {
        // Mode 0 holds its key down while a drag or release point stays on it: the press goes out
        // on entering state 2, the release on leaving. A press on it sends a release and ends the
        // touch.
        case 0:
          if (!markedOne && x >= this.buttons[i][0] && x <= this.buttons[i][0] + this.buttons[i][2] && y >= this.buttons[i][1] && y <= this.buttons[i][1] + this.buttons[i][3]) {
            markedOne = true;
            if (currentMode == 1) {
              this.sendKeyRelease(this.buttons[i][4]);
              currentMode = -1;
              this.buttons[i][5] = 1;
              this.resetCursor();
            } else if ((currentMode == 2 || currentMode == 0)) {
              if (this.buttons[i][5] != 2) {
                this.sendKeyPress(this.buttons[i][4]);
              }

              this.armButton(i);
              this.buttons[i][5] = 2;
            }
          } else {
            // Leaving a mode 0 button that was down sends its release.
            if (this.buttons[i][5] == 2) {
              this.sendKeyRelease(this.buttons[i][4]);
            }

            this.buttons[i][5] = 1;
          }
          break;
        case 1:
          if (!markedOne && x >= this.buttons[i][0] && x <= this.buttons[i][0] + this.buttons[i][2] && y >= this.buttons[i][1] && y <= this.buttons[i][1] + this.buttons[i][3]) {
            markedOne = true;
            if (currentMode == 1) {
              // Mode 1 acts on a press: with hold frames set the key waits for the hold, otherwise
              // it is sent now and its release queued. Drag and release only light the button.
              if (this.buttons[i][7] > 0) {
                this.holdActive = true;
                this.holdType = 1;
                this.holdTimer = this.buttons[i][7];
                this.heldButtonIndex = i;
                this.heldButtonValue = 1;
                this.heldFlags = 7;
              } else {
                this.sendKeyPress(this.buttons[i][4]);
                this.resetCursor();
                this.buttons[i][5] = 1;
                this.markButtonPending(this.buttons[i][4]);
                this.armButton(i);
              }
            } else if ((currentMode == 2 || currentMode == 0)) {
              this.armButton(i);
              this.buttons[i][5] = 2;
            }
          } else {
            this.buttons[i][5] = 1;
          }
          break;
        case 2:
          if (!markedOne && x >= this.buttons[i][0] && x <= this.buttons[i][0] + this.buttons[i][2] && y >= this.buttons[i][1] && y <= this.buttons[i][1] + this.buttons[i][3]) {
            markedOne = true;
            // Mode 2 sends on a drag. The highlight below needs currentMode still set, which is no
            // longer true after an immediate send has reset the cursor.
            if (currentMode == 2) {
              if (this.buttons[i][7] > 0) {
                this.holdActive = true;
                this.holdType = 1;
                this.holdTimer = this.buttons[i][7];
                this.heldButtonIndex = i;
                this.heldButtonValue = 1;
                this.heldFlags = 7;
              } else {
                this.sendKeyPress(this.buttons[i][4]);
                this.resetCursor();
                this.markButtonPending(this.buttons[i][4]);
                this.buttons[i][5] = 1;
              }
            }

            if (currentMode == 2 || currentMode == 0) {
              this.armButton(i);
              this.buttons[i][5] = 2;
            }
          } else {
            this.buttons[i][5] = 1;
          }
        }
      }
    }

  }

  /**
   * Lit while touched, or during the one-step window after armButton while the state is 1.
   */
  public final boolean isButtonActive(int index) {
    return this.buttons[index][5] == 2 || index == this.lastButtonIndex && this.buttons[index][5] == 1 && this.lastButtonTimer > 0;
  }

  /**
   * Stores a hold of 9 frames in column 7; the mode argument is not read.
   */
  private void setButtonMode(int index, int mode) {
    this.buttons[index][7] = 9;
  }

  /**
   * Disables every button and clears positions, modes and holds while keeping the key codes.
   */
  public final void resetButtons() {
    for(int i = 0; i < this.buttons.length; ++i) {
      for(int j = 0; j < this.buttons[i].length; ++j) {
        if (j != 4) {
          this.buttons[i][j] = 0;
        }
      }
    }

    this.lastButtonTimer = 0;
  }

  /**
   * Starts the one-step window that isButtonActive uses.
   */
  private void armButton(int index) {
    this.lastButtonIndex = index;
    this.lastButtonTimer = 1;
  }

  /**
   * Also drops the focus and the hold delay.
   */
  public final void clearCommands() {
    this.commandCount = 0;
    this.selectedIndex = -1;
    this.drawOffset = 0;
  }

    /**
     * Lays out count rows of equal size, stepY apart from y, and gives every row key 53;
     * firstIndex and key are not read. With y 105 and stepY 61, two rows start at 105 and 166;
     * rows past the 20th are dropped by addCommand.
     */
    private void setCommandRows(int count, int x, int y, int w, int h, int firstIndex, int stepY, int key) {
      this.clearCommands();
      int currentY = y;

      for(int i = 0; i < count; ++i) {
          this.addCommand(x, currentY, w, h, 53);
          currentY += stepY;
      }

      this.selectedIndex = -1;
  }

  private void addCommand(int x, int y, int w, int h, int key) {
    // A full list ignores further commands without any signal.
    if (this.commandCount < 20) {
      int offset = this.commandCount * 5;
      this.commandBuffer[offset] = x;
      this.commandBuffer[offset + 1] = y;
      this.commandBuffer[offset + 2] = w;
      this.commandBuffer[offset + 3] = h;
      this.commandBuffer[offset + 4] = key;
      ++this.commandCount;
    }
  }

  private void addCommandDefault(int x, int y, int w, int h) {
    this.addCommand(x, y, w, h, 53);
  }

  /**
   * Same hit test at the stored cursor; outside update's hit-test step it returns -1.
   */
  private int getHoveredIndex() {
      return this.findCommandAt(this.cursorX, this.cursorY);
  }

  /**
   * Returns the first command whose rectangle contains the point, right and bottom edges excluded,
   * and acts on it by mode. Drag or release moves the focus there; a press sends the key only if
   * it lands on the command already focused, so a tap needs an earlier drag or release over the
   * same command.
   */
  private int findCommandAt(int x, int y) {
    if (!this.inUpdate) {
      return -1;
    } else if (currentMode == -1) {
      return -1;
    } else {
      int foundIndex = -1;
      int offset = 0;

      for(int i = 0; i < this.commandCount; ++i) {
        int commandX = this.commandBuffer[offset];
        int commandY = this.commandBuffer[offset + 1];
        int commandW = this.commandBuffer[offset + 2];
        int commandH = this.commandBuffer[offset + 3];
        offset += 5;
        if (x >= commandX && y >= commandY && x < commandX + commandW && y < commandY + commandH) {
          foundIndex = i;
          break;
        }
      }

      if (foundIndex >= 0) {
        switch(currentMode) {
        case 0:
        case 2:
          // Moving the focus to another item plays sound 27, except inside a confirm dialog and
          // onto the first row; in states 12 and 8 the calling thread then sleeps 500 ms, which
          // holds up update for that time.
          if (!Game.confirmDialog && Game.selectedItem != Game.menuOffset + foundIndex && foundIndex != 0) {
            Game.playSound(27);

            try {
              if (Game.state == 12 || Game.state == 8) {
                Thread.sleep(500L);
              }
            } catch (Exception ignored) {
            }
          }

          this.selectedIndex = foundIndex;
          if (!Game.confirmDialog && Game.state == Game.PLAY) {
            System.out.println("TRACE................................. Touch Focus state Gameplay");
            System.out.println("TRACE................................. Touch Focus index " + foundIndex);
          }

          selectIndex(foundIndex);
          break;
        case 1:
          if (this.selectedIndex == foundIndex) {
            int selectedX = this.commandBuffer[foundIndex * 5];
            int selectedY = this.commandBuffer[foundIndex * 5 + 1];
            int selectedW = this.commandBuffer[foundIndex * 5 + 2];
            int selectedH = this.commandBuffer[foundIndex * 5 + 3];
            // This inside test is strict on all edges, so a press exactly on the left or top
            // border of the focused command does nothing.
            if (this.cursorX > selectedX && this.cursorY > selectedY && this.cursorX < selectedX + selectedW && this.cursorY < selectedY + selectedH) {
              selectIndex(foundIndex);
              // With a hold delay, state 7 only records the key, while other states start a
              // command hold of drawOffset frames; a delay of 5 sends the key on the sixth update.
              // Without a delay the key is sent now and its release queued.
              if (this.drawOffset > 0) {
                if (Game.state == 7) {
                  this.touchTargetKey = this.commandBuffer[foundIndex * 5 + 4];
                } else {
                  this.holdActive = true;
                  this.holdType = 2;
                  this.holdTimer = this.drawOffset;
                  this.touchTargetKey = this.commandBuffer[foundIndex * 5 + 4];
                }
              } else {
                this.sendKeyPress(this.commandBuffer[foundIndex * 5 + 4]);
                this.markButtonPending(this.commandBuffer[foundIndex * 5 + 4]);
              }

            }
          } else {
            // A press on a command other than the focused one ends the touch without sending
            // anything.
            this.resetCursor();
          }
        }
      } else if (this.selectedIndex >= 0) {
        this.selectedIndex = foundIndex;
      }

      return foundIndex;
    }
  }

  /**
   * Reuses the row with the same id, else the first row whose in-use bit is clear, else appends
   * while fewer than 20 rows exist; with all 20 taken the region is dropped. The row is stored
   * with flags 3, which also clears its touched bit. The sort afterwards can move rows, so row
   * indices such as hoveredRegion may change.
   */
  private void registerTouchRegion(int id, int x, int y, int w, int h) {
    int foundIndex = -1;
    int offset = 0;

    int i;
    for(i = 0; i < this.regionCount; ++i) {
      if (this.touchRegions[offset] == id) {
        foundIndex = i;
        break;
      }

      offset += 6;
    }

    if (foundIndex == -1) {
      offset = 0;

      for(i = 0; i < this.regionCount; ++i) {
        if ((this.touchRegions[offset + 5] & 1) == 0) {
          foundIndex = i;
          break;
        }

        offset += 6;
      }
    }

    if (foundIndex == -1 && this.regionCount < 20) {
      foundIndex = this.regionCount++;
    }

    if (foundIndex >= 0) {
      offset = foundIndex * 6;
      this.touchRegions[offset] = id;
      this.touchRegions[offset + 1] = x;
      this.touchRegions[offset + 2] = y;
      this.touchRegions[offset + 3] = w;
      this.touchRegions[offset + 4] = h;
      this.touchRegions[offset + 5] = 3;
    }

    // keep regions sorted by id for the binary search
    offset = 0;
    int[] temp = new int[6];
    int tempOffset = 0;

    // Each slot i is compared with every later slot and swapped when its id is larger, so slot i
    // ends with the smallest remaining id. Registering ids 10000 and then 0 leaves 0 first.
    for(i = 0; i < this.regionCount - 1; ++i) {
      tempOffset = offset + 6;

      for(int j = i + 1; j < this.regionCount; ++j) {
        if (this.touchRegions[offset] > this.touchRegions[tempOffset]) {
          System.arraycopy(this.touchRegions, offset, temp, 0, 6);
          System.arraycopy(this.touchRegions, tempOffset, this.touchRegions, offset, 6);
          System.arraycopy(temp, 0, this.touchRegions, tempOffset, 6);
        }

        tempOffset += 6;
      }

      offset += 6;
    }

  }

  /**
   * Clears the enabled bit so hit tests skip the region; the row stays in use and keeps its id,
   * and an unknown id is ignored.
   */
  public final void releaseTouchRegion(int id) {
    int index;
    if ((index = this.findRegionIndex(id)) >= 0) {
      this.touchRegions[index * 6 + 5] &= -3;
    }

  }

  /**
   * Binary search over the sorted ids, returning the row index or -1. The shift binds after the
   * subtraction, so mid is start plus half the span.
   */
  private int findRegionIndex(int id) {
    int start = 0;
    int end = this.regionCount;

    while(end > start) {
      int mid = start + (end - start >> 1);
      int key = this.touchRegions[mid * 6];
      if (id > key) {
        start = mid + 1;
      } else {
        if (id >= key) {
          return mid;
        }

        end = mid;
      }
    }

    return -1;
  }

  /**
   * Does nothing past its inUpdate check.
   */
  private void afterTouch(int x, int y) {
    if (!this.inUpdate) {
      return;
    }
  }

  /**
   * Drives the dial while it is touched, using the touched bit of region 10000 from the previous
   * region pass. Each change of sector releases the old key and presses the new one, a move into
   * the dead zone only releases, and leaving the dial releases whatever is down.
   */
  private void updateDigitSelection() {
      if (!inDisplayPanel) {
          return;
      }

      if (!Game.isInGameplay()) {
          return;
      }

      if (inDisplayPanel && keyMode == 0) {
          int index;
          // 10000 is the id of the dial region
          if ((index = this.findRegionIndex(10000)) >= 0 && (this.touchRegions[index * 6 + 5] & 4) != 0) {
              activeKey = this.computeDialKey();
              if (lastKey != activeKey) {
                  if (lastKey >= 0) {
                      this.sendKeyRelease(lastKey);
                      lastKey = -1;
                  }

                  if (activeKey >= 0) {
                      lastKey = activeKey;
                      this.sendKeyPress(activeKey);
                      // After the press, lastKey holds the key, so later calls in the same sector
                      // send nothing.
                      return;
                  }
              }
          } else {
              if (activeKey >= 0) {
                  this.sendKeyRelease(activeKey);
              }

              if (lastKey >= 0) {
                  this.sendKeyRelease(lastKey);
              }

              activeKey = -1;
              lastKey = -1;
          }
      }
  }

  /**
   * Places the back icon as button 12 and the forward icon as button 13, or disables them, from
   * the flags that setIconFlags stored.
   */
  private void drawOverlayIcons() {
    if (!this.iconsRefreshed) {
      if (this.showBackIcon) {
        this.setButtonDefault(12, 260, 0, 60, 60);
      } else {
        this.clearButtonFlags(12);
      }

      if (this.showForwardIcon) {
        // The forward icon goes bottom-left in state 11, in state 17, and where no popup exists or
        // the state is 19 or 8, unless the state is 20; otherwise it goes bottom-right. In state
        // 14 with a popup present it lands at x 260.
        if (Game.state == 11) {
          this.setButtonDefault(13, 0, 180, 60, 60);
        } else if ((Game.popup == null || Game.state == 19 || Game.state == 8) && Game.state != 20 || Game.state == 17) {
          this.setButtonDefault(13, 0, 180, 60, 60);
        } else {
          this.setButtonDefault(13, 260, 180, 60, 60);
        }
      } else {
        this.clearButtonFlags(13);
      }
    } else {
      if (this.showBackIcon) {
        this.setButtonDefault(12, 220, 0, 100, 40);
      } else {
        this.clearButtonFlags(12);
        this.iconsRefreshed = false;
      }

      if (this.showForwardIcon) {
        this.setButtonDefault(13, 220, 0, 100, 40);
      } else {
        this.clearButtonFlags(13);
        this.iconsRefreshed = false;
      }
    }

  }

  private void setIconFlags(boolean showBack, boolean showForward) {
    this.showBackIcon = showBack;
    this.showForwardIcon = showForward;
  }

  /**
   * Strictly inside: a point on any edge is outside, so a full-screen region at (0, 0) misses x 0
   * and y 0.
   */
  private static boolean pointInRect(int x, int y, int rx, int ry, int rw, int rh) {
    if (x > rx && y > ry && x < rx + rw && y < ry + rh) {
      return true;
    } else {
      return false;
    }
  }

    /**
     * Acts only in the dial panel. With keyMode 0 it just clears activeKey and leaves lastKey, so
     * updateDigitSelection still knows which key is down; other modes send the dial key and queue
     * its release.
     */
    private void releaseDigit() {
        if (!inDisplayPanel) {
            return;
        }

        if (inDisplayPanel && keyMode != 0) {
            activeKey = this.computeDialKey();
            if (activeKey >= 0) {
                this.sendKeyPress(activeKey);
                this.markButtonPending(activeKey);
            }
        }

        activeKey = -1;
    }

  /**
   * Maps the last touch point to a dial key code from regionCodes, measured from the dial centre
   * at x 65 and y DIAL_CENTER_Y. The quadrant picks a base of 0, 3, 6 or 9, and dx and dy are
   * swapped or negated so that both are non-negative. The ratio dy/dx then chooses one of three
   * codes within that quadrant.
   */
  private int computeDialKey() {
    // Both offsets come from touchX and touchY, the cursor as of the latest region pass.
    int dy = this.touchY - DIAL_CENTER_Y;
    int dx = this.touchX - 65;
    int base = 0;
    int temp;
    // Example: a touch at (45, 185) gives dx -20 and dy 10; the second branch sets base 3, dx 10
    // and dy 20, so the slope is 512, slopeSquared is 1024, and regionCodes[4] is returned.
    if (dx < 0 && dy < 0) {
      base = 6;
      dx = -dx;
      dy = -dy;
    } else if (dx < 0) {
      base = 3;
      temp = -dx;
      dx = dy;
      dy = temp;
    } else if (dy < 0) {
      base = 9;
      temp = -dy;
      dy = dx;
      dx = temp;
    }

    // Points within 10 pixels of the centre on both axes form a dead zone and give -9999, which
    // both callers skip because they only send keys of 0 or more.
    if (dx < 10 && dy < 10) {
      return -9999;
    } else if (dx == 0) {
      return regionCodes[base + 2];
    } else {
      // The slope is dy/dx in 8.8 fixed point, and squaring it and shifting by 8 gives the slope
      // squared scaled by 256. For example, dx=20 and dy=10 give a slope of 128 and a slopeSquared of
      // 64, which is above 54, so base+1 is used. A slopeSquared of 54 matches a slope of about 0.46
      // and 1200 matches about 2.17.
      int slope = (dy << 8) / dx;
      int slopeSquared = slope * slope;
      slopeSquared >>= 8;
      if (slopeSquared <= 54) {
        return regionCodes[base];
      } else {
        return slopeSquared <= 1200 ? regionCodes[base + 1] : regionCodes[base + 2];
      }
    }
  }

  /**
   * Outside state 21 the point is turned a quarter: the new x is the old y and the new y is 240
   * minus the old x, so (100, 50) becomes (50, 140). State 21 keeps the point as given.
   */
  private static int[] mapCoordinates(int x, int y) {
    int[] coords = new int[]{x, y};
    if (Game.state != 21) {
      int oldY = coords[1];
      coords[1] = 240 - coords[0];
      coords[0] = oldY;
    }

    return coords;
  }

  /**
   * sendingKey is set only for the length of the owner's handler.
   */
  private void sendKeyPress(int key) {
    sendingKey = true;
    owner.keyPressed(key);
    sendingKey = false;
  }

  /**
   * Also clears Game.keyLatched after each release.
   */
  private void sendKeyRelease(int key) {
    sendingKey = true;
    owner.keyReleased(key);
    sendingKey = false;
    Game.keyLatched = false;
  }

  /**
   * Turns a command index into the game's selection for the current screen and flags the change.
   */
  private static void selectIndex(int index) {
    if (Game.confirmDialog) {
      Game.selectionChanged = true;
      // Two-row dialogs map the rows in reverse: index 0 gives choice 1 and index 1 gives choice
      // 0.
      Game.dialogChoice = (index + 1) % 2;
    } else {
      if (Game.state == 7) {
        int filteredIndex = -1;

        // In state 7 the touch row counts only the items without flag 0x10000000 or the disabled
        // bit, as the rows are laid out, so the index skips hidden and disabled items.
        for(int i = Game.menuOffset; i < Game.menuOffset + 2; ++i) {
          if ((Game.itemFlags[i] & 268435456) != 268435456 && (Game.itemFlags[i] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
            ++filteredIndex;
          }

          // Example: with menuOffset 4 and item 4 hidden, index 0 selects item 5. If no item
          // matches, the selection stays and only the changed flag is set.
          if (filteredIndex == index) {
            Game.selectedItem = i;
            Game.selectionChanged = true;
            return;
          }
        }
      } else if (Game.state == Game.PLAY) {
        // In gameplay the index picks a focus target directly.
        Game.gameplay.focusTarget = Game.gameplay.focusTargets[index];
      } else if (Game.state == 11) {
        // Sub-screens 0, 7 and 8 map the index to optionIndex, the rest to an item offset by
        // menuOffset.
        if (Game.subScreen != 7 && Game.subScreen != 0 && Game.subScreen != 8) {
          Game.selectedItem = Game.menuOffset + index;
        } else {
          Game.optionIndex = index;
        }
      } else {
        Game.selectedItem = index;
      }
    }

    Game.selectionChanged = true;
    return;
  }

  /**
   * Private; instances come from getInstance. The cursor starts off-screen, so the first update
   * hits nothing.
   */
  private TouchController(Game ownerGame) {
    owner = ownerGame;
      this.cursorX = -9999;
      this.cursorY = -9999;
  }

  /**
   * Creates the instance on the first call; later calls return that instance and ignore their
   * argument.
   */
  public static TouchController getInstance(Game game) {
    if (instance == null) {
      instance = new TouchController(game);
    }

    return instance;
  }
}
