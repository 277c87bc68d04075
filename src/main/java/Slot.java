/**
 * Shows one dialog text box in one of three modes chosen at init: a speech balloon over an actor,
 * a panel with portrait and speaker name when there is no actor, or a centred final box. Text
 * comes from Game.getString indices between current and limit and is paged by offset in whole
 * wrapped lines. update advances paging, slide and close timing once per frame, while draw renders
 * and also steps the balloon's open and close animation. Slots form a chain through child, and the
 * ready flag decides which slot in that chain takes input and is drawn; the four sprites are
 * static and shared by every slot.
 */
final class Slot {
    /**
     * Drawn at x 20, the final box leaves 20 pixels on each side of the 320-wide screen and 256
     * pixels for text after 12 pixels of padding per side.
     */
    private static final int	BOX_WIDTH	= 280;

    /**
     * Null selects panel mode; otherwise the balloon follows this actor's screenX and screenY.
     */
    private Actor		actor		= null;
    private TextRenderer		renderer	= null;

    /**
     * Next slot in the chain; draw and update recurse into it, and update creates it on first need
     * in panel mode.
     */
    private	Slot			child		= null;

    /**
     * Frames between automatic page advances; 0 means untimed, waiting for key 16416 instead.
     */
    private	int			delay		= 0;
    /**
     * Frame counter toward delay, clamped so it never passes it.
     */
    private int			counter		= 0;

    /**
     * Index of the first wrapped line shown; it grows one page at a time.
     */
    private int 			offset		= 0;
    /**
     * True while text is showing; false starts the slide-out or balloon close.
     */
    private boolean		running		= false;
    /**
     * Animation progress: balloon width in pixels (0 up to the balloon width) with an actor, panel
     * top offset (-50 hidden to 10 shown) without one.
     */
    private int      			position 	= 0;
    /**
     * Last string index the slot may show.
     */
    private int			limit;
    /**
     * Look-ahead index one past current, used to decide where the next line goes.
     */
    private int			index;
    /**
     * String index currently displayed.
     */
    private int 			current;

    /**
     * Wide balloons are 170x60, page 4 lines and fade out; narrow ones are 160x50, page 2 lines,
     * shrink and have a tail.
     */
    private boolean 			wide 		= false;
    /**
     * Result of renderer.measure; size[0] is used as the wrapped line count.
     */
    private short[]			size		= null;

    /**
     * Set only at the end of a successful init, so a slot whose first string is missing stays
     * hidden.
     */
    private boolean 			visible 	= false;

    private int			cursor;
    /**
     * Marks which slot of a chain owns input and drawing; draw follows child only while
     * child.ready is true.
     */
    private boolean 			ready 		= true;
    /**
     * Set with pendingIndex when the portrait digit changes; the panel then restarts at
     * pendingIndex instead of sliding out.
     */
    private boolean                     pending   = false;
    private int                         pendingIndex;

    private boolean			isFinal;
    /**
     * Speaker name parsed from a '#' string, or null.
     */
    private String 			label;

    /**
     * Fill and text alpha for the wide balloon fade, 170 down to 0 in steps of 10.
     */
    private int			alpha		= 0;

    /**
     * Created by panel-mode init and cleared by resetSprites.
     */
    private static Anim		panelSprite		= null;
    private static Anim		continueSprite		= null;
    private static Anim 		sprite2		= null;
    private static Anim		portraitSprite		= null;

    /**
     * Skips the panel text for one draw after a child is marked pending, then clears itself.
     */
    private static boolean suppressDraw = false;

    final void init( 	Actor 		owner,
                         TextRenderer 	textRenderer,
                         boolean 		isWide,
                         int     	startIndex,
                         int    	endIndex,
                         int			delay) {
        init( 		owner, textRenderer, isWide, startIndex, endIndex, delay, false);
    }

    /**
     * With an actor the balloon starts at position 0 and draw grows it; without one the panel
     * starts hidden at -50, slides in during update, and the shared panel sprites are rebuilt.
     */
    final void init( 	Actor 		owner,
                         TextRenderer 	textRenderer,
                         boolean 		isWide,
                         int     	startIndex,
                         int    	endIndex,
                         int			delay,
                         boolean 		isFinalSlot	) {
        // Clears the previous actor, renderer and size so the slot can be reused.
        reset();

        Game.playSound(33);

        label = null;
        isFinal = isFinalSlot;

        child = null;
        actor = owner;
        renderer = textRenderer;

        wide = isWide;
        limit = endIndex;
        index = current = startIndex;
        alpha = 170;

        // Negative delays are stored as 0, so isUntimed and the counters see only 0 or a positive
        // frame count.
        if (delay <= 0) {
            this.delay = 0;
        } else {
            this.delay = delay;
        }

        counter = 0;
        offset =  0;
        running = true;
        position = -50;
        ready = true;

        if (actor != null) {
            // A missing first string returns before visible is set, so draw and update ignore the
            // slot.
            if (readLabel() == null) {
                return;
            }

            // Wraps to the balloon text width: 170 for wide, 136 for narrow.
            size = renderer.measure(readLabel(), wide ? 170 : 136, 0);

            if (this.delay == 0) {
                this.delay = 0;
            }

            position = 0;

        } else {
            cursor = 0;
            pending = false;
            // Replaces the static sprites that every other slot also draws with.
            panelSprite = new Anim(Game.animations[3], 0, 0);
            panelSprite.play(0, -1);
            continueSprite = new Anim(Game.animations[3], 0, 0);
            continueSprite.play(4, -1);
            sprite2 = new Anim(Game.extraAnimations[10], 0, 0);
            sprite2.play(10, -1);
            portraitSprite = new Anim(Game.animations[3], 0, 0);
            portraitSprite.play(3, -1);

            if (readLabel() == null) {
                return;
            }

            size = renderer.measure(readLabel(), 203, 0);

            this.ready = true;

            // Untimed panel slots enable Game.musicState; the closing paths in update disable it
            // again.
            if ( this.delay == 0 && Game.musicState != null ) {
                Game.musicState.enabled = true;
            }
        }

        visible = true;

        // Here delay is the parameter; since the field was clamped from it, the test holds exactly
        // when the slot is untimed.
        if (delay == 0 && isFinal == false || isUntimed())
        {
            Game.invalidate();
        }
    }

    /**
     * Drops actor, renderer and size and hides the slot, so draw and update return at once; timing
     * fields are left for the next init to set.
     */
    final void reset () {
        actor = null;
        renderer = null;

        size	 = null;
        visible	 = false;
    }

    /**
     * Panel-mode init creates these again.
     */
    static void resetSprites() {
        panelSprite = null;
        continueSprite = null;
        sprite2 = null;
        portraitSprite = null;

    }

    /**
     * Returns the trimmed text of string current, or null if it is missing. For a '#' string it
     * also parses the speaker label and switches the portrait animation, so every call, including
     * each frame's calls from draw, refreshes both.
     */
    private String readLabel()
    {
        String s = Game.getString(current);
        if (s == null)  {
            return null;
        }

        if (Game.getString(current).startsWith("#"))
        {
            Game.getString(current).charAt(1);
            cursor = 0;
            if(portraitSprite != null) {
                // Digits '0' to '5' map to portrait animations 3, 5, 6, 7, 5 and 8; any other
                // character keeps the current one. A '#' string needs at least three characters.
                switch (Game.getString(current).charAt(2))	{
                    case '0':	portraitSprite.play(3, -1);	break;
                    case '1':	portraitSprite.play(5, -1);	break;
                    case '2':	portraitSprite.play(6, -1);	break;
                    case '3':	portraitSprite.play(7, -1);	break;
                    case '4':	portraitSprite.play(5, -1);	break;
                    case '5':	portraitSprite.play(8, -1);	break;
                }
            }

            // "#" strings carry a speaker name before ':'
            s = Game.getString(current).substring(3);
            // Example: "#02Guard: Halt" gives label "Guard" and text "Halt". With no ':' i is -1,
            // so substring(0) keeps the whole text and label is null.
            int i = s.indexOf(":");
            if (i > 0) {
                label = s.substring(0, i);
            } else {
                label = null;
            }
            s = s.substring(i + 1).trim();
        }
        else	{
            s = Game.getString(current);
            s = s.trim();
        }

        return s;
    }

    /**
     * Switches to another string and shows it from its first line.
     */
    private final void setCurrent( int stringIndex ) {
        offset = 0;
        current = stringIndex;
    }

    final boolean isVisible() {
        return visible;
    }

    final boolean isUntimed() {
        return (delay <= 0);
    }

    /**
     * True only for the slot that is Game.dialog's direct child.
     */
    private boolean isRoot() {
        return (this == Game.dialog.child);
    }

    /**
     * Stops the slot without sliding out; the next panel update reopens it at toLabelNo.
     */
    private void markPending(int toLabelNo) {
        running = false;
        pending = true;
        pendingIndex = toLabelNo;
    }

    /**
     * Stops the slot and drops any pending restart, so the panel slides out.
     */
    private void clearPending() {
        running = false;
        pending = false;
    }

    /**
     * Renders the deepest ready slot reached from here, or a final box if one is met first. For
     * balloons it also steps the open and close animation, so those run at draw rate and update
     * waits on them.
     */
    final void draw() {
        Slot s = this;

        // Walks down while each child is ready; an invisible slot ends drawing.
        while(true) {

            if (!s.visible) {
                return;
            }
            s.renderer.setStyle(5);

            if (s.isFinal) {
                s.size = s.renderer.measure(s.readLabel(), BOX_WIDTH - 12 - 12, 0);

                // Box height is line height times line count, centred on the 240-pixel height;
                // e.g. 3 lines of 16 pixels give height 48 and y 96.
                int height = (s.renderer.getAscent() + s.renderer.getDescent()) * s.size[0];
                int y = (240 - height) >> 1;

                Game.setColor(0xaa000000);
                Game.fillRect(Game.graphics, 20, y, BOX_WIDTH, height );
                Game.setColor(0xff000000);
                Game.drawRect(20, y, BOX_WIDTH, height );

                // Only untimed final boxes show the continue sprite and softkey, since timed ones
                // close themselves.
                if (s.isUntimed()) {
                    continueSprite.setPosition(85 + 70 + 11, y + height);
                    continueSprite.render();

                    if (Game.isKeyDown(16416)) {
                        // The softkey image shifts one pixel right while key 16416 is held.
                        Game.softKeys[0].draw(Game.graphics, 2 + 32, 23, 217, 0);
                    } else {
                        Game.softKeys[0].draw(Game.graphics, 2 + 31, 23, 217, 0);
                    }
                }

                s.renderer.drawText(Game.graphics, s.readLabel(), s.size, 20 + (BOX_WIDTH>>1), y, 0, 100, 17);

                int previousStyle = Game.animations[2].getStyle();
                // Style 0 is forced only while the prompt is drawn, then the shared sheet gets its
                // style back.
                Game.animations[2].setStyle(0);

                // Bit 9 of the clock flips every 512 ms, so string 38 blinks on and off.
                if ((System.currentTimeMillis() & 512) != 0) {
                    Game.animations[2].drawText(Game.graphics, Game.getString(38), 160, 235, 33);
                }
                Game.animations[2].setStyle(previousStyle);

                return;

            } else	{
                if (s.child == null || !s.child.ready) break;
                s = s.child;
            }

        }

        if (s.actor != null) {

            // Narrow balloons sit 75 pixels left of and 115 above the actor; wide ones are centred
            // on it, 85 left and 125 above.
            int balloonW = s.wide ? 170 : 160;
            int balloonH = s.wide ? 60 : 50;

            int balloonX = s.wide ? -170/2 : -80 + 5;
            int balloonY = s.wide ? -94-31 : -94-21;

            // Scale factor; at 1 every SC product keeps its value.
            int SC = 1;

            balloonX += s.actor.screenX;
            balloonY += s.actor.screenY;

            // Opening: width grows 30 pixels per frame around the bottom centre, height kept in
            // proportion. A narrow balloon goes 30, 60 up to 150, then clamps at 160; at 60 the
            // height is 60*50/160 = 18 and the inset is 50 per side.
            if (s.running && s.position < balloonW ) {
                s.position += 30 ;

                if (s.position >= balloonW) {
                    s.position = balloonW;
                }

                int scaledH = s.position * balloonH / balloonW;
                Game.setColor(0xaa000000);
                Game.fillRect(Game.graphics, balloonX + ( ( balloonW - s.position ) >> 1 ) * SC, balloonY + balloonH - scaledH * SC, s.position * SC, scaledH*SC );
                Game.setColor(0xff000000);
                Game.drawRect(balloonX + ( ( balloonW - s.position ) >> 1 ) * SC, balloonY + balloonH - scaledH * SC, s.position * SC, scaledH*SC );
            } else if (!s.running)  {
                if (s.position > 0) {
                    if (s.wide) {
                        s.alpha -= 10;

                        if (s.alpha <= 0) {
                            s.position = 0;
                            s.alpha = 170;
                            s.reset();
                            return;
                        }
                    } else {
                        s.position -= 30;
                    }

                    if (s.position < 0) {
                        s.position = 0;
                        s.reset();
                        return;
                    }

                    int scaledH = s.position * balloonH / balloonW;
                    if (s.wide) {
                        // Only the alpha byte is set, so the fill is black at the fading alpha.
                        Game.setColor((s.alpha << 24) | 0x00000000);
                        Game.fillRect(Game.graphics, balloonX + ( ( balloonW - s.position ) >> 1 ) * SC, balloonY + balloonH - scaledH * SC, s.position * SC, scaledH*SC );

                        s.size = s.renderer.measure(s.readLabel(), balloonW - 12 - 12, 0);

                        // The second alpha follows the box fade, with 0 replaced by 1, and is set
                        // back to 255 after drawing.
                        s.renderer.setAlpha(s.renderer.getAlpha(), s.alpha != 0 ? s.alpha : 1);
                        s.renderer.drawText(Game.graphics, s.readLabel(), s.size, balloonX+12, balloonY, s.offset, s.wide ? 4 : 2, 20);
                        s.renderer.setAlpha(s.renderer.getAlpha(), 255);
                    } else  {
                        Game.setColor(0xaa000000);
                        Game.fillRect(Game.graphics, balloonX + ( ( balloonW - s.position ) >> 1 ) * SC, balloonY + balloonH - scaledH * SC, s.position * SC, scaledH*SC );
                        Game.setColor(0xff000000);
                        Game.drawRect(balloonX + ( ( balloonW - s.position ) >> 1 ) * SC, balloonY + balloonH - scaledH * SC, s.position * SC, scaledH*SC );
                    }
                } else {
                    // Nothing left to shrink, so the slot hides itself.
                    s.reset();
                    return;
                }
            } else {
                Game.setColor(0xaa000000);
                Game.fillRect(Game.graphics, balloonX, balloonY, balloonW * SC, balloonH*SC );
                Game.setColor(0xff000000);
                Game.drawRect(balloonX, balloonY, balloonW * SC, balloonH*SC );

                // The tail base spans 12 pixels starting 95 pixels into the balloon; its tip
                // points 10 pixels right of the actor, 12 below the balloon.
                int triangleX = balloonX + (balloonW>>1) * SC;
                triangleX = triangleX + 11 * SC + 4 * SC;
                int triangleY = balloonY + balloonH;
                int triangleX0 = s.actor.screenX + 10;
                if (!s.wide) {
                    Game.setColor(0xaa000000);
                    Game.fillTriangle(triangleX, triangleY, triangleX + 12 * SC, triangleY, triangleX0, triangleY + 12);
                    Game.setColor(0xff000000);
                    Game.drawLine(triangleX, triangleY, triangleX0, triangleY + 12);
                    Game.drawLine(triangleX + 12 * SC, triangleY, triangleX0, triangleY + 12);
                }

                s.size = s.renderer.measure(s.readLabel(), balloonW - 12 - 12, 0);

                s.renderer.drawText(Game.graphics, s.readLabel(), s.size, balloonX + 12-10+80, balloonY + 25, s.offset, s.wide ? 4 : 2, 3);
            }

        } else 	{
            // Panel mode: panel and portrait follow position as it slides between -50 and 10.
            s.size = s.renderer.measure(s.readLabel(), 203, 0);

            panelSprite.setPosition(160, s.position + 20);
            portraitSprite.setPosition(1, s.position - 2 - 10);

            panelSprite.play(0, -1);

            panelSprite.render();

            // A slot that has given up input keeps its panel but hides the portrait.
            if(!s.ready) {
                portraitSprite.setAlpha(0);
            }

            portraitSprite.render();

            if (s.label != null) {
                s.renderer.setStyle(4);
                s.renderer.drawText(Game.graphics, s.label, portraitSprite.x + 52 + 6, 6, 20);
                s.renderer.setStyle(5);
            }

            // Text appears only once the panel is fully in at position 10.
            if (s.position < 10) return;

            if(!suppressDraw)
                s.renderer.drawText(Game.graphics, s.readLabel(), s.size, 60, 28, s.offset, 3, 6);

            if(suppressDraw)
                suppressDraw = false;

            // Untimed ready panels show the softkey and blinking string 38 while waiting for key
            // 16416.
            if (s.delay <= 0 && s.ready ) {
                if (Game.isKeyDown(16416)) {
                    Game.softKeys[0].draw(Game.graphics, 2 + 32, 23, 217, 0);
                } else {
                    Game.softKeys[0].draw(Game.graphics, 2 + 31, 23, 217, 0);
                }

                int previousStyle = Game.animations[2].getStyle();
                Game.animations[2].setStyle(0);

                if ((System.currentTimeMillis() & 512 ) != 0) {
                    Game.animations[2].drawText(Game.graphics, Game.getString(38), 160, 235, 33 );
                }
                Game.animations[2].setStyle(previousStyle);
            }
        }

    }

    final void update() {

        if (!visible) {
            return;
        }

        // Final box: a timed one closes after delay + 1 updates (delay 30 closes on the 31st); an
        // untimed one closes on key 16416, which is then released so no other slot reads the same
        // press.
        if (isFinal) {

            continueSprite.advance(Game.animStep);
            sprite2.advance(Game.animStep);

            if (isUntimed() == false) {

                counter++;
                if (counter > delay) {
                    counter = 0;
                    reset();
                    if (Game.musicState != null) Game.musicState.enabled = false;
                }

            } else
            if (Game.isKeyDown(16416)) {
                reset();
                Game.releaseKey(16416);
                Game.playSound(34);
                if (Game.musicState != null) Game.musicState.enabled = false;
            }

            return;
        }

        // Children update first, so a child that gave up input this frame is seen below.
        if (child != null) {
            child.update();
        }

        // A slot without input takes it back once its child gives it up; otherwise a running slot
        // waits here.
        if (!ready && !pending)  {

            if (child != null && !child.ready) {
                ready = true;
            } else if (running) {
                return;
            }

        }

        if (actor != null) {

            int balloonW = this.wide ? 170 : 160;

            // Paging waits until draw has finished opening (full width) or closing (position 0).
            if (running && ( position < balloonW ) ||
                !running && ( position > 0 ) ) {
                return;
            }

            // The counter stops at delay, so with delay 0 text advances every update and with
            // delay d once every d updates.
            counter++;
            if (counter > delay) {
                counter = delay;
            }

            if (counter == delay) {

                // Pages by as many lines as draw shows. E.g. 5 lines with adv 2 show offsets 0, 2
                // and 4, then the next string.
                int adv = this.wide ? 4 : 2;

                size = renderer.measure(readLabel(), balloonW - 12 - 12, 0);

                if (offset + adv < size[0]) {
                    offset += adv;
                    counter = 0;

                } else  {

                    // After the last string, running turns false and draw closes the balloon.
                    if (current >= limit) {
                        running = false;
                        return;
                    } else {
                        current++;
                        offset =  0;
                        counter = 0;
                        size = renderer.measure(readLabel(), balloonW - 12 - 12, 0);
                    }

                }
            }

        } else	{

            panelSprite.advance(Game.animStep);
            portraitSprite.advance(Game.animStep);
            continueSprite.advance(Game.animStep);
            sprite2.advance(Game.animStep);

            // Slides in 12 pixels per frame: -50, -38, -26, -14, -2, then clamps to 10, so five
            // updates.
            if (running && ( position < 10 ) ) {
                position += 12;

                if (position >= 10) {
                    position = 10;
                }

                return;
            }

            if (!running)  {
                // Slides out 12 per frame to -50, five updates from 10. A pending slot instead
                // jumps straight back to 10 and restarts at pendingIndex from its first line.
                if(!pending && position > -50) {
                    position -= 12;
                    return;
                } else if(pending) {
                    position = 10;
                    running = true;
                    current = pendingIndex;
                    offset = 0;
                    counter = 0;
                    return;
                } else if (!isRoot()) {
                    reset();

                    if (child != null) {
                        child.reset();
                    }
                    child = null;

                    if (delay != 0) {
                        return;
                    }

                    if (Game.musicState != null) {
                        Game.musicState.enabled = false;
                    }
                }
                return;
            }

            counter++;
            if (counter > delay) {
                counter = delay;
            }

            // Advance on actionPressed, on the timer for timed slots, or on key 16416 for untimed
            // ones; a slot that is not ready ignores all three.
            if (Game.actionPressed || delay > 0 && counter == delay || delay <= 0 && Game.isKeyDown(16416)) {
                if (!ready) return;

                // The key is released so the same press is not read again by another slot or the
                // next frame.
                Game.releaseKey(16416);
                Game.playSound(34);

                size = renderer.measure(readLabel(), 203, 0);

                // Pages three lines at a time, matching the three lines draw shows.
                if (offset + 3 < size[0]) {
                    offset += 3;
                    counter = 0;

                } else {

                    // At the end, this slot and its partner (Game.dialog for the root, otherwise
                    // the child) stop running with no pending restart, so they slide out.
                    if (current >= limit   ||   index >= limit) {
                        if (isRoot()) {
                            clearPending();
                            Game.dialog.clearPending();
                        } else {
                            clearPending();
                            if(child != null) {
                                child.clearPending();
                            }
                        }

                        return;
                    }

                    // index becomes the look-ahead one past the new current.
                    index = current = Game.nextIndex(index, current);
                    index++;

                    // The root keeps '#' lines whose second character is not '0' and hands every
                    // other line to Game.dialog.
                    if (isRoot()) {
                        if ( Game.getString(index).startsWith("#")  &&  Game.getString(index).charAt(1) != '0') {
                            current++;
                            offset =  0;
                            counter = 0;
                            size = renderer.measure(readLabel(), 203, 0);
                            return;
                        }

                        ready = false;
                        Game.dialog.ready = true;

                        // If the portrait digit (third character) differs from the one Game.dialog
                        // shows, Game.dialog restarts at index; otherwise it simply switches to
                        // index.
                        if(Game.getString(index).charAt(2) != Game.getString(Game.dialog.current).charAt(2)) {
                            Game.dialog.markPending(index);
                            Game.invalidate();
                            return;
                        }

                        Game.dialog.setCurrent(index);

                     } else {
                          // Other slots send '#' lines whose second character is not '0' to the
                          // child, creating it in panel mode on first use and giving it input.
                          if( Game.getString(index).startsWith("#") ) {
                            if(Game.getString(index).charAt(1) != '0') {
                                ready = false;
                                if(child == null) {
                                child = new Slot();
                                child.init(
                                        null,
                                        renderer,
                                        wide,
                                        index,
                                        limit, delay);
                                return;
                                } else {
                                    child.ready = true;
                                // A change of portrait digit from the previous string makes the
                                // child restart at index and hides this frame's panel text.
                                if(Game.getString(index).charAt(2) != Game.getString(index-1).charAt(2)) {
                                    child.markPending(index);
                                    Game.invalidate();

                                    System.out.println("::::::::::::::::::::::::::: Bm_TopOffset "+ 0);

                                    suppressDraw = true;

                                    return;
                                }

                                child.setCurrent(index);
                                return;
                                }
                            }

                            // A '0' line returns input from the child to this slot.
                            if(child != null) {
                                ready = true;
                                child.ready = false;
                            }

                            // On a portrait digit change this slot restarts itself at index.
                            if(Game.getString(index).charAt(2) != Game.getString(index-1).charAt(2)) {
                                ready = true;
                                markPending(index);
                                return;
                            }

                        }

                                  // current catches up with index, and the new string is shown
                                  // from its first line.
                                  current++;
                                  offset =  0;
                                  counter = 0;
                                  size = renderer.measure(readLabel(), 203, 0);
                                  return;
                    }

                }
            }
        }

    }

    /**
     * Stored delay; 0 for untimed slots.
     */
    public final int getDelay() {
        return delay;
    }

}
